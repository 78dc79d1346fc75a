/*
 * Shows one attractor, banner or about link, chosen by ids in the intent, either as a web page or
 * as a full-screen image. onCreate reads three long extras, which default to -1 when absent, and
 * looks each one up in Realm. It then registers the activity as a global layout listener, and the
 * content is filled in once, in onGlobalLayout, which removes that listener first. For each record
 * found, a non-blank externalLinkUrl is loaded into the WebView; for attractors and banners
 * without a link, a non-blank fullscreenS3Key image is loaded by Picasso instead. Downloads
 * started inside the page are handed to other apps and the screen then closes.
 */
package com.taldeno.venues.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import com.mikepenz.iconics.view.IconicsImageView
import com.taldeno.venues.R
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.AboutLink
import com.taldeno.venues.storage.Attractors
import com.taldeno.venues.storage.Banner
import com.squareup.picasso.Picasso

import io.realm.Realm

class AttractorWebViewActivity: BaseActivity(), ViewTreeObserver.OnGlobalLayoutListener{

    /**
     * At most these three records drive the page; whichever are non-null are rendered in order,
     * attractor, banner, about link, so a later one overwrites the title and the loaded page.
     */
    private var attractor: Attractors? = null
    private var banner: Banner? = null
    private var aboutLink: AboutLink? = null
    /**
     * Owned by this activity and closed in onDestroy; the records above are read through it.
     */
    private val db = Realm.getDefaultInstance()

    override fun getLayoutResource() = R.layout.activity_attractor_webview

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags

        findViewById<IconicsImageView>(R.id.closeBtn).setOnClickListener {
            onBackPressed()
        }

        // Each id falls back to -1 when the caller did not pass it.
        val mobileAttractorId: Long = getIntent().getLongExtra("mobileAttractorId", -1)
        val mobileBannerId: Long = getIntent().getLongExtra("mobileBannerId", -1)
        val mobileAboutItemId: Long = getIntent().getLongExtra("mobileAboutItemId", -1)

        // With no id in the intent there is nothing to show, so the screen asks to close.
        if(mobileAttractorId == -1L && mobileBannerId == -1L && mobileAboutItemId == -1L) {
            onBackPressed()
        }

        /** query attractor results*/
        // Each of the three may end up null. onGlobalLayout handles each with ?.let, so this one
        // screen serves attractors, banners and about links.
        attractor = Attractors.getById(mobileAttractorId,db)
        /** query banner results*/
        banner = Banner.getById(mobileBannerId,db)
        /** query about terms results*/
        aboutLink = AboutLink.getById(mobileAboutItemId,db)


        // Every lookup came back empty, so the screen again asks to close.
        if(attractor == null && banner == null && aboutLink == null) {
            onBackPressed()
        }


        /** The content is loaded once the layout is done
         */
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)


        /** User click on link (WebViewClient)
         */
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()

        /**
         * Download file listener
         * API 24 onwards, try a quick view of the file first
         */
        findViewById<WebView>(R.id.webView)
            .setDownloadListener { url, _, _, _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // This whole handler acts only on API 24 (N) and above. Quick view is tried
                    // first, and a plain ACTION_VIEW is the fallback when no app resolves it.
                    var sent = false

                    val quickViewIntent = Intent(Intent.ACTION_QUICK_VIEW)
                    quickViewIntent.data = Uri.parse(url)

                    /**
                     * If system have apps to handle this action
                     */
                    if (quickViewIntent.resolveActivity(packageManager) != null) {
                        // Marks the download as handled so the ACTION_VIEW fallback below is
                        // skipped.
                        sent = true
                        startActivity(quickViewIntent)
                    }

                    /**
                     * Open download file with other app
                     */
                    if (!sent) {
                        val viewIntent = Intent(Intent.ACTION_VIEW)
                        viewIntent.data = Uri.parse(url)
                        startActivity(viewIntent)
                    }

                    // Closes this screen once the file has been handed to another app.
                    onBackPressed()
                }
            }
    }

    override fun onDestroy() {
        db.close()
        super.onDestroy()
    }

    /**
     * Runs after the first layout pass; the listener is removed at once because any later layout
     * change would load the content again.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onGlobalLayout() {

        /**
         * Remove global layout listener
         */
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)


        attractor?.let {
            findViewById<TextView>(R.id.pageTitle).text = it.displayText
            if(!it.externalLinkUrl.isNullOrBlank()) {

                // For the "WithQueryParams" type, every "{userPin}" in the link is replaced with
                // UserPref.biometricsUserPinCode, so "...?pin={userPin}" becomes "...?pin="
                // followed by the stored code. Other types use the link unchanged.
                var attractorLoadUrl: String? = ""

                if (it.attractorType == "WithQueryParams") {
                    attractorLoadUrl = it.externalLinkUrl?.replace("{userPin}", UserPref.biometricsUserPinCode)
                }else{
                    attractorLoadUrl = it.externalLinkUrl
                }

                // Stops the whole layout callback, so a banner or about link found alongside this
                // attractor is not rendered either.
                if (attractorLoadUrl.isNullOrBlank()) return

                // In web mode the image view is hidden; in image mode the WebView is hidden
                // instead.
                findViewById<ImageView>(R.id.imageView).visibility = View.GONE

                val webSettings: WebSettings = findViewById<WebView>(R.id.webView).settings
                webSettings.javaScriptEnabled = true
                webSettings.domStorageEnabled = true
                webSettings.loadsImagesAutomatically = true
                webSettings.builtInZoomControls = true
                webSettings.loadWithOverviewMode = true;
                webSettings.useWideViewPort = true;

                findViewById<WebView>(R.id.webView).loadUrl(attractorLoadUrl)
            }else{
                if(!it.fullscreenS3Key.isNullOrBlank()) {
                    findViewById<WebView>(R.id.webView).visibility = View.GONE
                    // A target height of 0 keeps the aspect ratio, and onlyScaleDown leaves images
                    // narrower than the device width at their own size.
                    Picasso.get()
                        .load(it.fullscreenS3Key)
                        .centerInside()
                        .resize(UserPref.deviceWidth,0)
                        .onlyScaleDown()
                        .into(findViewById<ImageView>(R.id.imageView))

                }

            }
        }

        // Banners set no page title, so the title stays as the layout or an attractor left it.
        banner?.let {
            if(!it.externalLinkUrl.isNullOrBlank()) {
                findViewById<ImageView>(R.id.imageView).visibility = View.GONE

                val webSettings: WebSettings = findViewById<WebView>(R.id.webView).settings
                webSettings.javaScriptEnabled = true
                webSettings.domStorageEnabled = true
                webSettings.loadsImagesAutomatically = true
                webSettings.builtInZoomControls = true
                webSettings.loadWithOverviewMode = true;
                webSettings.useWideViewPort = true;

                findViewById<WebView>(R.id.webView).loadUrl(it.externalLinkUrl!!)
            }else{
                if(!it.fullscreenS3Key.isNullOrBlank()) {
                    findViewById<WebView>(R.id.webView).visibility = View.GONE
                    Picasso.get()
                        .load(it.fullscreenS3Key)
                        .centerInside()
                        .resize(UserPref.deviceWidth,0)
                        .onlyScaleDown()
                        .into(findViewById<ImageView>(R.id.imageView))

                }
            }
        }

        // About links have no image fallback; with a blank link nothing but the title is shown.
        aboutLink?.let {
            findViewById<TextView>(R.id.pageTitle).text = it.displayText
            if(!it.externalLinkUrl.isNullOrBlank()) {
                findViewById<ImageView>(R.id.imageView).visibility = View.GONE

                val webSettings: WebSettings = findViewById<WebView>(R.id.webView).settings
                webSettings.javaScriptEnabled = true
                webSettings.domStorageEnabled = true
                webSettings.loadsImagesAutomatically = true
                webSettings.builtInZoomControls = true
                webSettings.loadWithOverviewMode = true;
                webSettings.useWideViewPort = true;
                
                findViewById<WebView>(R.id.webView).loadUrl(it.externalLinkUrl!!)
            }
        }

        
    }
}

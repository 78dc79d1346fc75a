/*
 * Runs an HTML game, passed in as markup through the intent extras, inside a full-screen WebView,
 * and reports its outcome to the server. A JavaScript bridge registered as "PEAndroid" lets the
 * page call endGameCallback, which sends the result to doGameCompletion. That method posts the
 * result with the stored token and game id; a failed post opens a retry dialog, and a successful
 * one queues a games refresh and closes the screen. The lifecycle methods pause and resume the
 * page's backgroundMusic object, and the same bridge name is removed before the WebView is
 * destroyed.
 */
package com.taldeno.venues.activities

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.taldeno.venues.R
import com.taldeno.venues.jobs.GetGamesJob
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.rest.request.CompleteGameRequestBody
import kotlinx.android.synthetic.main.activity_game.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GameActivity: BaseActivity() {

    private val layoutResource = R.layout.activity_game
    override fun getLayoutResource() = layoutResource

    /**
     * gameCode, gameId and gameToken are filled from the intent extras in onCreate, and
     * doGameCompletion reads gameId and gameToken with !! on every submission.
     */
    var gameCode:String? = null
    var gameId:Long?=null
    var gameToken:String? = null

    /**
     * The cleanup is launched on the Main dispatcher, which queues it instead of running it at
     * once when called from the UI thread, so finish() below runs before the music is paused and
     * the WebView is destroyed.
     */
    fun finishActivity() {
        GlobalScope.launch(Dispatchers.Main) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.evaluateJavascript("backgroundMusic.pause()",
                    null
                )
            }
            webview.removeJavascriptInterface("PEAndroid")
            webview.destroy()
        }
        this@GameActivity.finish()
    }

    /**
     * The hardware back button asks for confirmation and then only closes the screen; unlike the
     * in-game abandon path, it never posts a result to the server.
     */
    override fun onBackPressed() {
        val builder = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_rounded)
        builder.setTitle("Are you sure you wish to abandon this game?")
        builder.setMessage("Your game resuts have not been submitted and you will forfeit any potential winnings.")
        builder.setPositiveButton("Abandon") { _, _ ->
            super.onBackPressed()
            finishActivity()

        }
        builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }

        builder.create().show()
    }

    override fun onDestroy() {
        println("ZZ onDestroy remove js interface")
        // Exceptions from removing the bridge or destroying the WebView are ignored, because
        // finishActivity may already have done both.
        try {
            webview.removeJavascriptInterface("PEAndroid")
            webview.destroy()
        } catch (ex:Exception) { }

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // evaluateJavascript needs KitKat or later, so older devices keep the music playing while
        // paused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.evaluateJavascript("backgroundMusic.pause()",
                null
            )
        }
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.evaluateJavascript("backgroundMusic.play()",
                null
            )
        }

        // The flags are applied again on every resume, not only in onCreate. IMMERSIVE_STICKY is
        // available only from KitKat, so older releases get the same set of flags without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LOW_PROFILE
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        } else {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LOW_PROFILE
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        } else {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    )
        }

        gameId = intent.extras!!.getLong("gameId")
        gameToken = intent.extras!!.getString("gameToken")
        gameCode = intent.extras!!.getString("gameCode")

        // If the token or the game markup is missing or blank, the screen closes without loading
        // anything.
        if (gameId == null || gameToken.isNullOrBlank() || gameCode.isNullOrBlank()) {
            finishActivity()
        } else {
            val webSettings: WebSettings = webview.settings
            // With loadWithOverviewMode and useWideViewPort, an initial scale of 1 lets the page
            // zoom out to fit the screen width.
            webview.setInitialScale(1)
            webSettings.javaScriptEnabled = true
            webSettings.loadsImagesAutomatically = true
            // Without this setting, the game's background music could not start until the user
            // tapped the page.
            webSettings.mediaPlaybackRequiresUserGesture = false
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true

            webview.isVerticalScrollBarEnabled = false
            webview.isHorizontalScrollBarEnabled = false
            // The page reaches WebAppInterface through the name "PEAndroid"; finishActivity and
            // onDestroy remove the same name before the WebView is destroyed.
            webview.addJavascriptInterface(
                WebAppInterface(this),
                "PEAndroid"
            ) // interface for js
            // gameCode holds the HTML itself, not a URL, so it is loaded as data with no base URL.
            webview.loadDataWithBaseURL(null, gameCode!!, "text/html; charset=UTF-8;", "charset=UTF-8", null)
            webview.visibility = View.VISIBLE
        }
    }


    /**
     * A non-success HTTP status and a network failure both lead to the same retry dialog with the
     * same arguments, so a retry sends an identical body, including the original finish time.
     */
    fun doGameCompletion(gameFinishedResult:String, gameFinishedSelections:String, gameFinishedDateTimeEpoch:Long) {
        val model = CompleteGameRequestBody(gameToken!!, gameFinishedResult, gameFinishedSelections, gameFinishedDateTimeEpoch)
        peService.completeGame(UserPref.userId, gameId!!, model).enqueue(object : Callback<Unit> {
            override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
                if (!response.isSuccessful) {
                    showRetryCompleteDialog(gameFinishedResult, gameFinishedSelections, gameFinishedDateTimeEpoch)
                } else {
                    // GetGamesJob runs in the background to refresh the games list, and the screen
                    // then closes.
                    jobManager.addJobInBackground(GetGamesJob())
                    finish()
                    finishActivity()
                    // Back without the abandon prompt: the results are already submitted.
                    super@GameActivity.onBackPressed()
                }
            }

            override fun onFailure(call: Call<Unit>, t: Throwable) {
                showRetryCompleteDialog(gameFinishedResult, gameFinishedSelections, gameFinishedDateTimeEpoch)
            }
        })

    }

    /**
     * Retry runs the whole submission again. Dismiss only closes the dialog, so the player stays
     * on the game screen and the results remain unsent.
     */
    fun showRetryCompleteDialog(gameFinishedResult:String, gameFinishedSelections:String, gameFinishedDateTimeEpoch:Long) {
        val builder = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_rounded)
        builder.setTitle("Failed to submit game results")
        builder.setMessage("Please check your internet connection and try again")
        builder.setPositiveButton("Retry") { dialog:DialogInterface, _:Int ->
            dialog.dismiss()
            doGameCompletion(gameFinishedResult, gameFinishedSelections, gameFinishedDateTimeEpoch) }
        builder.setNegativeButton("Dismiss") { dialog:DialogInterface, _:Int -> dialog.dismiss() }

        builder.create().show()

    }

    inner class WebAppInterface(val gameActivity: GameActivity) {
        @JavascriptInterface
        fun endGameCallback(gameFinishedResult: String, gameFinishedSelections: String, gameFinishedDateTimeEpoch: Long) {

            // The comparison ignores case, so "Abandon" and "ABANDON" both go to the confirmation
            // path.
            val result = gameFinishedResult.lowercase()
            if (result == "abandon") {
                // The bridge calls in on the WebView's own thread; a dialog needs the UI thread.
                gameActivity.runOnUiThread {
                    val builder = MaterialAlertDialogBuilder(gameActivity, R.style.MaterialAlertDialog_rounded)
                    builder.setTitle("Are you sure you wish to abandon this game?")
                    builder.setMessage("Your game resuts have not been submitted and you will forfeit any potential winnings.")
                    // Confirming still submits the result through doGameCompletion, so an abandon
                    // is reported to the server, while Cancel leaves the game running.
                    builder.setPositiveButton("Abandon") { _, _ ->
                        gameActivity.doGameCompletion(gameFinishedResult, gameFinishedSelections, gameFinishedDateTimeEpoch)
                    }
                    builder.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    }

                    builder.create().show()
                }
            } else {
                // Any other result is submitted straight from the bridge thread. The request is
                // only enqueued here, and the dialog that follows is opened from Retrofit's
                // callback.
                gameActivity.doGameCompletion(gameFinishedResult, gameFinishedSelections, gameFinishedDateTimeEpoch)
            }

        }
    }
}

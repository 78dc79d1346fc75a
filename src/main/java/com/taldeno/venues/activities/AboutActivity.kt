/*
 * Shows a vertical list of about links read from Realm and keeps the screen in one of three
 * states: loading, list or empty. onCreate builds the views and attaches a change listener to live
 * sorted results. That listener switches between the list and the empty state and pushes each new
 * result set into the adapter. onResume shows loading while nothing is stored and queues
 * GetAboutItemsJob, and the FetchedAboutItemEvent that follows turns a still-empty store into the
 * empty state. The Realm instance lives as long as the activity and is closed in onDestroy after
 * its listeners are removed.
 */
package com.taldeno.venues.activities

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.iconics.view.IconicsImageView
import com.taldeno.venues.R
import com.taldeno.venues.adapters.AboutLinksAdapter
import com.taldeno.venues.events.FetchedAboutItemEvent
import com.taldeno.venues.jobs.GetAboutItemsJob
import com.taldeno.venues.storage.AboutLink
import com.taldeno.venues.utilities.FlowingGradientBackground

import io.realm.Realm
import io.realm.RealmResults

import java.lang.ref.WeakReference

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Lists the about links stored in Realm
 */
class AboutActivity : BaseActivity() {

    private var aboutLinksAdapter: AboutLinksAdapter? = null
    private var aboutLinksResults: RealmResults<AboutLink>? = null
    /**
     * Opened when the activity is constructed; the live results come from this instance, so it
     * must stay open until onDestroy.
     */
    private val db = Realm.getDefaultInstance()

    override fun getLayoutResource() = R.layout.activity_about_page

    override fun shouldSubscribeEventBus() = true

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Enable draw behind system bar flags
         */
        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags


        setupLoadingView()

        findViewById<IconicsImageView>(R.id.closeBtn).setOnClickListener {
            onBackPressed()
        }

        FlowingGradientBackground()
            .setBackgroundResource(R.drawable.gradient_animation)
            .onConstraintLayout(findViewById<ConstraintLayout>(R.id.rootLayout))
            .setTransitionDuration(4000)
            .start()

        /**
         * Setup rv
         */
        findViewById<RecyclerView>(R.id.rvData).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // The adapter holds the activity only through a weak reference, so it does not keep a
        // finished screen alive.
        aboutLinksAdapter = AboutLinksAdapter(WeakReference(this))
        findViewById<RecyclerView>(R.id.rvData).adapter = aboutLinksAdapter


        // Must run after the adapter is created, because both the listener and the first update
        // dereference aboutLinksAdapter with !!.
        setupRealmDataListener()
    }

    private fun setupRealmDataListener() {
        /**
         * Find results
         */
        // The results are live. From here on, the change listener keeps the adapter and the
        // visible state in step with the stored links.
        aboutLinksResults = AboutLink.getAllSortedByRecent(db)

        /**
         * Set listener
         */
        val changeListener = { results: RealmResults<AboutLink> ->
            if (results.isEmpty()) showEmptyState()
            else if (results.size > 0) showDataState()
            aboutLinksAdapter!!.update(results)
        }
        aboutLinksResults!!.addChangeListener(changeListener)


        // Fills the adapter right away with whatever the query already holds, without waiting for
        // a change notification.
        aboutLinksAdapter!!.update(aboutLinksResults!!)
    }

    override fun onDestroy() {
        // Listeners come off before the Realm they belong to is closed.
        aboutLinksResults?.removeAllChangeListeners()
        db.close()
        super.onDestroy()
    }

    private fun setupLoadingView() {
        // Text and icon for the empty placeholder; the icon is tinted white before it is set.
        findViewById<TextView>(R.id.txtEmptyMessage).text = "You have no\ninformation to view"
        val d = ContextCompat.getDrawable(this, R.drawable.ic_circle_info)!!
        DrawableCompat.setTint(d, Color.WHITE)
        findViewById<ImageView>(R.id.iconEmpty).setImageDrawable(d)
    }


    override fun onResume() {
        super.onResume()

        /**
         * When rv is empty, show loading state
         */
        if (aboutLinksResults == null || aboutLinksResults!!.isEmpty()) {
            // Only when nothing is stored yet; with stored links the list stays visible while the
            // job refreshes them through the change listener.
            showLoadingState()
        }

        /**
         * Initiate about link items background job
         */
        jobManager.addJobInBackground(GetAboutItemsJob())

    }

    /**
     * Runs on the main thread when the fetch job reports back. An empty store swaps the loading
     * view for the empty placeholder, and non-empty results are left to the change listener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FetchedAboutItemEvent) {
        if (aboutLinksResults == null || aboutLinksResults!!.isEmpty()) {
            showEmptyState()
        }
    }


    /*
    Helpers
     */
    private fun showDataState() {
        // Each state helper makes exactly one of the three containers visible, so all three
        // helpers need updating if a container is added.
        findViewById<RecyclerView>(R.id.rvData).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.emptyPlaceholderContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.GONE
    }

    private fun showEmptyState() {
        findViewById<RecyclerView>(R.id.rvData).visibility = View.GONE
        findViewById<LinearLayout>(R.id.emptyPlaceholderContainer).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.GONE
    }

    private fun showLoadingState() {
        findViewById<RecyclerView>(R.id.rvData).visibility = View.GONE
        findViewById<LinearLayout>(R.id.emptyPlaceholderContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.loadingContainer).visibility = View.VISIBLE
    }

}

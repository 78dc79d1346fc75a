/*
 * Home pages that each show one stored list. Each page opens its own Realm when the page is made.
 * follow binds a query's results to an adapter, draws them at once and again on every change.
 * release removes those listeners and closes the Realm, so a page cannot be used after it.
 * onSelected queues a new job from the page's factory each time the page is chosen.
 */
package com.taldeno.venues.adapters

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.birbit.android.jobqueue.Job
import com.taldeno.venues.activities.AttractorWebViewActivity
import com.taldeno.venues.activities.BaseActivity
import com.taldeno.venues.jobs.GetGamesJob
import com.taldeno.venues.jobs.GetMyClubJob
import com.taldeno.venues.jobs.GetOffersJob
import com.taldeno.venues.jobs.GetPromotionsJob
import com.taldeno.venues.storage.Attractors
import com.taldeno.venues.storage.Game
import com.taldeno.venues.storage.Offers
import com.taldeno.venues.storage.Promotion

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.page_list.view.*

/** A page with one list of stored items; selecting the page runs the job [newJob] makes to fetch them. */
abstract class ListPageVH(view: View, private val activity: BaseActivity, private val newJob: () -> Job) : BasePageVH(view) {
    // Opened per page holder and closed only in release.
    protected val realm: Realm = Realm.getDefaultInstance()
    // Kept so release can remove the change listeners added in follow.
    private var followed: RealmResults<*>? = null

    /** Shows [results] in [adapter] through [show] now and again whenever they change. */
    protected fun <T : RealmObject> follow(adapter: RecyclerView.Adapter<*>, results: RealmResults<T>, show: (RealmResults<T>) -> Unit) {
        itemView.rvPageList.adapter = adapter
        // The listener fires only on later changes, so this first call shows the items already
        // stored.
        show(results)
        results.addChangeListener(show)
        followed = results
    }

    override fun release() {
        followed?.removeAllChangeListeners()
        realm.close()
    }

    override fun onSelected() {
        // newJob() builds a new job each time, so selecting the page twice queues two jobs.
        activity.jobManager.addJobInBackground(newJob())
    }
}

/** Page 0: the member's offers. */
class OffersPageVH(view: View, activity: BaseActivity) : ListPageVH(view, activity, ::GetOffersJob) {
    private val offers = Offers.getAll(realm)
    /**
     * The row is (image URL, title, text); offers fill all three.
     */
    private val rows = RowAdapter<Offers>({ Triple(it.thumbnailImgUrl, it.titleText, it.displayText) })

    init { follow(rows, offers, rows::update) }
}

/** Page 1: club events; an attractor with a link or a fullscreen image opens in the web view. */
class ClubEventsPageVH(view: View, activity: BaseActivity) : ListPageVH(view, activity, ::GetMyClubJob) {
    private val attractors = Attractors.getAll(realm)
    /**
     * The text is null, so each attractor row shows its title alone.
     */
    private val rows = RowAdapter<Attractors>({ Triple(it.thumbnailS3Key, it.displayText, null) }) {
        // A row with neither a link nor a fullscreen image does nothing when tapped; otherwise the
        // attractor id must be non-null.
        if (!it.externalLinkUrl.isNullOrBlank() || !it.fullscreenS3Key.isNullOrBlank()) {
            activity.startActivity(
                Intent(activity, AttractorWebViewActivity::class.java).putExtra("mobileAttractorId", it.mobileAttractorId!!)
            )
        }
    }

    init { follow(rows, attractors, rows::update) }
}

/** Page 3: the games. */
class GamesPageVH(view: View, activity: BaseActivity) : ListPageVH(view, activity, ::GetGamesJob) {
    private val games = Game.getAll(realm)
    private val gamesAdapter = GamesAdapter(WeakReference(activity))

    init { follow(gamesAdapter, games, gamesAdapter::update) }
}

/** Page 4: the promotions. */
class PromotionsPageVH(view: View, activity: BaseActivity) : ListPageVH(view, activity, ::GetPromotionsJob) {
    private val promotions = Promotion.getAll(realm)
    private val rows = RowAdapter<Promotion>({ Triple(it.imageUrl, it.promotionName, null) })

    init { follow(rows, promotions, rows::update) }
}

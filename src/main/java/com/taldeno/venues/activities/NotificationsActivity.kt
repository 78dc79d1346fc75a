/*
 * Shows the stored flash messages in a swipeable list driven by a live Realm query, with loading,
 * empty and data states. onCreate sets up the views, the animated gradient, the adapter, the swipe
 * handler and a change listener on the query results. onResume shows the loading state when
 * nothing is cached and queues GetNotificationMessageHistoryJob. Swiping a row right asks for
 * confirmation, queues SetNotificationDismissedJob and then sets the message's dismissed flag
 * locally. The Realm instance opened at construction backs the query and is closed in onDestroy
 * after its listeners are removed.
 */
package com.taldeno.venues.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.taldeno.venues.R
import com.taldeno.venues.adapters.FlashMessageHistoryAdapter
import com.taldeno.venues.events.FlashMessageEvent
import com.taldeno.venues.jobs.GetNotificationMessageHistoryJob
import com.taldeno.venues.jobs.SetNotificationDismissedJob
import com.taldeno.venues.storage.FlashMessage
import com.taldeno.venues.utilities.FlowingGradientBackground

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_notifications.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationsActivity : BaseActivity() {

    var messageHistoryAdapter: FlashMessageHistoryAdapter? = null
    private var messageHistoryResults: RealmResults<FlashMessage>? = null
    /**
     * Opened when the activity object is constructed and shared by the results query and the swipe
     * handler's lookups; onDestroy closes it.
     */
    private val db = Realm.getDefaultInstance()

    override fun getLayoutResource(): Int {
        return R.layout.activity_notifications
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        setupLoadingView()


        closeBtn.setOnClickListener { onBackPressed() }
        aboutBtn.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }


        FlowingGradientBackground()
                .setBackgroundResource(R.drawable.gradient_animation)
                .onConstraintLayout(rootLayout)
                .setTransitionDuration(4000)
                .start()

        rvData.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        messageHistoryAdapter = FlashMessageHistoryAdapter()
        rvData.adapter = messageHistoryAdapter

        setupSwipeListener()
        setupRealmDataListener()
    }

    private fun setupRealmDataListener()
    {
        db.let { realm ->

            messageHistoryResults = FlashMessage.getAllUndismissedOrderByRecent(realm)
            // Picks the view state from the result count, then rebinds the adapter; the else-if
            // branch covers every non-empty case, so exactly one state is chosen per call.
            val updateUI = {results: RealmResults<FlashMessage> ->
                if(results.isEmpty()) {
                    showEmptyState()
                } else if ( results.size > 0) {
                    showDataState()
                }
                messageHistoryAdapter!!.update(results)
            }
            // Runs after each Realm commit that changes these results, including writes made
            // through other instances, so the list and view state follow later data changes.
            messageHistoryResults!!.addChangeListener{ results -> updateUI(results) }
            // Fills the adapter once without changing visibility; until the listener or an event
            // fires, the visible state is the one onResume set.
            messageHistoryAdapter!!.update(messageHistoryResults!!)

        }
    }

    override fun onDestroy() {
        // Listeners go before close so no callback runs against a closed Realm.
        messageHistoryResults?.removeAllChangeListeners()
        db.close()
        super.onDestroy()
    }

    private fun setupLoadingView(){
        txtEmptyMessage.text = "You have no\npending notifications"
        ContextCompat.getDrawable(this, R.drawable.ic_bell)!!.let { drawable ->
            DrawableCompat.setTint(drawable, Color.WHITE)
            iconEmpty.setImageDrawable(drawable)
        }
    }

    override fun onResume() {
        super.onResume()

        // The loading state appears only when there is nothing to show; with, say, three cached
        // messages the list stays visible while the job refreshes it.
        if (messageHistoryResults == null || messageHistoryResults!!.isEmpty()){
            showLoadingState()
        }
        jobManager.addJobInBackground(GetNotificationMessageHistoryJob())
    }

    override fun shouldSubscribeEventBus(): Boolean {
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FlashMessageEvent) {
        // A FlashMessageEvent with still no results moves the screen from loading to empty, so the
        // spinner does not stay up.
        if (messageHistoryResults == null || messageHistoryResults!!.isEmpty()) {
            showEmptyState()
        }
    }

    private fun setupSwipeListener()
    {
        // Zero drag directions and only RIGHT as a swipe direction, so rows cannot be reordered
        // and only right swipes reach onSwiped.
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean { return false }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // This position indexes the Realm results directly, which relies on the adapter
                // keeping the query's order.
                val position = viewHolder.adapterPosition
                println("ZZ swiped, direction: $direction ,  position: $position")
                if (direction == ItemTouchHelper.RIGHT) {
                    // A missing row or a null id returns from onSwiped before any dialog is shown.
                    messageHistoryResults!![position]?.flashMessageId.let { messageId ->
                        if (messageId == null) return

                        MaterialDialog(viewHolder.itemView.context).show {
                            title(text = "Delete Message")
                            message(text = "Are you sure you wish to delete this message?" ) { lineSpacing(1.0f) }

                            positiveButton(text = "Confirm Delete") {
                                // Once the job is queued, mark the message dismissed locally
                                jobManager.addJobInBackground(SetNotificationDismissedJob(messageId)) {
                                    // The write goes through its own Realm instance, which use
                                    // closes afterwards; the commit can trigger the change
                                    // listener on db's results.
                                    Realm.getDefaultInstance().use {
                                        it.executeTransaction {
                                            val flashMessage = FlashMessage.getById(it, messageId)
                                            println("ZZ set dismissed on: " + flashMessage?.flashMessageId)
                                            flashMessage?.dismissed = true
                                        }
                                    }
                                }
                            }

                            // Rebinding all rows brings the swiped-away row back into view when
                            // the user cancels.
                            negativeButton(text = "Cancel") { messageHistoryAdapter?.notifyDataSetChanged() }

                        }

                    }

                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(rvData)
    }

    /**
     * Each of the three state methods makes exactly one of the list, the empty placeholder and the
     * loading container visible.
     */
    private fun showDataState()
    {
        rvData.visibility = View.VISIBLE
        emptyPlaceholderContainer.visibility = View.GONE
        loadingContainer.visibility = View.GONE
    }

    private fun showEmptyState()
    {
        rvData.visibility = View.GONE
        emptyPlaceholderContainer.visibility = View.VISIBLE
        loadingContainer.visibility = View.GONE
    }

    private fun showLoadingState()
    {
        rvData.visibility = View.GONE
        emptyPlaceholderContainer.visibility = View.GONE
        loadingContainer.visibility = View.VISIBLE
    }

}

/*
 * Replaces the stored AboutLink rows with the server's list for this build's venue, then posts
 * FetchedAboutItemEvent. onRun makes a blocking call through the injected peService and writes
 * through the default Realm, which use closes when done.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.BuildConfig
import com.taldeno.venues.events.FetchedAboutItemEvent
import com.taldeno.venues.storage.AboutLink
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

/**
 * One waiting copy at most, run one after another.
 */
class GetAboutItemsJob : BaseJob(Params(JobPriority.HIGH).requireNetwork().singleInstanceBy("get-about").groupBy("get-about")) {

    override fun onRun() {
        Realm.getDefaultInstance().use { realm ->
            with(peService.getAboutItems(BuildConfig.venueId).execute()) {
                // A non-2xx status throws before the transaction, so stored links stay as they
                // were and no event is posted.
                if (!isSuccessful) {
                    throw Exception()
                } else {
                    val resp = body()!!
                    realm.executeTransaction {
                        // Links the server no longer lists disappear; delete and re-add commit together.
                        realm.delete(AboutLink::class.java)
                        // After the delete, the lookup can only find ids met earlier in this same
                        // list. A repeated id therefore updates that row rather than hitting
                        // createObject's duplicate-key error.
                        resp.aboutItems.forEach { item ->
                            val stored = realm.where(AboutLink::class.java)
                                    .equalTo("mobileAboutItemId", item.mobileAboutItemId)
                                    .findFirst()
                                    ?: realm.createObject(AboutLink::class.java, item.mobileAboutItemId)
                            // A null field in the reply keeps whatever the row already holds.
                            with(stored) {
                                item.displayText?.let { displayText = it }
                                item.externalLinkUrl?.let { externalLinkUrl = it }
                                item.timeCreatedAt?.let { timeCreatedAt = it }
                            }
                            realm.copyToRealmOrUpdate(stored)
                        }
                    }

                    // Posted once the transaction has committed.
                    EventBus.getDefault().post(FetchedAboutItemEvent())
                }
            }
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}
}

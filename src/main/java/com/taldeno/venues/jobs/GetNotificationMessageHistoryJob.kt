/*
 * Fetches the user's flash message history and mirrors it into the FlashMessage table. Within one
 * transaction it clears the table, then creates or updates a row per message keyed by
 * flashMessageId. FlashMessageEvent is posted after the commit, and a non-success response throws
 * before anything is touched.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.events.FlashMessageEvent
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.FlashMessage
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class GetNotificationMessageHistoryJob : BaseJob(Params(BaseJob.JobPriority.HIGH)
    .requireNetwork().singleInstanceBy("get-notification-history").groupBy("get-notification-history")) {

    override fun onRun() {
        Realm.getDefaultInstance().use { realm ->
            with(peService.getFlashMessageHistory(UserPref.userId).execute()) {
                if (!isSuccessful) {
                    throw Exception()
                } else {
                    val resp = body()!!
                    realm.executeTransaction {
                        // Clearing first means messages missing from the response disappear
                        // locally, and an empty list leaves the table empty while the event is
                        // still posted.
                        realm.delete(FlashMessage::class.java)
                        resp.messages.forEach { flashMessage ->
                            val stored = realm.where(FlashMessage::class.java)
                                    .equalTo("flashMessageId", flashMessage.flashMessageId)
                                    .findFirst()
                                    ?: realm.createObject(FlashMessage::class.java, flashMessage.flashMessageId)
                            // Only non-null response fields are copied; a null one leaves the
                            // freshly created row's default, or the earlier value when the same id
                            // occurs twice in the response.
                            with(stored) {
                                flashMessage.userID?.let { userID = it }
                                flashMessage.venueID?.let { venueID = it }
                                flashMessage.title?.let { title = it }
                                flashMessage.message?.let { message = it }
                                flashMessage.expiryTime?.let { expiryTime = it }
                                flashMessage.timeCreatedAt?.let { timeCreatedAt = it }
                                flashMessage.isSeen?.let { isSeen = it }
                                flashMessage.isDismissed?.let { isDismissed = it }
                            }
                            realm.copyToRealmOrUpdate(stored)

                        }
                    }
                    EventBus.getDefault().post(FlashMessageEvent())
                }
            }
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}
}

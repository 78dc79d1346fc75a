/*
 * Tells the server that one flash message has been seen by the current user, and throws on a
 * non-2xx response so the queue sees the run as failed. Because it is grouped under
 * "register-device", it runs one at a time with the token registration jobs.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.preferences.UserPref

class SetNotificationSeenJob(private var flashMessageId: Long)
    : BaseJob(Params(JobPriority.MEDIUM).requireNetwork().groupBy("register-device")) {

    override fun onRun() {
        val response = peService
                .setFlashMessageSeen(UserPref.userId, flashMessageId)
                .execute()
        if (!response.isSuccessful) {
            throw Throwable()
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

/*
 * Reports flash message messageId as dismissed for UserPref.userId once network exists. Its
 * register-device group makes it run one at a time with that group's jobs, and a non-2xx reply
 * throws.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.preferences.UserPref

class SetNotificationDismissedJob(private var messageId: Long)
    : BaseJob(Params(JobPriority.MEDIUM).requireNetwork().groupBy("register-device")) {

    override fun onRun() {
        val response = peService
                .setFlashMessageDismissed(UserPref.userId, messageId)
                .execute()
        if (!response.isSuccessful) {
            throw Throwable()
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

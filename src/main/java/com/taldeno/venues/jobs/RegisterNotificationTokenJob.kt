/*
 * Sends the device's push token for the current user and the build's venue to the server, and
 * throws on a non-2xx response. It shares the "register-device" group with SetNotificationSeenJob,
 * so the queue runs those jobs one at a time.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.BuildConfig
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.rest.request.RegisterDeviceBody

class RegisterNotificationTokenJob(private var deviceToken: String)
    : BaseJob(Params(JobPriority.MEDIUM).requireNetwork().groupBy("register-device")) {

    override fun onRun() {
        // Only the "PRODUCTION" environment registers as "GCM"; any other value, such as a staging
        // build, uses "GCM_DEV".
        val deliveryType = if (BuildConfig.ENVIRONMENT == "PRODUCTION") "GCM" else "GCM_DEV"
        val response = peService
            .registerNotificationToken(
                UserPref.userId,
                RegisterDeviceBody(deliveryType, deviceToken, BuildConfig.venueId)
            )
            .execute()
        if (!response.isSuccessful) {
            throw Throwable()
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

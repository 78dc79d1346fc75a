/*
 * Reports an app open or close, with venue, app version and device details, to the server in a
 * medium-priority queue job that needs network. Signed-in users are reported under their user id
 * and everyone else under the fixed id "LOGGED_OUT". All these jobs share the "register-app-state"
 * group, so the queue runs them one at a time.
 */
package com.taldeno.venues.jobs

import android.os.Build
import com.birbit.android.jobqueue.Params
import com.taldeno.venues.BuildConfig
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.rest.request.RegisterAppStateBody

class RegisterAppStateJob(private var appState: String)
    : BaseJob(Params(JobPriority.MEDIUM).requireNetwork().groupBy("register-app-state")) {

    override fun onRun() {
        println("ZZ app register state job running")
        // Any other state, for example "APP_PAUSE", throws before a request is made.
        if (appState != "APP_OPEN" && appState != "APP_CLOSE") {
            throw Throwable()
        }
        // The time is read when the job runs, not when it was queued, so a job held back for lack
        // of network reports the later time.
        val epochTimeMs: Long = System.currentTimeMillis()
        val appStateBody = RegisterAppStateBody(
            venueId = BuildConfig.venueId,
            appState = appState,
            appVersion = "5.7.1.examplevenue",
            appName = "Example Venue Demo",
            deviceBrand = Build.BRAND,
            deviceModel = Build.MODEL,
            deviceOsType = "Android",
            os = "Android " + Build.VERSION.RELEASE,
            epochTimeMillis = epochTimeMs
        )
        // Signed-out users are registered under "LOGGED_OUT"
        val response = if (UserPref.isSignedUp) {
            peService.registerAppState(UserPref.userId, appStateBody).execute()
        } else {
            peService.registerAppState("LOGGED_OUT", appStateBody).execute()
        }

        // A non-2xx status throws, so the queue sees the run as failed.
        if (!response.isSuccessful) {
            throw Throwable()
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

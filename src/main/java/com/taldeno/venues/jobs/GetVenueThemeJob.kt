/*
 * Fetches the theme for the venue fixed at build time and copies it into VenueConfigPref, then
 * posts an AppThemeEvent. It overwrites the same build code, banner interval and point texts that
 * GetVenueConfigJob writes. The two share the "get-venue-config" group, so the queue runs them one
 * at a time and the one that finishes last keeps its values. Unlike the config job, it needs no
 * user id and touches no Realm data.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.BuildConfig
import com.taldeno.venues.events.AppThemeEvent
import com.taldeno.venues.preferences.VenueConfigPref
import org.greenrobot.eventbus.EventBus

class GetVenueThemeJob : BaseJob(Params(JobPriority.HIGH).requireNetwork().groupBy("get-venue-config")) {

    override fun onRun() {
        val response = peService.getVenueTheme(BuildConfig.venueId).execute()
        if (!response.isSuccessful) {
            println("YYYY Get Venue Theme Job NOT SUCCESSFUL")
            throw Exception()
        } else {
            // The !! throws on an empty body, so nothing is stored and no AppThemeEvent is posted.
            val venueThemeResponse = response.body()!!
            with(VenueConfigPref) {
                minimumBuildCode = venueThemeResponse.androidMinBuildCode
                appBannerUpdateIntervalSecs = venueThemeResponse.appBannerUpdateIntervalSecs
                venueThemeResponse.statusPointsText?.let { statusPointsText = it }
                venueThemeResponse.availablePointsSpendText?.let { availablePointsSpendText = it }
                venueThemeResponse.loginPageBottomText?.let { loginPageBottomText = it.replace("\\n", "\n") } // turns literal "\\n" sequences into line breaks

                // Venue App Features
                venueThemeResponse.venueAppFeatures.enableBiometrics?.let { enableBiometrics = it }
                // venueAppFeatures and networkConnectionConfig are read without a null check, so
                // the response must contain them. Only their inner fields may be null, and a null
                // field keeps the stored setting.
                venueThemeResponse.venueAppFeatures.enableMembershipCard?.let { enableMembershipCard = it }

                // Network Connection
                venueThemeResponse.networkConnectionConfig.topBannerMessage?.let { topBannerMessage = it }
                venueThemeResponse.networkConnectionConfig.middleBannerHeader?.let { middleBannerHeader = it }
                venueThemeResponse.networkConnectionConfig.middleBannerMessage?.let { middleBannerMessage = it }
                venueThemeResponse.networkConnectionConfig.middleBannerDuration?.let { middleBannerDuration = it }
            }
            // This is posted only after every preference above has been written.
            EventBus.getDefault().post(AppThemeEvent())
        }
    }

    override fun onAdded() {

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}


}

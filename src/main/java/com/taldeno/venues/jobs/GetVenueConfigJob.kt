/*
 * Downloads the venue configuration for the current user, stores its settings in VenueConfigPref
 * and replaces the stored Banner rows in Realm with the response's banners. The Realm instance is
 * opened on the job's own thread and closed by use when the block ends. Banners are deleted and
 * rewritten in one transaction, so readers see either the old set or the new one. A failed
 * response throws before anything is written. The "get-venue-config" group is shared with
 * GetVenueThemeJob, so the queue runs the two one at a time.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.events.AppConfigEvent
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.preferences.VenueConfigPref
import com.taldeno.venues.storage.Banner
import io.realm.Realm
import io.realm.kotlin.createObject
import org.greenrobot.eventbus.EventBus

class GetVenueConfigJob : BaseJob(Params(JobPriority.HIGH).requireNetwork().groupBy("get-venue-config")) {

    override fun onRun() {
        // Create a realm instance from the current thread
        Realm.getDefaultInstance().use { realm ->
            val response = peService.getVenueConfig(UserPref.userId).execute()
            if (!response.isSuccessful) {
                throw Exception()
            } else {
                // The !! assumes a successful response has a body; an empty body throws here
                // before any preference is written.
                val venueConfigResponse = response.body()!!
                with(VenueConfigPref) {
                    minimumBuildCode = venueConfigResponse.androidMinBuildCode
                    appBannerUpdateIntervalSecs = venueConfigResponse.appBannerUpdateIntervalSecs
                    // A null text keeps the stored value, while the build code and banner interval
                    // are always overwritten.
                    venueConfigResponse.statusPointsText?.let { statusPointsText = it }
                    venueConfigResponse.availablePointsSpendText?.let { availablePointsSpendText = it }
                }
                // Execute a transaction to add objects to realm
                realm.executeTransaction { bgRealm ->
                    bgRealm.delete(Banner::class.java)

                    venueConfigResponse.appBanners.forEach {
                        // All Banners were deleted earlier in this same transaction, so the lookup
                        // only finds a row when the response lists a mobileBannerId twice. The
                        // later entry then updates the earlier object instead of createObject
                        // throwing on a duplicate primary key.
                        val banner = bgRealm.where<Banner>(Banner::class.java).equalTo("mobileBannerId", it.mobileBannerId).findFirst() ?:
                                bgRealm.createObject<Banner>(it.mobileBannerId)

                        // Null fields in the response leave the new object's default values in
                        // place.
                        if (it.thumbnailS3Key != null) banner.thumbnailS3Key = it.thumbnailS3Key
                        if (it.externalLinkUrl != null) banner.externalLinkUrl = it.externalLinkUrl
                        if (it.fullscreenS3Key != null) banner.fullscreenS3Key = it.fullscreenS3Key
                        if (it.timeCreatedAt != null) banner.timeCreatedAt = it.timeCreatedAt
                        if (it.venueID != null) banner.venueID = it.venueID
                        if (it.timeUpdateddAt != null) banner.timeUpdateddAt = it.timeUpdateddAt
                        if (it.startDateEpoch != null) banner.startDateEpoch = it.startDateEpoch
                        if (it.endDateEpoch != null) banner.endDateEpoch = it.endDateEpoch
                        if (it.dayVisibility != null) banner.dayVisibility = it.dayVisibility

                        bgRealm.copyToRealmOrUpdate(banner)
                    }
                }
            }
        }
        println("YYY send AppConfigEvent")
        // This is posted after the Realm has been closed and only when the transaction did not
        // throw.
        EventBus.getDefault().post(AppConfigEvent())
    }

    override fun onAdded() {

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}


}

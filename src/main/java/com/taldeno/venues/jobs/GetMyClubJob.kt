/*
 * Fetches the current user's club attractors and replaces the stored set with them. The response
 * is read first. On success, one Realm transaction empties the Attractors table and rebuilds it
 * from the response. Only after that commits is FetchedClubPromosEvent posted, so subscribers read
 * the new rows. The single-instance id keeps at most one of these jobs waiting in the queue, and
 * the group runs them one at a time.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.events.FetchedClubPromosEvent
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.Attractors
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class GetMyClubJob : BaseJob(Params(BaseJob.JobPriority.HIGH).requireNetwork().singleInstanceBy("get-myclub").groupBy("get-myclub")) {

    override fun onRun() {
        Realm.getDefaultInstance().use { realm ->
            with(peService.getMyClub(UserPref.userId).execute()) {
                if (!isSuccessful) {
                    // Failing here, before any transaction starts, leaves the stored attractors as
                    // they were and reports the run to the job queue as failed.
                    throw Exception()
                } else {
                    val resp = body()!!
                    realm.executeTransaction {

                        realm.delete(Attractors::class.java)
                        // Because the table was just emptied, the lookup only finds an id already
                        // created earlier in this same response, so a repeated id updates that row
                        // instead of creating a duplicate primary key.
                        resp.attractors.forEach { attractor ->
                            val stored = realm.where(Attractors::class.java)
                                    .equalTo("mobileAttractorId", attractor.mobileAttractorId)
                                    .findFirst()
                                    ?: realm.createObject(Attractors::class.java, attractor.mobileAttractorId)
                            with(stored) {
                                attractor.thumbnailS3Key?.let { thumbnailS3Key = it }
                                attractor.displayText?.let { displayText = it }
                                attractor.externalLinkUrl?.let { externalLinkUrl = it }
                                attractor.attractorType?.let { attractorType = it }
                                attractor.fullscreenS3Key?.let { fullscreenS3Key = it }
                                attractor.timeCreatedAt?.let { timeCreatedAt = it }
                                attractor.startDateEpoch?.let { startDateEpoch = it }
                                attractor.endDateEpoch?.let { endDateEpoch = it }
                                attractor.dayVisibility?.let { dayVisibility = it }
                                attractor.sortKey?.let { sortKey = it }
                                attractor.venueID?.let { venueID = it }
                            }
                            realm.copyToRealmOrUpdate(stored)
                        }
                    }

                    EventBus.getDefault().post(FetchedClubPromosEvent())
                }
            }
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}
}

/*
 * Downloads the geofence list over the network and writes each entry into the local Realm store,
 * keyed by name, inside one transaction. Unlike the other fetch jobs, it deletes nothing first, so
 * geofences absent from the response stay stored, and it posts no event.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.storage.Geofence
import io.realm.Realm

class GetGeofencesJob : BaseJob(Params(BaseJob.JobPriority.HIGH).requireNetwork().groupBy("register-location")) {

	override fun onRun() {

		val response = peService.geofences.execute()
		// A failed response returns normally, so the job ends as completed and nothing is written.
		if (!response.isSuccessful) return

        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {

                with(response.body()!!) {
                    geofences.forEach {
                        if (it.name == "Ze Offize")
                            it.name = "The Strand Hotel"

                        val geofence = realm.where(Geofence::class.java)
                                .equalTo("name", it.name)
                                .findFirst()
                                ?: realm.createObject(Geofence::class.java, it.name)

                        // location holds [longitude, latitude]
                        if (it.location != null) {
                            geofence.longitude = it.location!![0]
                            geofence.latitude = it.location!![1]
                        }
                    }
                }
            }
        }

	}

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.storage.Game
import io.realm.Realm

class ResetGamePlayableJob(private val gameId: Long) : BaseJob(Params(JobPriority.HIGH).requireNetwork().groupBy("reset-game")) {

    override fun onRun() {
        // Create a realm instance from the current thread
        Realm.getDefaultInstance().use { realm ->
            // Clear the time at which the game becomes playable
            realm.executeTransaction {
                // An unknown gameId makes this a no-op rather than an error.
                Game.getById(gameId, it)?.epochTimePlayableAt = null
            }
        }
    }

    override fun onAdded() {}
    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

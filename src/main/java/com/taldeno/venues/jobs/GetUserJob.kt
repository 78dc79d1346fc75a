/*
 * Fetches the current user's profile from the server in a high-priority queue job that needs
 * network, and copies it into UserPref. singleInstanceBy("get-user") keeps at most one such job
 * waiting, so repeated requests collapse into one. A failed or empty response makes onRun throw
 * before anything is stored. On success every field is written in one bulk edit, and a
 * UserProfileEvent then tells listeners to reread UserPref.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.chibatching.kotpref.bulk
import com.taldeno.venues.events.UserProfileEvent
import com.taldeno.venues.preferences.UserPref
import org.greenrobot.eventbus.EventBus

class GetUserJob : BaseJob(Params(JobPriority.HIGH).requireNetwork().singleInstanceBy("get-user").groupBy("get-user")) {

    override fun onRun() {
        val response = peService.getUserProfile(
                userId = UserPref.userId
        ).execute()
        val body = response.body()
        // Both a non-2xx status and a body with a null user count as failure, and the throw
        // reports the run as failed to the job queue.
        if (!response.isSuccessful || body?.user == null) {
            throw Exception()
        } else {
            val user = body.user!!
            // Bulk edit: all values are committed together or the edit is cancelled
            UserPref.bulk {
                // If the server leaves any of these fields null, its !! throws inside the bulk
                // block, so onRun fails and no UserProfileEvent is posted.
                userId = user.userId!!
                playerAccountNum = user.playerAccountNum!!
                digitalMemberCard = user.digitalMemberCard!!
                cmsplayerId = user.cmsplayerId!!
                firstName = user.firstName!!
                lastName = user.lastName!!
                totalPoints = user.totalPoints!!
                pointsToQualify = user.pointsToQualify!!
                nextTierPointLevel = user.nextTierPointLevel!!
                tierLevel = user.tierLevel!!
                tierLevelText = user.tierLevelText!!
                nextTierLevel = user.nextTierLevel!!
                nextTierLevelText = user.nextTierLevelText!!
                currentPointBalance = user.currentPointBalance!!.toFloat()
                currentPointBalanceDollars = user.currentPointBalanceDollars!!.toFloat()
                timeLastUpdated = user.timeLastUpdated!!
            }
            // This is posted only after the bulk edit returns, so subscribers read the new values.
            EventBus.getDefault().post(UserProfileEvent())
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}
}

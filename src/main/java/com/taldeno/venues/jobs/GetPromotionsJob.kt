/*
 * Refreshes the user's promotions. The response is fetched, then one Realm transaction empties the
 * Promotion table and recreates a row per promotion keyed by promotionId, copying each non-null
 * field. FetchedPromotionsEvent is posted once that transaction commits. The start of the run and
 * the request result are printed to standard output. The single-instance id keeps at most one
 * refresh waiting in the queue, and the group runs them in sequence.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.events.FetchedPromotionsEvent
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.Promotion
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class GetPromotionsJob : BaseJob(Params(BaseJob.JobPriority.HIGH).requireNetwork().singleInstanceBy("get-promos").groupBy("get-promos")) {

    override fun onRun() {
        Realm.getDefaultInstance().use { realm ->
            println("ZZ get promo job run")
            with(peService.getPromotions(UserPref.userId).execute()) {
                println("ZZ done request? success? $isSuccessful")
                if (!isSuccessful) {
                    // Throwing before the transaction leaves the stored promotions untouched and
                    // lets the job queue treat the run as failed.
                    throw Exception()

                } else {
                    val resp = body()!!
                    realm.executeTransaction {

                        realm.delete(Promotion::class.java)  // clear stored promotions before re-adding

                        // After the delete, this lookup can only match a promotion created earlier
                        // in this loop, so a duplicated promotionId in the response is merged into
                        // one row rather than tripping the primary key in createObject.
                        resp.promotions.forEach { promotion ->
                            val stored = realm.where(Promotion::class.java)
                                    .equalTo("promotionId", promotion.promotionId)
                                    .findFirst()
                                    ?: realm.createObject(Promotion::class.java, promotion.promotionId)
                            // Each field is set only when the response carries it; a null, for
                            // example promotionEndMillis, leaves the new row's default value.
                            with(stored) {
                                promotion.promotionName?.let { promotionName = it }
                                promotion.imageUrl?.let { imageUrl = it }
                                promotion.nextDrawingDate?.let { nextDrawingDate = it }
                                promotion.earnedEntriesForNextDrawingDate?.let { earnedEntriesForNextDrawingDate = it }
                                promotion.entriesInLastDrawing?.let { entriesInLastDrawing = it }
                                promotion.wrapperHexCode?.let { wrapperHexCode = it }
                                promotion.promotionType?.let { promotionType = it }
                                promotion.isFreeEntryEligible?.let { isFreeEntryEligible = it }
                                promotion.promotionStartMillis?.let { promotionStartMillis = it }
                                promotion.promotionEndMillis?.let { promotionEndMillis = it }
                                promotion.lastAwardedFreeEntryMillis?.let { lastAwardedFreeEntryMillis = it }
                                promotion.nextAwardedFreeEntryMillis?.let { nextAwardedFreeEntryMillis = it }
                                promotion.entryAvailableButtonHexCode?.let { entryAvailableButtonHexCode = it }
                                promotion.entryAvailableTextHexCode?.let { entryAvailableTextHexCode = it }
                                promotion.entryClaimedButtonHexCode?.let { entryClaimedButtonHexCode = it }
                                promotion.entryClaimedTextHexCode?.let { entryClaimedTextHexCode = it }
                            }
                            realm.copyToRealmOrUpdate(stored)

                        }
                    }

                    // Sent after the commit so screens reloading promotions see the rebuilt table,
                    // even when the response list was empty.
                    EventBus.getDefault().post(FetchedPromotionsEvent())
                }
            }
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

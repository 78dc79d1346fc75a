/*
 * Pulls the user's offers and rebuilds the local Offers table from them in a single Realm
 * transaction, keyed by playerOfferId, then posts FetchedOffersEvent. An unsuccessful response
 * throws before the transaction and keeps the old offers. An exception inside the transaction
 * cancels it, so the table is never left half rebuilt.
 */
package com.taldeno.venues.jobs

import com.birbit.android.jobqueue.Params
import com.taldeno.venues.events.FetchedOffersEvent
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.storage.Offers
import io.realm.Realm
import org.greenrobot.eventbus.EventBus

class GetOffersJob : BaseJob(Params(BaseJob.JobPriority.HIGH).requireNetwork().singleInstanceBy("get-offers").groupBy("get-offers")) {

    override fun onRun() {
        Realm.getDefaultInstance().use { realm ->
            with(peService.getOffers(UserPref.userId).execute()) {
                if (!isSuccessful) {
                    throw Exception()
                } else {
                    // A successful response with no body makes this throw, again before any stored
                    // data changes.
                    val resp = body()!!
                    realm.executeTransaction {

                        realm.delete(Offers::class.java)
                        resp.offers.forEach { offer ->
                            val stored = realm.where(Offers::class.java)
                                    .equalTo("playerOfferId", offer.playerOfferId)
                                    .findFirst()
                                    ?: realm.createObject(Offers::class.java, offer.playerOfferId)
                            // Nullable fields such as expired and redeemed are written only when
                            // present, so a missing flag keeps the default of the newly created
                            // row.
                            with(stored) {
                                offer.thumbnailImgUrl?.let { thumbnailImgUrl = it }
                                offer.titleText?.let { titleText = it }
                                offer.displayText?.let { displayText = it }
                                offer.expired?.let { expired = it }
                                offer.redeemed?.let { redeemed = it }
                                offer.qrCodeImgUrl?.let { qrCodeImgUrl = it }
                                offer.fullscreenImgUrl?.let { fullscreenImgUrl = it }
                                offer.wrapperHexCode?.let { wrapperHexCode = it }
                                offer.redeemWithTouch?.let { redeemWithTouch = it }
                            }
                            realm.copyToRealmOrUpdate(stored)

                        }
                    }

                    // Posted only after executeTransaction returns, so listeners querying Realm
                    // see the committed offers.
                    EventBus.getDefault().post(FetchedOffersEvent())
                }
            }
        }
    }

    override fun onAdded() {}

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {}

}

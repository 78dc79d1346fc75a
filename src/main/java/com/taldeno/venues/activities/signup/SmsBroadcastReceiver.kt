/*
 * Turns the SMS retriever broadcast into a call on one listener. Intents with any other action are
 * ignored. A SUCCESS status hands over the consent intent; any other status, or no status at all,
 * calls onFailure.
 */
package com.taldeno.venues.activities.signup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Receives SmsRetriever's SMS_RETRIEVED broadcast after startSmsUserConsent: on success the
 * listener gets the consent intent, on a timeout or any other status onFailure.
 */
class SmsBroadcastReceiver : BroadcastReceiver() {

    /**
     * While this is null, results are dropped.
     */
    var smsBroadcastReceiverListener: SmsBroadcastReceiverListener? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras
        val status = extras?.getParcelable<Status>(SmsRetriever.EXTRA_STATUS)
        if (status?.statusCode == CommonStatusCodes.SUCCESS) {
            // extras cannot be null here, because the status was read from it.
            smsBroadcastReceiverListener?.onSuccess(extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT))
        } else {
            smsBroadcastReceiverListener?.onFailure()
        }
    }

    interface SmsBroadcastReceiverListener {
        fun onSuccess(intent: Intent?)
        fun onFailure()
    }
}

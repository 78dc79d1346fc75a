/*
 * Body for signupSendSms, pairing the mobile number with the venue and cmsPlayerId.
 */
package com.taldeno.venues.rest.request

data class SendSmsUserRequestBody(val mobileNumber: String, val venueId: Int, val cmsPlayerId: String)

/*
 * Body for signupVerifySms: the SMS code entered and the venue id.
 */
package com.taldeno.venues.rest.request

data class VerifySmsSignUpRequestBody(val smsCode: String, val venueId: Int)

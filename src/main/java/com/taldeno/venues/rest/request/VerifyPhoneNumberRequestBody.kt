/*
 * Body for signupVerifyMobileNumber: the mobile number and the venue id.
 */
package com.taldeno.venues.rest.request

data class VerifyPhoneNumberRequestBody(val mobileNumber: String, val venueId: Int)

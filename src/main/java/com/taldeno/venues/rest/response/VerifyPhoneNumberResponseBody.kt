/*
 * Reply of signupVerifyMobileNumber; both flags may be null.
 */
package com.taldeno.venues.rest.response

data class VerifyPhoneNumberResponseBody(val foundNumber: Boolean?, val isUnique: Boolean?)

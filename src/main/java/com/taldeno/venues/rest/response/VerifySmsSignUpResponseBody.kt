/*
 * Reply of signupVerifySms carrying the user's ids; either one may be null.
 */
package com.taldeno.venues.rest.response

data class VerifySmsSignUpResponseBody(val userId: String?, val verificationId: String?)

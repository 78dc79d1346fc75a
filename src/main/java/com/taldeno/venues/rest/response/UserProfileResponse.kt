/*
 * Reply of getUserProfile; the user may be missing, so it is nullable.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.rest.model.User

data class UserProfileResponse(val user: User?)

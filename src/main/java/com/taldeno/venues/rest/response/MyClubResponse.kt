/*
 * Reply of getMyClub, parsed into Attractors storage objects.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.Attractors

data class MyClubResponse(val attractors: List<Attractors>)

/*
 * Nullable banner texts and a duration, named like VenueConfigPref's banner keys.
 */
package com.taldeno.venues.rest.response

data class NetworkConnectionConfig(
    val topBannerMessage: String?,
    val middleBannerHeader: String?,
    val middleBannerMessage: String?,
    val middleBannerDuration: Long?
)

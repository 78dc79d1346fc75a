/*
 * Holds a venue's theme and app settings. Only the three text fields may be null, and the two
 * nested configuration objects are required.
 */
package com.taldeno.venues.rest.response

data class VenueThemeResponse(
    val androidMinBuildCode: Int,
    val appBannerUpdateIntervalSecs: Int,
    val statusPointsText: String?,
    val availablePointsSpendText: String?,
    val loginPageBottomText: String?,
    val venueAppFeatures: VenueAppFeatures,
    val networkConnectionConfig: NetworkConnectionConfig
)

/*
 * Reply of getVenueConfig: the minimum build code, the banner interval, nullable label texts and
 * Banner rows.
 */
package com.taldeno.venues.rest.response

import com.taldeno.venues.storage.Banner

data class VenueConfigResponse(
    val androidMinBuildCode: Int,
    val appBannerUpdateIntervalSecs: Int,
    val statusPointsText: String?,
    val availablePointsSpendText: String?,
    val appBanners: List<Banner>
)

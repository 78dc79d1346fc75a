/*
 * Caches venue-wide settings in SharedPreferences through Kotpref: a minimum build code, banner
 * timing, label texts, feature switches and the connection banner texts. The rotation interval
 * defaults to Config.BANNER_ROLLING_INTERVAL and middleBannerDuration to 3000.
 */
package com.taldeno.venues.preferences

import com.chibatching.kotpref.KotprefModel
import com.taldeno.venues.Config

/**
 * Written by GetVenueConfigJob and GetVenueThemeJob; the defaults hold until the first fetch.
 */
object VenueConfigPref : KotprefModel() {
    var minimumBuildCode by intPref()
    var appBannerUpdateIntervalSecs by intPref(Config.BANNER_ROLLING_INTERVAL)
    var statusPointsText by nullableStringPref("STATUS POINTS")
    var availablePointsSpendText by nullableStringPref("AVAILABLE TO SPEND")
    var loginPageBottomText by stringPref()
    var enableBiometrics by booleanPref()
    var enableMembershipCard by booleanPref(true)
    var topBannerMessage by stringPref("No internet connection")
    var middleBannerHeader by stringPref("Connection problem")
    var middleBannerMessage by stringPref("We couldn't reach the server. Please try again.")
    var middleBannerDuration by longPref(3000)
}

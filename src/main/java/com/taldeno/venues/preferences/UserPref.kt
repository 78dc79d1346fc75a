/*
 * Keeps the user's ids, name, tier and points figures, device size and geo-permission state in
 * SharedPreferences through Kotpref, so they outlive the process. Each property reads or writes
 * its own key when accessed. The nullable name and tier texts start from the explicit defaults
 * given here, and the rest start from Kotpref's defaults until first written.
 */
package com.taldeno.venues.preferences

import com.chibatching.kotpref.KotprefModel

object UserPref : KotprefModel() {
    var userId by stringPref()
    var verificationId by stringPref()
    var playerAccountNum by stringPref()
    var digitalMemberCard by stringPref()
    var cmsplayerId by stringPref()
    var firstName by nullableStringPref("")
    var lastName by nullableStringPref("")
    var tierLevelText by nullableStringPref("")
    var nextTierLevelText by nullableStringPref("")
    var totalPoints by intPref()
    var pointsToQualify by intPref()
    var nextTierPointLevel by intPref()
    var tierLevel by intPref()
    var nextTierLevel by intPref()
    var currentPointBalance by floatPref()
    var currentPointBalanceDollars by floatPref()
    var timeLastUpdated by longPref()
    var deviceWidth by intPref()
    var deviceHeight by intPref()
    var isSignedUp by booleanPref()
    var biometricsUserPinCode by stringPref()
    var geoPermissionLastAskedMillis by longPref()
    var geoPermissionPermaDenied by booleanPref()
}

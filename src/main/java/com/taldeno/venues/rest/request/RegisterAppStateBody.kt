/*
 * Body for registerAppState: the app state and version, device details, and a timestamp in epoch
 * millis.
 */
package com.taldeno.venues.rest.request

data class RegisterAppStateBody(
    val venueId: Int,
    val appState: String,
    val appVersion: String,
    val appName: String,
    val deviceBrand: String,
    val deviceModel: String,
    val deviceOsType: String,
    val os: String,
    val epochTimeMillis: Long
)

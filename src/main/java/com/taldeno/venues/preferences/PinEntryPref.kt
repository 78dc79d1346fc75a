/*
 * Persists a day key string and a logged-in flag through Kotpref.
 */
package com.taldeno.venues.preferences

import com.chibatching.kotpref.KotprefModel

object PinEntryPref : KotprefModel() {
    var dayStringKey by stringPref()
    var hasLoggedInToday by booleanPref()
}

/*
 * Holds app-wide settings plus values derived from the stored user tier level. The tier-based
 * values are worked out on each read from UserPref.tierLevel, so they follow a changed tier
 * without any refresh. The plain vals are fixed when the object is first accessed.
 */
package com.taldeno.venues

import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.utilities.dpToPixels

object Config {

    const val PROD_URL = "https://app-server.example/"
  const val DEV_URL = "https://app-server.example/"




    var SPLASH_SCREEN_LENGTH: Long = 800 // Splash screen length in MillisSecond

    val venueStatusBarDrawableList = listOf(R.drawable.sgmbc_level_bronze,R.drawable.sgmbc_level_silver,R.drawable.sgmbc_level_gold,R.drawable.sgmbc_level_platinum,R.drawable.sgmbc_level_diamond)
    val venueStatusBarDrawable = R.drawable.baseline_brightness_1_white_24


    val venueMinBgAlpha = 0.4
    val venueMaxBgAlpha = 0.8

    /**
     * Converted once, when Config is first accessed, from 6 dp to pixels.
     */
    val venueStatusBarPadding = dpToPixels(6)

    val BANNER_ROLLING_INTERVAL = 15


    var PIN_LENGTH: Int = 600

    /**
     * A getter, so the colour string is looked up again on every read. Tiers 1 to 5 each get their
     * own hex string, and any other value, 0 or negative included, gets the default.
     */
    val venueTierLevelColour: String get() {
        return when(UserPref.tierLevel){
            1 -> "#8DC1D7"
            2 -> "#919395"
            3 -> "#FFD742"
            4 -> "#D1D2D3"
            5 -> "#DA936C"
            else -> "#FFFFFF"
        }
    }

    /**
     * Maps the user tier level to an ordering value,
     * scaled by the number of tier drawables
     */
    fun getVenueTierLevelOrdering() : Int {
        // The branch is picked by the size of the drawable list, and the result counts down from
        // that size to 1, reversed against the tier. The list above has five entries, so the 5
        // branch applies: tier 2 gives 4, and tier 5 or an unknown tier gives 1.
        when(venueStatusBarDrawableList.size){
            6 -> {
                return  when(UserPref.tierLevel){
                    1 -> 6
                    2 -> 5
                    3 -> 4
                    4 -> 3
                    5 -> 2
                    else -> 1
                }
            }
            5 -> {
                return  when(UserPref.tierLevel){
                    1 -> 5
                    2 -> 4
                    3 -> 3
                    4 -> 2
                    else -> 1
                }
            }
            4 -> {
                return  when(UserPref.tierLevel){
                    1 -> 4
                    2 -> 3
                    3 -> 2
                    else -> 1
                }
            }
            3 -> {
                return  when(UserPref.tierLevel){
                    1 -> 3
                    2 -> 2
                    else -> 1
                }
            }
        }
        return  when(UserPref.tierLevel){
            1 -> 5
            2 -> 4
            3 -> 3
            4 -> 2
            else -> 1
        }
    }
}

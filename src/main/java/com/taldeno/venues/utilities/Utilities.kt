/*
 * Converts dp to whole pixels using ViewUtils' system density; for example, 3 dp at density 1.5
 * gives 4.5, which rounds to 5.
 */
package com.taldeno.venues.utilities

import kotlin.math.roundToInt

fun dpToPixels(dp: Int): Int = dp.asDp().roundToInt()

@JvmName("intDpToPixels")
fun Int.dpToPixels(): Int = dpToPixels(this)

/** This many dp, in pixels. */
fun Int.asDp(): Float = ViewUtils.pxFromDp(toFloat())

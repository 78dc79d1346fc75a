package com.taldeno.venues.utilities

import android.content.res.Resources
import kotlin.math.roundToInt

fun dpToPixels(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

@JvmName("intDpToPixels")
fun Int.dpToPixels(): Int = dpToPixels(this)

/** This many dp, in pixels. */
fun Int.asDp(): Float = this * Resources.getSystem().displayMetrics.density

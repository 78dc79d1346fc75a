package com.taldeno.venues.utilities

object NumberUtilities {
    /**
     * Maps value linearly from [inMin, inMax] onto [outMin, outMax]; values outside the input
     * range map outside the output range.
     */
    fun mapRange(inMin: Double, inMax: Double, outMin: Double, outMax: Double, value: Double): Double =
        outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin)
}

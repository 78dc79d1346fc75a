/*
 * Scales dp by the system display density; at density 2.0, 16 dp becomes 32 px.
 */
package com.taldeno.venues.utilities

import android.content.res.Resources

object ViewUtils {
    fun pxFromDp(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}

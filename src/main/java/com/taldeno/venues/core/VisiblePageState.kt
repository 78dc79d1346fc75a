package com.taldeno.venues.core

import android.view.View

/**
 * A page that is at least partly on screen. [viewCenterX] is the page's centre in the RecyclerView;
 * [distanceToSettledPixels] is how far that centre is from the RecyclerView's centre (0 when the page
 * is settled, negative to the left), and [distanceToSettled] the same in page widths.
 */
data class VisiblePageState(
    val index: Int,
    val view: View,
    val viewCenterX: Int,
    val distanceToSettledPixels: Int,
    val distanceToSettled: Float
)

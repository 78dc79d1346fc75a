package com.taldeno.venues.utilities

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

/**
 * A LinearLayoutManager whose smoothScrollToPosition takes about [durationMillis], however many
 * items it crosses (each item counted as one RecyclerView width or height, as for full-size pages).
 */
class DurationLinearLayoutManager(
    context: Context,
    orientation: Int,
    reverse: Boolean,
    private val durationMillis: Float = 400f
) : LinearLayoutManager(context, orientation, reverse) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                val itemSize = if (orientation == HORIZONTAL) width else height
                val pixels = abs(targetPosition - findFirstVisibleItemPosition()) * itemSize
                return if (pixels > 0) durationMillis / pixels else super.calculateSpeedPerPixel(displayMetrics)
            }
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}

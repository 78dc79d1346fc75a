/*
 * ViewPager whose touch paging can be switched off with setPagingEnabled. While paging is
 * disabled, both touch overrides return false, so a drag never turns the page, though
 * setCurrentItem can still change it from code.
 */
package com.taldeno.venues.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class SwipelessViewPager(context: Context, attrs: AttributeSet) :
    ViewPager(context, attrs) {

    /**
     * Starts true, so the pager swipes normally until it is disabled.
     */
    private var canSwipe = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (canSwipe) {
            true -> super.onTouchEvent(event)
            false -> false
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return when (canSwipe) {
            true -> super.onInterceptTouchEvent(event)
            false -> false
        }
    }

    /**
     * Takes effect on the next touch event, because both overrides read the flag each time.
     */
    fun setPagingEnabled(enabled: Boolean) {
        canSwipe = enabled
    }
}

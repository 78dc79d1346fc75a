/*
 * HorizontalScrollView whose scrolling depends on canSwipe. While canSwipe is false, both touch
 * overrides return false, so the view never claims a drag and the content does not scroll by
 * touch.
 */
package com.taldeno.venues.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class LockableHorizontalScrollView(context: Context, attrs: AttributeSet) :
    HorizontalScrollView(context, attrs) {

    private var canSwipe = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (canSwipe) {
            true -> super.onTouchEvent(event)
            false -> false
        }
    }

    /**
     * Returning false here leaves touches to the child views instead of intercepting them for
     * scrolling.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return when (canSwipe) {
            true -> super.onInterceptTouchEvent(event)
            false -> false
        }
    }
}

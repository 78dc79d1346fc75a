/*
 * Chained setters collect a drawable resource, a ConstraintLayout and a fade time, and start()
 * applies them. The layout must be set before start() is called, because start() dereferences it
 * with !!.
 */
package com.taldeno.venues.utilities

import android.graphics.drawable.AnimationDrawable
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Sets an animation-list as a layout's background and runs it, fading from one item to the next.
 */
class FlowingGradientBackground {
    private var backgroundResource = 0
    private var layout: ConstraintLayout? = null
    private var transitionDuration = 0

    fun setBackgroundResource(resId: Int) = apply { backgroundResource = resId }

    fun onConstraintLayout(layout: ConstraintLayout) = apply { this.layout = layout }

    fun setTransitionDuration(millis: Int) = apply { transitionDuration = millis }

    fun start() {
        // The resource must inflate to an AnimationDrawable, or the cast below throws
        // ClassCastException. A fade time of 0, the default, switches frames with no fade.
        layout!!.setBackgroundResource(backgroundResource)
        (layout!!.background as AnimationDrawable).run {
            setEnterFadeDuration(transitionDuration)
            setExitFadeDuration(transitionDuration)
            start()
        }
    }
}

/*
 * RelativeLayout that builds its own children in code: a 500×500 pixel image showing an arrow
 * drawable, then a 10×10 pixel view with a rounded-square background. Neither child has position
 * rules, so both sit at the top-left corner, and the square is drawn over the image because it is
 * added second.
 */
package com.taldeno.venues.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.taldeno.venues.R

class PointsView : RelativeLayout {
    var image : ImageView? = null

    /**
     * The one- and two-argument constructors chain to the three-argument one, and the
     * four-argument constructor calls setup itself, so each construction path runs setup exactly
     * once.
     */
    constructor(context : Context) : this(context, null)
    constructor(context : Context, attrs : AttributeSet?) : this(context, attrs, 0)
    constructor(context : Context, attrs : AttributeSet?, defStyleAttr : Int) : super(context, attrs, defStyleAttr) {
        setup()
    }
    constructor(context : Context, attrs : AttributeSet?, defStyleAttr : Int, defStyleRes : Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setup()
    }

        /**
         * Each call adds two more children, so calling it again after construction stacks
         * duplicates.
         */
        fun setup() {
            image = ImageView(context)
            // These are RelativeLayout.LayoutParams in raw pixels, so the size does not scale with
            // screen density.
            image!!.layoutParams = LayoutParams(500, 500)
            image!!.setImageDrawable(context.getDrawable(R.drawable.abc_ic_arrow_drop_right_black_24dp))
            addView(image)
            var rectangle = View(context)
            rectangle.setBackground(context.getDrawable(R.drawable.rounded_square_b))
            rectangle.layoutParams = LayoutParams(10, 10)
            addView(rectangle)
        }
}

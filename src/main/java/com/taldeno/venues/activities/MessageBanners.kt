package com.taldeno.venues.activities

import android.view.View
import com.taldeno.venues.R

/**
 * Fades the middle connection banner in over [MainActivity.appearDuration].
 */
fun showMessageBanner(activity: MainActivity) {
    activity.inAnimation = true
    activity.findViewById<View>(R.id.connectionMiddleContainer)?.apply {
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(activity.appearDuration)
    }
}

/**
 * Fades the middle connection banner out, then hides it and ends the banner's turn.
 */
fun hideMessageBanner(activity: MainActivity) {
    val banner = activity.findViewById<View>(R.id.connectionMiddleContainer) ?: return
    banner.animate().alpha(0f).setDuration(activity.appearDuration).withEndAction {
        banner.visibility = View.GONE
        activity.inAnimation = false
    }
}

fun showGeoDialogue(activity: MainActivity) {
    if (!activity.isFinishing) activity.promptGeoPermissionDialog()
}

package com.taldeno.venues.extensions

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.vladan.networkchecker.NetworkLiveData

val ViewGroup.children: List<View>
    get() = (0 until childCount).map { getChildAt(it) }

fun ViewGroup.contains(view: View): Boolean = indexOfChild(view) >= 0

fun getStatusBarHeight(context: Context): Int {
    val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

@Suppress("DEPRECATION")
fun Context.isServiceRunning(serviceClass: Class<*>): Boolean =
    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        .getRunningServices(Int.MAX_VALUE)
        .any { it.service.className == serviceClass.name }

/**
 * Shows the top connection banner while offline and hides it when back online, for as long as
 * the activity lives. The middle banner is shown on failed requests (showMessageBanner).
 */
fun AppCompatActivity.setupConnectionListener(liveData: NetworkLiveData, top: View, @Suppress("UNUSED_PARAMETER") middle: View) {
    liveData.observe(this) { connected ->
        top.visibility = if (connected == false) View.VISIBLE else View.GONE
    }
}

fun String.toColorOrDefault(default: Int): Int =
    try {
        Color.parseColor(this)
    } catch (e: IllegalArgumentException) {
        default
    }

package com.taldeno.venues.ui

import android.content.Context
import android.util.AttributeSet

import com.github.curioustechizen.ago.RelativeTimeTextView

/** A RelativeTimeTextView reading e.g. "Updated 5 minutes ago", unless the layout sets its own prefix. */
class PrefixRelativeTimeView(context: Context, attrs: AttributeSet?) : RelativeTimeTextView(context, attrs) {
    init {
        if (prefix.isNullOrEmpty()) prefix = "Updated "
    }
}

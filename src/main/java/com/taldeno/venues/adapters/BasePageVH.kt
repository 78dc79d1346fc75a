package com.taldeno.venues.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** A home page; the plain one is the "me" page, which the header covers. */
open class BasePageVH(view: View) : RecyclerView.ViewHolder(view) {
    /** Called when the page becomes the selected one. */
    open fun onSelected() {}

    /** Called when the home view goes: the page lets go of what it follows. */
    open fun release() {}
}

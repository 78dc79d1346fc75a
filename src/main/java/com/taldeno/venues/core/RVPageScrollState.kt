package com.taldeno.venues.core

/** The scroll state of a paging RecyclerView, as RecyclerView.SCROLL_STATE_* reports it. */
enum class RVPageScrollState { Idle, Dragging, Settling }

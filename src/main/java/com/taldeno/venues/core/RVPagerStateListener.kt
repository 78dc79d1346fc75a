package com.taldeno.venues.core

interface RVPagerStateListener {
    /** Called on every scroll with the pages now on screen. */
    fun onPageScroll(pagesState: List<VisiblePageState>)

    /** Called when the pager comes to rest on another page than before, and for the first page it rests on. */
    fun onPageSelected(index: Int)

    fun onScrollStateChanged(state: RVPageScrollState)
}

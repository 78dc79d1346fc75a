package com.taldeno.venues.core

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Makes a horizontal RecyclerView (with a LinearLayoutManager) page like a ViewPager and reports its
 * paging to an [RVPagerStateListener].
 * [maxPages]: at most this many visible pages are reported per scroll, 0 for all of them.
 * [flingPages]: 1 snaps one page per fling (PagerSnapHelper); any other value lets a fling run over
 * several pages before it snaps (LinearSnapHelper).
 * [snapHelper]: a snap helper to use instead.
 */
class RVPagerSnapHelperListenable(
    private val maxPages: Int = 0,
    private val flingPages: Int = 1,
    private val snapHelper: SnapHelper? = null
) {
    fun attachToRecyclerView(recyclerView: RecyclerView, listener: RVPagerStateListener) {
        val helper = snapHelper ?: if (flingPages == 1) PagerSnapHelper() else LinearSnapHelper()
        helper.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var selected = RecyclerView.NO_POSITION

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val states = (layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition())
                    .mapNotNull { index ->
                        layoutManager.findViewByPosition(index)?.let { view ->
                            val viewCenterX = (view.left + view.right) / 2
                            val distance = viewCenterX - recyclerView.width / 2
                            VisiblePageState(index, view, viewCenterX, distance, distance.toFloat() / view.width.coerceAtLeast(1))
                        }
                    }
                listener.onPageScroll(if (maxPages > 0) states.take(maxPages) else states)
                // a layout (the first one included) can settle the pager on a page without any scroll state change
                if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) reportSelected(recyclerView)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                listener.onScrollStateChanged(
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> RVPageScrollState.Dragging
                        RecyclerView.SCROLL_STATE_SETTLING -> RVPageScrollState.Settling
                        else -> RVPageScrollState.Idle
                    }
                )
                if (newState == RecyclerView.SCROLL_STATE_IDLE) reportSelected(recyclerView)
            }

            private fun reportSelected(recyclerView: RecyclerView) {
                val view = recyclerView.layoutManager?.let { helper.findSnapView(it) } ?: return
                val index = recyclerView.getChildAdapterPosition(view)
                if (index != RecyclerView.NO_POSITION && index != selected) {
                    selected = index
                    listener.onPageSelected(index)
                }
            }
        })
    }
}

package com.taldeno.venues.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taldeno.venues.R
import com.taldeno.venues.activities.BaseActivity

/**
 * The home pages, each as wide as the pager, in the bottom-nav order: 0 offers, 1 club events,
 * 2 me, 3 games, 4 promotions. Each position is its own view type, so every page keeps its holder.
 */
class RecyclerViewPagerAdapter(private val pages: List<PageModel>, private val activity: BaseActivity) :
    RecyclerView.Adapter<BasePageVH>() {

    private val holders = mutableListOf<BasePageVH>()

    /** Every page made so far lets go of what it follows. */
    fun release() = holders.forEach { it.release() }

    override fun getItemCount() = pages.size

    override fun getItemViewType(position: Int) = position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasePageVH {
        if (viewType == 2) {
            return BasePageVH(View(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            })
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.page_list, parent, false)
        return when (viewType) {
            0 -> OffersPageVH(view, activity)
            1 -> ClubEventsPageVH(view, activity)
            3 -> GamesPageVH(view, activity)
            else -> PromotionsPageVH(view, activity)
        }.also { holders += it }
    }

    override fun onBindViewHolder(holder: BasePageVH, position: Int) {}
}

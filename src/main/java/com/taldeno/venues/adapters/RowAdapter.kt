package com.taldeno.venues.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taldeno.venues.R

import kotlinx.android.synthetic.main.item_row_page.view.*

/**
 * Rows of an image, a title and a text (offers, club attractors, promotions). [row] gives an item's
 * (image URL, title, text); a row without text shows the title alone. [onClick] runs for a tapped row.
 */
class RowAdapter<T>(
    private val row: (T) -> Triple<String?, String?, String?>,
    private val onClick: ((T) -> Unit)? = null
) : RecyclerView.Adapter<RowAdapter.RowVH>() {

    class RowVH(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<T> = emptyList()

    fun update(results: List<T>) {
        items = results.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowVH(LayoutInflater.from(parent.context).inflate(R.layout.item_row_page, parent, false))

    override fun onBindViewHolder(holder: RowVH, position: Int) {
        val item = items[position]
        val (imageUrl, title, text) = row(item)
        with(holder.itemView) {
            sdvRowImage.setImageURI(imageUrl)
            tvRowTitle.text = title
            tvRowText.text = text
            tvRowText.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            onClick?.let { click -> setOnClickListener { click(item) } }
        }
    }
}

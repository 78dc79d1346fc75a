/*
 * Shows stored flash messages as rows of title, text and how long ago each was created. update
 * copies the results into a private list and redraws every row, and each holder fills its row's
 * three views from one message.
 */
package com.taldeno.venues.adapters

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taldeno.venues.R
import com.taldeno.venues.storage.FlashMessage

import io.realm.RealmResults

class FlashMessageHistoryAdapter : RecyclerView.Adapter<FlashMessageHistoryAdapter.MessageViewHolder>() {

    private val messages = mutableListOf<FlashMessage>()

    /**
     * Rows keep the order of the results, so row N is results[N].
     */
    fun update(results: RealmResults<FlashMessage>) {
        messages.clear()
        // A copy of the results at this moment; later changes appear only after another update
        // call.
        messages.addAll(results)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_flash_message, parent, false))

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) = holder.bindView(messages[position])

    override fun getItemCount() = messages.size

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindView(message: FlashMessage) {
            itemView.findViewById<TextView>(R.id.tvTitle).text = message.title
            itemView.findViewById<TextView>(R.id.tvMessage).text = message.message
            // timeCreatedAt is read as milliseconds since the epoch and shown relative to now, for
            // example "1 hour ago"; a null time shows an empty text.
            itemView.findViewById<TextView>(R.id.tvTime).text =
                message.timeCreatedAt?.let { DateUtils.getRelativeTimeSpanString(it) } ?: ""
        }
    }
}

/*
 * Lists about links as rows of their display text. Tapping a row opens AttractorWebViewActivity
 * with that link's mobileAboutItemId. update copies the query results into a private list and
 * redraws every row.
 */
package com.taldeno.venues.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taldeno.venues.R
import com.taldeno.venues.activities.AttractorWebViewActivity
import com.taldeno.venues.storage.AboutLink

import io.realm.RealmResults

import java.lang.ref.WeakReference

/**
 * The activity is held weakly, so the adapter does not keep it alive; once it is gone, taps do
 * nothing.
 */
class AboutLinksAdapter(private val activity: WeakReference<Activity>) :
    RecyclerView.Adapter<AboutLinksAdapter.LinkViewHolder>() {

    private val links = mutableListOf<AboutLink>()

    fun update(results: RealmResults<AboutLink>) {
        links.clear()
        // This copies the results at this moment, so later changes to them appear only after the
        // next update call.
        links.addAll(results)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        LinkViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_about_link, parent, false))

    override fun onBindViewHolder(holder: LinkViewHolder, position: Int) = holder.bindView(links[position])

    override fun getItemCount() = links.size

    inner class LinkViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindView(link: AboutLink) {
            itemView.findViewById<TextView>(R.id.tvDisplayText).text = link.displayText
            itemView.setOnClickListener {
                activity.get()?.let {
                    val intent = Intent(it, AttractorWebViewActivity::class.java)
                    intent.putExtra("mobileAboutItemId", link.mobileAboutItemId)
                    it.startActivity(intent)
                }
            }
        }
    }
}

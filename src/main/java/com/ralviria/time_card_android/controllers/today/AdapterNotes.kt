/*
 * Lists Notes records as cards showing the created date, the author name, the comment text and a
 * task-and-project line. Whether the project line is shown depends on childId, which is set once
 * when each holder is created. A click on a card passes the Notes object at the holder's current
 * position to the shared listener through getObject.
 */
package com.ralviria.time_card_android.controllers.today

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Notes

class AdapterNotes(private val context: Context,
                   private val list: List<Notes>,
                   private val childId: String,
                   private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterNotes.ItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_notes_item, parent, false), listener
        )
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.setViews(list[position])
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ItemViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) :
        BaseViewHolder<Any>(itemView, listener) {
        init {
            // childId never changes after construction, so setting visibility once per holder
            // holds for every row that holder later binds.
            itemView.findViewById<TextView>(R.id.tvProjectName).visibility =
                if (childId.isEmpty()) View.VISIBLE else View.GONE
            itemView.setOnClickListener(this)
        }

        override fun getObject(): Any {
            // Uses the live adapter position, so a recycled holder reports the note it currently
            // shows.
            return list[adapterPosition]
        }

        override fun setViews(`object`: Any) {
            val notes = `object` as Notes
            itemView.findViewById<TextView>(R.id.tvDate).text = notes.createdDate
            itemView.findViewById<TextView>(R.id.tvName).text = notes.createdByName
            itemView.findViewById<TextView>(R.id.tvNote).text = notes.comments
            // Joins task and project name with a dash, for example Design - Website.
            itemView.findViewById<TextView>(R.id.tvProjectName).text =
                String.format("%s - %s", notes.task, notes.projectName)
        }
    }
}

/*
 * Renders a list of yyyy-MM-dd date strings as day cells, each showing an upper-cased short
 * weekday name and the day of the month. The selected day is stored as a short weekday name,
 * converted from a full weekday name both in init and in updateSelectedDay. Each bound row
 * compares its own short weekday against it to choose the highlighted or the plain background.
 * Clicks on the cell or on either label go to the shared listener, which gets the row's date
 * string from getObject.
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
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener

import io.realm.RealmObject

import java.util.Locale

class AdapterDay(private val context: Context,
                 private val list: List<String>,
                 selectedDay: String,
                 private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterDay.ItemViewHolder>() {
    /**
     * Starts as the constructor argument but init replaces it at once, so it is then a short
     * weekday such as Mon built from Monday.
     */
    var selectedDay: String = selectedDay
    private var syncDBTransaction: SyncDBTransaction<RealmObject>? = SyncDBTransaction(context)

    init {
        this.selectedDay = DateHelper.convertDateToAnotherFormat(this.selectedDay, "EEEE", "EEE")
        syncDBTransaction = SyncDBTransaction(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_day_item, parent, false), listener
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
            itemView.setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvDay).setOnClickListener(this)
            itemView.findViewById<TextView>(R.id.tvDayNum).setOnClickListener(this)
        }

        override fun getObject(): Any {
            // Reads the holder's current position, so the listener gets the date string of the row
            // actually clicked.
            return list[adapterPosition]
        }

        override fun setViews(`object`: Any) {
            val dateString = `object` as String
            val date =
                DateHelper.convertDateToAnotherFormat(dateString, "yyyy-MM-dd", "EEE")
            // Matches on weekday only: a row whose date falls on a Monday gives Mon and is
            // highlighted when selectedDay was built from Monday.
            if (selectedDay == date) {
                @Suppress("DEPRECATION")
                itemView.background = context.getDrawable(R.drawable.bg_gradient_yellow_15)
            } else {
                @Suppress("DEPRECATION")
                itemView.background = context.getDrawable(R.drawable.bg_gradient_gray)
            }

            // Shows the weekday upper-cased, such as MON.
            itemView.findViewById<TextView>(R.id.tvDay).text = date.uppercase(Locale.getDefault())
            itemView.findViewById<TextView>(R.id.tvDayNum).text =
                DateHelper.convertDateToAnotherFormat(dateString, "yyyy-MM-dd", "dd")
        }
    }

    /**
     * Stores the short form just as init does; rows keep their old background until the adapter
     * rebinds them.
     */
    fun updateSelectedDay(selectedDay: String) {
        this.selectedDay = DateHelper.convertDateToAnotherFormat(selectedDay, "EEEE", "EEE")
    }
}

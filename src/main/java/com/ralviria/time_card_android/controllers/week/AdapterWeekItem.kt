/*
 * Shows a list of DayContainer entries as RecyclerView rows built from layout_timesheet_day_item.
 * Each row shows the day name, the formatted hours, the date and a status dot. The dot is green
 * only when the row's day matches DateHelper.currentDay and its date matches
 * DateHelper.currentDate; otherwise it is blue. A tap anywhere on the row goes to BaseViewHolder's
 * click handling with the listener, and getObject returns the container at the row's current
 * position.
 */
package com.ralviria.time_card_android.controllers.week

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.helpers.StringHelper
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.DayContainer
import io.realm.RealmObject

class AdapterWeekItem(
    private val context: Context,
    private val dayList: List<DayContainer>,
    private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterWeekItem.ItemViewHolder>() {
    private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)

    init {
        syncDBTransaction = SyncDBTransaction(context)  // data transaction purpose
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(
                R.layout.layout_timesheet_day_item,
                parent,
                false
            ),
            listener
        )
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.setViews(dayList[position])
    }

    override fun getItemCount(): Int {
        return dayList.size
    }

    inner class ItemViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) :
        BaseViewHolder<Any>(itemView, listener) {

        /**
         * This is captured once per holder, while DateHelper.currentDate is read on every bind.
         * The two values can therefore come from different moments.
         */
        val currentDay: String

        init {
            currentDay = DateHelper.currentDay
            itemView.setOnClickListener(this)
        }

        override fun getObject() = dayList[adapterPosition]

        override fun setViews(`object`: Any) {
            val day: DayContainer = `object` as DayContainer
            // For example, if today's day name matches the row's day but the row's date belongs to
            // another week, the dot is blue. If both the day and the date match, it is green.
            if (currentDay == day.day) {
                if (day.date != DateHelper.currentDate) {
                    itemView.findViewById<ImageView>(R.id.ivStatusIndicator)
                        .setImageResource(R.drawable.bg_circle_blue_stroke_white)
                } else {
                    itemView.findViewById<ImageView>(R.id.ivStatusIndicator)
                        .setImageResource(R.drawable.bg_circle_green_stroke_white)
                }
            } else {
                // Every path sets the image explicitly, so a recycled holder never keeps the
                // previous row's dot.
                itemView.findViewById<ImageView>(R.id.ivStatusIndicator)
                    .setImageResource(R.drawable.bg_circle_blue_stroke_white);
            }
            itemView.findViewById<TextView>(R.id.tvDay).text = day.day
            // Null hours are shown as the formatted value of 0.0, so the text is never left stale
            // or blank.
            itemView.findViewById<TextView>(R.id.tvHour).text =
                StringHelper.formatDoubleToDisplay(day.hour ?: 0.0)
            itemView.findViewById<TextView>(R.id.tvDate).text = day.date
        }
    }
}

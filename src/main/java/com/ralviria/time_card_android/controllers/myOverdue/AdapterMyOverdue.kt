/*
 * Lists overdue timesheets in a RecyclerView, binding each row's date range, creator name and hour
 * total from the shared list passed in. A flag switches rows between normal mode, where a tap goes
 * to the listener through BaseViewHolder, and multiple-selection mode, where a tap toggles the
 * timesheet's isSelected and redraws only that row. The adapter reads the caller's list directly,
 * so the caller must notify it after changing that list.
 */
package com.ralviria.time_card_android.controllers.myOverdue

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.helpers.StringHelper
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Timesheet

import io.realm.RealmObject

import kotlinx.android.synthetic.main.layout_overdue_item.view.*

class AdapterMyOverdue(
    private val context: Context,
    private val timesheetList: MutableList<Timesheet>,
    private val listener: RecyclerViewClickListener<Any>): RecyclerView.Adapter<AdapterMyOverdue.ItemViewHolder>() {

    private var syncDBTransaction = SyncDBTransaction<RealmObject>(context)
    // Decides both the status icon drawn in setViews and whether a tap selects a row or reaches
    // the listener.
    private var isMultipleSelection = false

    init {
        syncDBTransaction = SyncDBTransaction(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_overdue_item, parent, false), listener)
    }

    override fun getItemCount(): Int {
        return timesheetList.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.setViews(timesheetList[position])
    }

    fun updateSelectionState(isEnabled: Boolean) {
        // Nothing is redrawn here, so the new mode shows only on rows bound afterwards.
        isMultipleSelection = isEnabled
    }

    inner class ItemViewHolder(view: View, listener: RecyclerViewClickListener<Any>): BaseViewHolder<Any>(view, listener) {

        //MARK: INIT
        init {
            view.setOnClickListener(this)
            // The status icon and the whole row share one click handler.
            view.findViewById<ImageView>(R.id.ivStatus).setOnClickListener(this)
        }

        //MARK: CORE METHODS

        override fun getObject(): Any {
            // adapterPosition is used so the object matches the row's current position at the
            // moment of the click.
            return timesheetList[adapterPosition]
        }

        override fun setViews(obj: Any) {
            val timesheet = obj as Timesheet
            // Same month: show the month once; otherwise show both full dates
            if(DateHelper.convertDateToAnotherFormat(timesheet.start, "yyyy-MM-dd", "MM") == DateHelper.convertDateToAnotherFormat(timesheet.end, "yyyy-MM-dd", "MM"))
                itemView.tvDate.text = String.format("%s - %s", DateHelper.convertDateToAnotherFormat(timesheet.start, "yyyy-MM-dd", "MMMM dd"), DateHelper.convertDateToAnotherFormat(timesheet.end, "yyyy-MM-dd", "dd, yyyy"))
            else
                itemView.tvDate.text = String.format("%s - \n%s", DateHelper.convertDateToAnotherFormat(timesheet.start, "yyyy-MM-dd", "MMMM dd, yyyy"), DateHelper.convertDateToAnotherFormat(timesheet.end, "yyyy-MM-dd", "MMMM dd, yyyy"))

            itemView.tvName.text = timesheet.createdByName
            // A null total is displayed as zero.
            itemView.tvHourCount.text = StringHelper.formatDoubleToDisplay(timesheet.total ?: 0.0)

            if (isMultipleSelection) {
                itemView.ivStatus.setBackgroundResource(R.drawable.bg_circle_white_stroke_gray)
                // A blue check marks a selected timesheet, and a white circle marks one that is
                // not selected.
                itemView.ivStatus.setImageResource(if(timesheet.isSelected) R.drawable.ic_check_blue else R.drawable.ic_check_circle_white)
            } else {
                itemView.ivStatus.setBackgroundResource(R.drawable.bg_circle_red_stroke_white)
                // Outside selection mode any leftover check image is cleared, because holders are
                // recycled.
                itemView.ivStatus.setImageDrawable(null)
            }
        }

        //MARK: HANDLERS

        override fun onClick(view: View) {
            if(isMultipleSelection)
                updateSelectedItemSelection()
            else
                super.onClick(view)
        }

        private fun updateSelectedItemSelection() {
            val timesheet = getObject() as Timesheet
            timesheet.isSelected = !(getObject() as Timesheet).isSelected

            // Rebinds only this row, so setViews redraws its check icon from the flipped flag.
            notifyItemChanged(adapterPosition)
        }
    }
}

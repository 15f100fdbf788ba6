/*
 * Binds timesheet rows in an approval list, showing the date range, the creator's name, the total
 * hours and a status icon. The adapter holds the timesheet list and a selection-mode flag, and
 * each holder reads both at bind and click time. In normal mode the icon and the hour colour
 * reflect the timesheet status, and clicks go to the listener through BaseViewHolder. In selection
 * mode clicks toggle each timesheet's isSelected flag and rebind that row to show a check mark.
 * Callers switch modes with updateSelectionState and must then rebind the visible rows themselves.
 */
package com.ralviria.time_card_android.controllers.approval

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.helpers.StringHelper
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Timesheet

import io.realm.RealmObject

/**
 * The list is read directly at bind and click time, so any change to it must be followed by a
 * notify call to keep rows and positions in step.
 */
class AdapterApprovalItem(
    private val context: Context,
    private val timesheetList: MutableList<Timesheet>,
    private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterApprovalItem.ItemViewHolder?>() {
    private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)
    /**
     * When true, rows show check marks and clicks toggle selection instead of reaching the
     * listener.
     */
    private var isMultipleSelection = false

    init {
        syncDBTransaction = SyncDBTransaction(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_approval_item,
                parent, false
            ), listener
        )
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.setViews(timesheetList[position])
    }

    override fun getItemCount(): Int {
        return timesheetList.size
    }

    /**
     * Only stores the flag. Rows already on screen keep their current look until they are rebound,
     * so callers need a notify call after switching.
     */
    fun updateSelectionState(selectionState: Boolean) {
        isMultipleSelection = selectionState
    }

    /**
     * The row and the status icon both register this holder as their click handler, so taps on
     * either one go through onClick.
     */
    inner class ItemViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) :
        BaseViewHolder<Any>(itemView, listener) {
        init {
            itemView.setOnClickListener(this)
            itemView.findViewById<ImageView>(R.id.ivStatus).setOnClickListener(this)
        }

        /**
         * Looks the timesheet up by adapterPosition, so it returns whatever timesheet sits at this
         * holder's current position, not an object captured at bind.
         */
        override fun getObject(): Any = timesheetList[adapterPosition]

        override fun setViews(`object`: Any) {
            val timesheet = `object` as Timesheet
            // Compares only the month part of the yyyy-MM-dd start and end. The same month gives
            // one line, e.g. 2024-03-04 to 2024-03-10 becomes "March 04 - 10, 2024". Otherwise
            // both full dates are shown, split across two lines.
            if (DateHelper.convertDateToAnotherFormat(
                    timesheet.start,
                    "yyyy-MM-dd", "MM"
                )
                == DateHelper.convertDateToAnotherFormat(
                    timesheet.end,
                    "yyyy-MM-dd",
                    "MM"
                )
            ) {
                itemView.findViewById<TextView>(R.id.tvDate).text = java.lang.String.format(
                    "%s - %s",
                    DateHelper.convertDateToAnotherFormat(
                        timesheet.start,
                        "yyyy-MM-dd", "MMMM dd"
                    ),
                    DateHelper.convertDateToAnotherFormat(
                        timesheet.end,
                        "yyyy-MM-dd",
                        "dd, yyyy"
                    )
                )
            } else {
                itemView.findViewById<TextView>(R.id.tvDate).text = java.lang.String.format(
                    "%s - \n%s",
                    DateHelper.convertDateToAnotherFormat(
                        timesheet.start,
                        "yyyy-MM-dd", "MMMM dd, yyyy"
                    ),
                    DateHelper.convertDateToAnotherFormat(
                        timesheet.end,
                        "yyyy-MM-dd", "MMMM dd, yyyy"
                    )
                )
            }
            itemView.findViewById<TextView>(R.id.tvName).text = timesheet.createdByName
            // A null total is shown as zero.
            itemView.findViewById<TextView>(R.id.tvHourCount).text =
                StringHelper.formatDoubleToDisplay(timesheet.total ?: 0.0)
            // Selection mode uses an outlined circle with a blue check when the timesheet is
            // selected and a white check otherwise.
            if (isMultipleSelection) {
                itemView.findViewById<ImageView>(R.id.ivStatus)
                    .setBackgroundResource(R.drawable.bg_circle_white_stroke_gray)
                itemView.findViewById<ImageView>(R.id.ivStatus).setImageResource(
                    if (timesheet.isSelected) R.drawable.ic_check_blue else R.drawable.ic_check_circle_white
                )
            } else {
                // Clears the background selection mode left on a reused holder.
                itemView.findViewById<ImageView>(R.id.ivStatus).background = null
                // The status is compared with string resources. Submitted shows yellow and
                // approved shows green. Any other value, including null, shows gray for both the
                // hour text and the icon.
                if (timesheet.status
                    == context.getString(R.string.status_submitted)
                ) {
                    itemView.findViewById<TextView>(R.id.tvHourCount).setTextColor(
                        ContextCompat.getColor(context, R.color.yellow_end)
                    )
                    itemView.findViewById<ImageView>(R.id.ivStatus)
                        .setImageResource(R.drawable.bg_circle_yellow_stroke_white)
                } else if (timesheet.status
                    == context.getString(R.string.status_approved)
                ) {
                    itemView.findViewById<TextView>(R.id.tvHourCount)
                        .setTextColor(ContextCompat.getColor(context, R.color.green_end))
                    itemView.findViewById<ImageView>(R.id.ivStatus)
                        .setImageResource(R.drawable.bg_circle_green_stroke_white)
                } else {
                    itemView.findViewById<TextView>(R.id.tvHourCount)
                        .setTextColor(ContextCompat.getColor(context, R.color.gray_end))
                    itemView.findViewById<ImageView>(R.id.ivStatus)
                        .setImageResource(R.drawable.bg_circle_gray_stroke_white)
                }
            }
        }

        /**
         * Row and icon taps are handled the same way. In selection mode they never reach the
         * listener.
         */
        override fun onClick(view: View) {
            if (isMultipleSelection) {
                updateSelectedItemSelection()
            } else {
                super.onClick(view)
            }
        }

        /**
         * Flips the flag on the model object itself, so the choice survives rebinding.
         * notifyItemChanged then rebinds this row so that setViews redraws the check.
         */
        private fun updateSelectedItemSelection() {
            (getObject() as Timesheet).isSelected = !(getObject() as Timesheet).isSelected
            notifyItemChanged(adapterPosition)
        }
    }
}

/*
 * Shows one day of a timesheet as a RecyclerView list where every entry but the last is a task row
 * and the last entry is a totals row. Row type comes from the position. onBindViewHolder then
 * casts the holder and calls its setViews. setViews picks the hour field that matches the shared
 * selectedDay string. Typing in a task's hours field is parsed and sent to taskListener with that
 * row's task. Taps on the add-comment area go to listener. Changing selectedDay through
 * updateSelectedDay affects a row only when it is bound again.
 */
package com.ralviria.time_card_android.controllers.today

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.helpers.StringHelper
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.interfaces.TaskHourListener
import com.ralviria.time_card_android.models.Task

import io.realm.RealmObject

/**
 * The list must end with the entry that carries the total* fields. parentPage decides whether task
 * rows allow hour edits, and each task row registers its own hour-change callback with
 * taskListener.
 */
class AdapterTask(
    private val context: Context,
    private val list: List<Task>,
    var selectedDay: String,
    val parentPage: Int,
    private val listener: RecyclerViewClickListener<Any>,
    val taskListener: TaskHourListener<Any>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction<RealmObject>(context)

    init {
        syncDBTransaction = SyncDBTransaction<RealmObject>(context)
    }

    /**
     * Both holder kinds share the same click listener, so row clicks and option codes go to one
     * receiver.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than ITEM_TYPE_ITEMS gets the totals layout.
        if (viewType == CommonConstants.ITEM_TYPE_ITEMS) {
            return ItemViewHolder(inflater.inflate(R.layout.layout_task_item, parent, false), listener)
        }
        return TotalViewHolder(inflater.inflate(R.layout.layout_total_item, parent, false), listener)
    }


    /**
     * Position indexes the list directly, so the last list entry feeds the totals holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            CommonConstants.ITEM_TYPE_ITEMS -> {
                (holder as AdapterTask.ItemViewHolder).setViews(list.get(position))
            }
            CommonConstants.ITEM_TYPE_HEADER -> {
                (holder as TotalViewHolder).setViews(list.get(position))
            }
        }
    }

    /**
     * The count includes the totals row, so an empty list shows no rows at all.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    // The last row shows the day's totals, every other row a task
    override fun getItemViewType(position: Int): Int {
        // With a list of 4, positions 0 to 2 are task rows and position 3 is the totals row. A
        // list of one entry shows only a totals row.
        return if (position == list.size - 1) {
            CommonConstants.ITEM_TYPE_HEADER
        } else {
            CommonConstants.ITEM_TYPE_ITEMS
        }
    }

    inner class ItemViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>)
        : BaseViewHolder<Any>(itemView, listener), View.OnClickListener {

        /**
         * This reads the holder's position when it is called, not when it was bound. Callbacks
         * therefore get the task currently at that row.
         */
        override fun getObject(): Any {
            return list[adapterPosition]
        }

        override fun setViews(item: Any) {
            val task = item as Task
            itemView.findViewById<TextView>(R.id.tvProjectName).text = task.task
            itemView.findViewById<TextView>(R.id.tvProjectParent).text = task.projectName
            val numberOfComments = task.numberOfComments
            // A missing count and a zero count both hide the badge. A count of 3 shows "3".
            if (numberOfComments == null) {
                itemView.findViewById<TextView>(R.id.tvCommentCount).visibility = View.GONE
            } else if (numberOfComments == 0) {
                itemView.findViewById<TextView>(R.id.tvCommentCount).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tvCommentCount).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tvCommentCount).text =
                    numberOfComments.toString()
            }
            // Lowercasing the day lets "Monday" and "monday" both match. Any other name, or a null
            // day field, gives 0.0.
            val estimate = when (selectedDay.toLowerCase()) {
                "saturday" -> {
                    task.saturday ?: 0.0
                }
                "sunday" -> {
                    task.sunday ?: 0.0
                }
                "monday" -> {
                    task.monday ?: 0.0
                }
                "tuesday" -> {
                    task.tuesday ?: 0.0
                }
                "wednesday" -> {
                    task.wednesday ?: 0.0
                }
                "thursday" -> {
                    task.thursday ?: 0.0
                }
                "friday" -> {
                    task.friday ?: 0.0
                }
                else -> {
                    0.0
                }
            }
            // A zero estimate leaves the field blank instead of showing a formatted zero.
            itemView.findViewById<EditText>(R.id.etHours)
                .setText(if (estimate == 0.0) "" else StringHelper.formatDoubleToDisplay(estimate))
        }

        override fun onClick(v: View) {
            // Only a tap on the add-comment area is forwarded. A tap on the row itself matches no
            // id and does nothing.
            if (v.id == itemView.findViewById<LinearLayout>(R.id.llAddComment).id) {
                // The add-comment tap is passed on as code OPTION_TYPE_NOTES together with this row's task.
                this@AdapterTask.listener.onRecyclerItemClick(CommonConstants.OPTION_TYPE_NOTES, getObject())
            }
        }

        init {
            // Hours can only be edited on these parent pages
            itemView.findViewById<EditText>(R.id.etHours).isEnabled = (
                    parentPage == CommonConstants.ACTIVITY_DASHBOARD
                            || parentPage == CommonConstants.ACTIVITY_TIMESHEET
                            || parentPage == CommonConstants.ACTIVITY_WEEK
                            || parentPage == CommonConstants.ACTIVITY_MY_OVERDUE
                    )
            itemView.findViewById<LinearLayout>(R.id.llAddComment).setOnClickListener(this)
            itemView.setOnClickListener(this)
            // This watcher also fires when setViews calls setText. The checks below keep that
            // bound value from being reported back as an edit.
            itemView.findViewById<EditText>(R.id.etHours).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(search: CharSequence, start: Int, before: Int, count: Int) {
                    // This repeats the day lookup from setViews so the typed text is compared with
                    // the same stored value that the field was filled from.
                    val estimate = when (selectedDay.toLowerCase()) {
                        "saturday" -> {
                            (getObject() as Task).saturday ?: 0.0
                        }
                        "sunday" -> {
                            (getObject() as Task).sunday ?: 0.0
                        }
                        "monday" -> {
                            (getObject() as Task).monday ?: 0.0
                        }
                        "tuesday" -> {
                            (getObject() as Task).tuesday ?: 0.0
                        }
                        "wednesday" -> {
                            (getObject() as Task).wednesday ?: 0.0
                        }
                        "thursday" -> {
                            (getObject() as Task).thursday ?: 0.0
                        }
                        "friday" -> {
                            (getObject() as Task).friday ?: 0.0
                        }
                        else -> {
                            0.0
                        }
                    }
                    // Only report changes that differ from the stored value
                    if (StringHelper.formatDoubleToDisplay(estimate) != search.toString()) {
                        // With a stored 0.0 and an empty field, nothing is reported. This matches
                        // the blank text setViews writes for zero.
                        if (estimate == 0.0 && search.toString() == "") {
                            return
                        }
                        // Text that does not parse as a number, including a cleared field, is
                        // reported as 0.0. Typing "7.5" reports 7.5.
                        taskListener.onTaskHourupdated(search.toString().toDoubleOrNull() ?: 0.0, getObject())
                    }
                }

                override fun afterTextChanged(s: Editable) {}
            })
        }

    }

    /**
     * Only the field changes here. Rows already on screen keep the old day's hours until they are
     * bound again.
     */
    fun updateSelectedDay(selectedDay: String) {
        this.selectedDay = selectedDay
    }

    //Total Layout ViewHolder
    inner class TotalViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>)
        : BaseViewHolder<Any>(itemView, listener) {

        override fun getObject(): Any {
            return list[adapterPosition]
        }

        /**
         * Reads the day's total from the last list entry, not from the task rows.
         */
        override fun setViews(item: Any) {
            val task = item as Task
            // Every day reads the total* fields of the totals entry.
            val estimate = when (selectedDay.toLowerCase()) {
                "saturday" -> {
                    task.totalSaturday ?: 0.0
                }
                "sunday" -> {
                    task.totalSunday ?: 0.0
                }
                "monday" -> {
                    task.totalMonday ?: 0.0
                }
                "tuesday" -> {
                    task.totalTuesday ?: 0.0
                }
                "wednesday" -> {
                    task.totalWednesday ?: 0.0
                }
                "thursday" -> {
                    task.totalThursday ?: 0.0
                }
                "friday" -> {
                    task.totalFriday ?: 0.0
                }
                else -> {
                    0.0
                }
            }
            // Unlike task rows, a zero total is not blanked. It is always passed through
            // formatDoubleToDisplay.
            itemView.findViewById<EditText>(R.id.tvTotalHour)
                .setText(StringHelper.formatDoubleToDisplay(estimate))
        }
    }
}

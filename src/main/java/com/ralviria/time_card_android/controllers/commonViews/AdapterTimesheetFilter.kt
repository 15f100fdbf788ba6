/*
 * Shows dropdown options for filtering timesheets, each option being either a Timesheet or a plain
 * String, and narrows them by typed text. Here itemList is the displayed list, which filter clears
 * and refills, while itemsCopy keeps the full set used as the filter source. Because itemList is
 * the caller's MutableList, filtering changes that list too. optionType decides whether a
 * Timesheet is matched and shown by its creator's name or by its start period.
 */
package com.ralviria.time_card_android.controllers.commonViews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Project
import com.ralviria.time_card_android.models.Timesheet

import java.util.ArrayList
import java.util.Locale

/**
 * Adapter to represent options to filter timesheet
 *
 * @param T type of the items, [Timesheet] or [String]
 */
class AdapterTimesheetFilter<T>(
    private val context: Context, private val itemList: MutableList<T>,
    private val optionType: Int,
    private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterTimesheetFilter<T>.OptionViewHolder>() {

    /**
     * Full option set; filter reads from it and never changes it, so clearing itemList loses
     * nothing.
     */
    private val itemsCopy: MutableList<T> = ArrayList()

    init {
        // Snapshot taken at construction; later changes to itemList are not mirrored here unless
        // updateItemsCopy is called.
        itemsCopy.addAll(itemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_dropdown_item, parent, false)
        return OptionViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        // Binding and item count use itemList, the filtered view, so positions match what filter
        // left.
        val item = itemList[position]
        holder.setViews(item as Any)
    }

    override fun getItemCount() = itemList.size

    fun updateItemsCopy(newCopy: List<Project>) {
        itemsCopy.clear()
        // Replaces only the filter source and sends no notification, so the shown rows change on
        // the next filter call. The cast is unchecked, so a Project list is stored as T without
        // any runtime check.
        itemsCopy.addAll(newCopy as MutableList<T>)
    }

    /**
     * Empty text restores every option from itemsCopy; otherwise matching is a case-insensitive
     * substring test in the default locale.
     */
    fun filter(text: String) {
        this.itemList.clear()
        if (text.isEmpty()) {
            this.itemList.addAll(itemsCopy)
        } else {
            val filterText = text.lowercase(Locale.getDefault())
            for (item in itemsCopy) {
                when (item) {
                    is Timesheet -> {
                        // OPTION_TYPE_USER filters by creator name, otherwise by period
                        if (optionType == CommonConstants.OPTION_TYPE_USER) {
                            // A null createdByName throws here.
                            if (item.createdByName!!.lowercase(Locale.getDefault()).contains(filterText)) {
                                this.itemList.add(item)
                            }
                        } else {
                            // The start date is compared in the month-and-year form that setViews
                            // shows for OPTION_TYPE_DATE, so typing a month name finds that
                            // month's timesheets.
                            if (DateHelper.convertDateToAnotherFormat(item.start, "yyyy-MM-dd", "MMMM yyyy").lowercase(Locale.getDefault()).contains(filterText)) {
                                this.itemList.add(item)
                            }
                        }
                    }
                }
                // Plain String options match on their own text. This check sits outside the when,
                // so each item is tested against both cases.
                if (item is String) {
                    if (item.lowercase(Locale.getDefault()).contains(filterText)) {
                        this.itemList.add(item)
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Items of the RecyclerView.
     */
    inner class OptionViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) :
        BaseViewHolder<Any>(itemView, listener) {
        init {
            // Registers the holder itself for taps anywhere on the row.
            itemView.setOnClickListener(this)
        }

        override fun getObject(): Any {
            // Reads from itemList, so a click yields the filtered option under the row.
            return itemList[adapterPosition] as Any
        }

        override fun setViews(objectItem: Any) {
            when (objectItem) {
                is Timesheet -> {
                    // OPTION_TYPE_DATE shows the period of the timesheet
                    if (optionType == CommonConstants.OPTION_TYPE_DATE) {
                        val week = objectItem
                        // An entry whose start equals the localized "all" label is not a date, so
                        // it is shown as is rather than reformatted.
                        if (week.start != context.getString(R.string.all)) {
                            itemView.findViewById<TextView>(R.id.tvItemName).text =
                                DateHelper.convertDateToAnotherFormat(
                                    week.start, "yyyy-MM-dd", "MMMM yyyy"
                                )
                        } else {
                            itemView.findViewById<TextView>(R.id.tvItemName).text =
                                week.start
                        }
                    } else {
                        // Any option type other than OPTION_TYPE_DATE labels a Timesheet with its
                        // creator's name.
                        itemView.findViewById<TextView>(R.id.tvItemName).text =
                            objectItem.createdByName
                    }
                }

                is String -> {
                    itemView.findViewById<TextView>(R.id.tvItemName).text = objectItem
                }
            }
        }
    }
}

/*
 * Shows a dropdown list of project names that can be filtered in place by text. The adapter keeps
 * a snapshot of the list it is given. filter rebuilds the shown list from that snapshot and
 * refreshes every row, while updateItemsCopy swaps the snapshot out. Rows display, and clicks
 * report through BaseViewHolder, with the items treated as SetUpTask.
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
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.SetUpTask

import java.util.Locale

/**
 * itemList is the caller's own list, and filter clears and refills it, so the caller sees the
 * filtered contents.
 */
class AdapterProject<T>(
    private val context: Context, private val itemList: MutableList<T>,
    private val optionType: Int, private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterProject<T>.OptionViewHolder?>() {
    /**
     * The snapshot is taken once, at construction. Later direct changes to itemList do not reach
     * it.
     */
    private val itemsCopy: MutableList<T> = ArrayList()

    init {
        itemsCopy.addAll(itemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        return OptionViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_dropdown_item,
                parent, false
            ), listener
        )
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.setViews(itemList[position] as Any)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
    /**
     * Replaces only the snapshot. The shown list changes at the next filter call.
     */
    fun updateItemsCopy(newCopy: MutableList<SetUpTask>) {
        itemsCopy.clear()
        itemsCopy.addAll(newCopy as MutableList<T>)
    }
    /**
     * Empty text restores every item. Otherwise it keeps only the items (SetUpTask, as bound)
     * whose project name contains the text.
     */
    fun filter(text: String) {
        itemList.clear()
        if (text.isEmpty()) {
            itemList.addAll(itemsCopy)
        } else {
            // For example, with a snapshot of "Alpha" and "Beta", the text "AL" becomes "al",
            // which matches only "alpha".
            val filterPattern = text.lowercase(Locale.getDefault())
            // Whenever the text is non-empty, items that are not SetUpTask are dropped.
            for (item in itemsCopy) {
                // Both sides are lowercased, so matching ignores case. The projectName of a
                // SetUpTask must not be null.
                if (item is SetUpTask && item.projectName!!.lowercase(Locale.getDefault())
                        .contains(filterPattern, ignoreCase = false)
                ) {
                    itemList.add(item)
                }
            }
        }
        // Refreshes everything because the whole list may have changed.
        notifyDataSetChanged()
    }

    inner class OptionViewHolder(itemView: View, listener: RecyclerViewClickListener<Any>) :
        BaseViewHolder<Any>(itemView, listener) {
        init {
            itemView.setOnClickListener(this)
        }

        override fun getObject(): Any = itemList[adapterPosition] as Any

        override fun setViews(objectItem: Any) {
            // Casts to SetUpTask, so binding fails for a list of any other type.
            itemView.findViewById<TextView>(R.id.tvItemName).text = (objectItem as SetUpTask).projectName
        }
    }
}

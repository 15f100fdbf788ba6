/*
 * Shows a list of SetUpTask rows that the user can narrow with a text query and mark as selected.
 * The constructor list stays the full source, while itemsCopy holds the rows actually shown.
 * filter and updateItemsCopy rebuild itemsCopy and then refresh the whole list. Each
 * OptionViewHolder reads its item from itemsCopy by adapter position and draws its name, code and
 * selection state. A click flips isSelected on that object and redraws its row.
 */
package com.ralviria.time_card_android.controllers.commonViews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.SetUpTask

import java.util.ArrayList
import java.util.Locale

/**
 * Adapter to represent set up tasks that can be selected and filtered
 *
 * @param T type of the items, expected to be [SetUpTask]
 */
class AdapterSetUpTask<T>(
    private val context: Context, private val itemList: List<T>,
    private val optionType: Int,
    private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterSetUpTask<T>.OptionViewHolder>() {

    /**
     * Rows currently displayed; binding, counting and clicks all index into this list, not into
     * itemList.
     */
    private val itemsCopy: MutableList<T> = ArrayList()

    init {
        // Starts unfiltered, so every item shows until filter or updateItemsCopy runs.
        itemsCopy.addAll(itemList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_option_item, parent, false)
        return OptionViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val item = itemsCopy[position]
        holder.setViews(item as Any)
    }

    override fun getItemCount() = itemsCopy.size

    fun updateItemsCopy(newCopy: List<SetUpTask>) {
        itemsCopy.clear()
        // The cast is unchecked: the tasks are stored as T without a runtime check, so setViews
        // only succeeds when the items really are SetUpTask.
        itemsCopy.addAll(newCopy as MutableList<T>)
        notifyDataSetChanged()
    }

    /**
     * Empty text restores all items. Otherwise it does a case-insensitive substring match, on
     * project name first and then on task name; the else branch adds an item matching both only
     * once. Items that are not SetUpTask are never added, and a null projectName or taskName
     * throws.
     */
    fun filter(text: String) {
        itemsCopy.clear()
        if (text.isEmpty()) {
            itemsCopy.addAll(itemList)
        } else {
            val filterText = text.lowercase(Locale.getDefault())
            for (item in itemList) {
                when (item) {
                    is SetUpTask -> {
                        if (item.projectName!!.lowercase(Locale.getDefault()).contains(filterText)) {
                            itemsCopy.add(item)
                        } else if (item.taskName!!.lowercase(Locale.getDefault()).contains(filterText)) {
                            itemsCopy.add(item)
                        }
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
            // Indexes itemsCopy, so the returned object is the filtered row the user sees at that
            // position.
            return itemsCopy[adapterPosition] as Any
        }

        override fun setViews(objectItem: Any) {
            val task = objectItem as SetUpTask
            itemView.findViewById<TextView>(R.id.tvTaskName).text = task.taskName
            // The code is the id prefixed with TSK, so id 42 shows as TSK42.
            itemView.findViewById<TextView>(R.id.tvCode).text = String.format("TSK%s", task.id)
            itemView.findViewById<TextView>(R.id.tvProjectName).text = task.projectName
            // Both branches set the icon and the background, because a recycled holder would
            // otherwise keep the previous row's look.
            if (task.isSelected) {
                itemView.findViewById<ImageView>(R.id.ivSelection)
                    .setImageResource(R.drawable.ic_check_blue)
                itemView.findViewById<ConstraintLayout>(R.id.rlItemContainer).setBackgroundColor(
                    ContextCompat.getColor(context, R.color.blue_alpha)
                )
            } else {
                itemView.findViewById<ImageView>(R.id.ivSelection)
                    .setImageResource(R.drawable.ic_check_circle_white)
                itemView.findViewById<ConstraintLayout>(R.id.rlItemContainer).setBackgroundColor(
                    ContextCompat.getColor(context, R.color.white)
                )
            }
        }

        override fun onClick(view: View) {
            (getObject() as SetUpTask).isSelected = !(getObject() as SetUpTask).isSelected
            // Redraws only this row, so its check icon and background follow the new state; the
            // next statement copies the same flag onto the matching entry in itemList when indexOf
            // finds one.
            notifyItemChanged(adapterPosition)

            // Keep the selection state in sync in the full list
            (itemList as MutableList<SetUpTask>).getOrNull(itemList.indexOf(getObject() as SetUpTask))?.isSelected = (getObject() as SetUpTask).isSelected
        }
    }
}

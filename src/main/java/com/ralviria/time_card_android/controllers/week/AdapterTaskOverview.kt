/*
 * Shows a list of Task objects as RecyclerView rows built from layout_task_item. Each row shows
 * the task, its project name, a comment count badge and the week's hours in a read-only field.
 * Every bind fills the views from the task at that position. A tap on the comment area sends the
 * task to the listener with OPTION_TYPE_NOTES. Any other tap on the row goes to BaseViewHolder's
 * click handling.
 */
package com.ralviria.time_card_android.controllers.week

import android.content.Context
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
import com.ralviria.time_card_android.models.Task
import io.realm.RealmObject

class AdapterTaskOverview(
    private val context: Context,
    private val list: List<Task>,
    private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterTaskOverview.ItemViewHolder>() {

    private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)

    init {
        syncDBTransaction = SyncDBTransaction(context)  // data transaction purpose
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(
                parent.context
            ).inflate(
                R.layout.layout_task_item,
                parent,
                false
            ),
            listener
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
            // This runs once per holder, when it is created, so the hours field stays read-only in
            // every row the holder is later bound to.
            itemView.findViewById<EditText>(R.id.etHours).isEnabled = false // DISABLE EDICT TEXT HOUR INPUT
            itemView.findViewById<LinearLayout>(R.id.llAddComment).setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        /**
         * adapterPosition is read when the method is called, so a click returns the task the row
         * shows at that moment. It assumes the holder is still bound to a position in the list.
         */
        override fun getObject() = list[adapterPosition]

        override fun setViews(`object`: Any) {
            val task: Task = `object` as Task
            itemView.findViewById<TextView>(R.id.tvProjectName).text = task.task
            itemView.findViewById<TextView>(R.id.tvProjectParent).text = task.projectName
            // A null count is treated as 0. Zero removes the badge entirely with GONE, while 3
            // shows "3". Both branches set visibility because a recycled row may still hold the
            // previous task's state.
            when (task.numberOfComments ?: 0) {
                0 -> itemView.findViewById<TextView>(R.id.tvCommentCount).visibility = View.GONE
                else -> {
                    itemView.findViewById<TextView>(R.id.tvCommentCount).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.tvCommentCount).text =
                        (task.numberOfComments ?: 0).toString()
                }
            }
            val hours = task.weekHours

            // A value of exactly 0.0 leaves the field empty instead of showing a formatted zero.
            // Any other value, such as 7.5, is formatted by StringHelper.formatDoubleToDisplay.
            itemView.findViewById<EditText>(R.id.etHours).setText(if (hours == 0.0) "" else StringHelper.formatDoubleToDisplay(hours))
        }

        override fun onClick(view: View) {
            when (view.id) {
                // Only a tap on the comment row sends OPTION_TYPE_NOTES with the task. Taps on the rest of the
                // row go to the base handler.
                itemView.findViewById<LinearLayout>(R.id.llAddComment).id -> {
                    this@AdapterTaskOverview.listener.onRecyclerItemClick(
                        CommonConstants.OPTION_TYPE_NOTES,
                        this.getObject()
                    )
                }
                else -> super.onClick(view)
            }
        }
    }
}

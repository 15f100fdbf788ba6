/*
 * Binds a mutable list of Module entries to dashboard tiles inflated from layout_tool_item.
 * onCreateViewHolder builds a ToolViewHolder wired to the shared click listener, and
 * onBindViewHolder hands the module at each position to setViews. setViews writes the name and
 * count, then matches the module name against localized dashboard strings to pick the icon, label,
 * background gradient and unit text. The adapter indexes the caller's list directly, so any change
 * to that list must be followed by RecyclerView notify calls for the rows to stay in step.
 */
package com.ralviria.time_card_android.controllers.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.bases.BaseViewHolder
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Module

import io.realm.RealmObject

class AdapterTool(
    private val context: Context,
    private val toolList: MutableList<Module>,
    private val listener: RecyclerViewClickListener<Any>,
) : RecyclerView.Adapter<AdapterTool.ToolViewHolder>() {

    /**
     * Built from the adapter's context when declared; the init block then replaces it with a
     * second instance made from the same context.
     */
    private var syncDBTransaction = SyncDBTransaction<RealmObject>(context)

    init {
        // The type argument is inferred as RealmObject from the property's declared type.
        syncDBTransaction = SyncDBTransaction(context)
    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches it itself, and the
     * parent's context supplies the theme.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        return ToolViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_tool_item, parent, false),
            listener
        )
    }

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        // Holders are recycled, so setViews must rewrite every view it touches for the new module.
        holder.setViews(toolList[position])
    }

    override fun getItemCount(): Int {
        return toolList.size
    }

    inner class ToolViewHolder(itemView : View, listener: RecyclerViewClickListener<Any>) : BaseViewHolder<Any>(itemView, listener) {

        /**
         * Only the name view is cached; the icon, count, container and unit views are looked up
         * again on every bind.
         */
        private val tvToolName: TextView = itemView.findViewById(R.id.tvToolName)

        init {
            // The holder itself handles row taps, which requires BaseViewHolder to implement
            // View.OnClickListener.
            itemView.setOnClickListener(this)
        }

        /**
         * adapterPosition is RecyclerView.NO_POSITION (-1) while a row is being removed or is not
         * yet laid out, and indexing the list with -1 throws.
         */
        override fun getObject(): Any {
            return this@AdapterTool.toolList[adapterPosition]
        }

        override fun setViews(obj: Any) {
            // A non-Module argument throws ClassCastException here; onBindViewHolder passes only
            // list elements.
            val module = obj as Module

            // This default label stays only if a branch below does not overwrite it.
            tvToolName.text = module.moduleName

            itemView.findViewById<TextView>(R.id.tvHour).text = module.count

            // Each known module gets its own icon, label, background and unit text
            when {
                // The match is on exact localized text, so module names must come from the same
                // string resources. A "today" module shows the add-hour label instead of its own
                // name.
                module.moduleName == context.getString(R.string.dashboard_today) -> {
                    itemView.findViewById<ImageView>(R.id.ivIcon)
                        .setImageResource(R.drawable.ic_today)
                    tvToolName.text = context.getString(R.string.dashboard_label_add_hour)
                    itemView.findViewById<ConstraintLayout>(R.id.clToolContainer)
                        .background =
                        context.getDrawable(R.drawable.bg_gradient_cyan)

                    itemView.findViewById<TextView>(R.id.tvTimeSheet).text =
                        context.getString(R.string.timesheet_hour_camel)
                }

                // Uses the same icon, cyan background and hour unit as the today tile and differs
                // only in its label.
                module.moduleName == context.getString(R.string.dashboard_current) -> {
                    itemView.findViewById<ImageView>(R.id.ivIcon)
                        .setImageResource(R.drawable.ic_today)
                    tvToolName.text = context.getString(R.string.dashboard_current)
                    itemView.findViewById<ConstraintLayout>(R.id.clToolContainer)
                        .background =
                        context.getDrawable(R.drawable.bg_gradient_cyan)
                    itemView.findViewById<TextView>(R.id.tvTimeSheet).text =
                        context.getString(R.string.timesheet_hour_camel)
                }

                // This tile and the three below it use the timesheets unit text instead of hours.
                module.moduleName == context.getString(R.string.dashboard_my_timesheets) -> {
                    itemView.findViewById<ImageView>(R.id.ivIcon)
                        .setImageResource(R.drawable.ic_current)
                    tvToolName.text = context.getString(R.string.dashboard_my_timesheets)
                    itemView.findViewById<ConstraintLayout>(R.id.clToolContainer)
                        .background =
                        context.getDrawable(R.drawable.bg_gradient_green)
                    itemView.findViewById<TextView>(R.id.tvTimeSheet).text =
                        context.getString(R.string.dashboard_timesheets)
                }

                // Shares ic_overdue with the all-overdue tile below; the orange background and the
                // label tell them apart.
                module.moduleName == context.getString(R.string.dashboard_my_overdue) -> {
                    itemView.findViewById<ImageView>(R.id.ivIcon)
                        .setImageResource(R.drawable.ic_overdue)
                    tvToolName.text = context.getString(R.string.dashboard_label_my_overdue)
                    itemView.findViewById<ConstraintLayout>(R.id.clToolContainer)
                        .background =
                        context.getDrawable(R.drawable.bg_gradient_orange)
                    itemView.findViewById<TextView>(R.id.tvTimeSheet).text =
                        context.getString(R.string.dashboard_timesheets)
                }

                module.moduleName == context.getString(R.string.dashboard_for_approval) -> {
                    itemView.findViewById<ImageView>(R.id.ivIcon)
                        .setImageResource(R.drawable.ic_for_approval)
                    tvToolName.text = context.getString(R.string.dashboard_label_for_approval)
                    itemView.findViewById<ConstraintLayout>(R.id.clToolContainer)
                        .background = context.getDrawable(R.drawable.bg_gradient_yellow)
                    itemView.findViewById<TextView>(R.id.tvTimeSheet).text =
                        context.getString(R.string.dashboard_timesheets)
                }

                // The red background and unshortened label set it apart from the personal overdue
                // tile.
                module.moduleName == context.getString(R.string.dashboard_all_overdue) -> {
                    itemView.findViewById<ImageView>(R.id.ivIcon)
                        .setImageResource(R.drawable.ic_overdue)
                    tvToolName.text = context.getString(R.string.dashboard_all_overdue)

                    itemView.findViewById<ConstraintLayout>(R.id.clToolContainer)
                        .background =
                        context.getDrawable(R.drawable.bg_gradient_red)
                    itemView.findViewById<TextView>(R.id.tvTimeSheet).text =
                        context.getString(R.string.dashboard_timesheets)

                }
            }
        }
    }
}

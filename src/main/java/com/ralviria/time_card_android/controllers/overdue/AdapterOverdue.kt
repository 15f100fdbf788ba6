/*
 * Shows overdue timesheets as RecyclerView rows with the date range, the creator's name and the
 * total hours, plus a status icon that also acts as a selection checkbox. The adapter keeps one
 * multiple-selection flag, which the caller sets through updateSelectionState. Each holder reads
 * that flag both when it binds and when it is clicked. In selection mode a click flips isSelected
 * on the Timesheet object itself and rebinds that row. Otherwise the click falls back to
 * BaseViewHolder's onClick with the listener passed in.
 */
package com.ralviria.time_card_android.controllers.overdue

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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

class AdapterOverdue(
	private val context: Context,
	private val timesheetList: List<Timesheet>,
	private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterOverdue.ItemViewHolder>() {
	private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)
	// Read only inside setViews and onClick, so rows that are already bound keep their old icon
	// until they are bound again.
	private var isMultipleSelection = false

	init {
		syncDBTransaction = SyncDBTransaction(context)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
		return ItemViewHolder(
			LayoutInflater.from(parent.context)
				.inflate(R.layout.layout_overdue_item, parent, false),
			listener
		)
	}

	override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
		holder.setViews(timesheetList[position])
	}

	override fun getItemCount(): Int {
		return timesheetList.size
	}

	// Only stores the flag; the caller has to trigger a rebind (for example notifyDataSetChanged)
	// for visible rows to switch their icon mode.
	fun updateSelectionState(selectionState: Boolean) {
		isMultipleSelection = selectionState
	}

	inner class ItemViewHolder(
		itemView: View,
		listener: RecyclerViewClickListener<Any>
	) : BaseViewHolder<Any>(
		itemView,
		listener
	) {
		init {
			// Both the whole row and the status icon send clicks to this holder, so tapping either
			// one toggles selection in multiple-selection mode.
			itemView.setOnClickListener(this)
			itemView.ivStatus.setOnClickListener(this)
		}

		override fun getObject(): Any {
			// Looks the item up by the holder's current adapter position, so it returns whatever
			// timesheet this row shows at click time.
			return timesheetList[this.adapterPosition]
		}

		override fun setViews(item: Any) {
			val timesheet = item as Timesheet

			//Dates
			if (DateHelper.convertDateToAnotherFormat(
					timesheet.start,
					"yyyy-MM-dd",
					"MM"
				) == DateHelper.convertDateToAnotherFormat(
					timesheet.end,
					"yyyy-MM-dd",
					"MM"
				)
			) {
				// Same month number: the month name is printed once, giving a shape like "MMMM dd
				// - dd, yyyy". Only the month is compared, not the year.
				itemView.tvDate.text = String.format(
					"%s - %s",
					DateHelper.convertDateToAnotherFormat(
						timesheet.start,
						"yyyy-MM-dd",
						"MMMM dd"
					),
					DateHelper.convertDateToAnotherFormat(
						timesheet.end,
						"yyyy-MM-dd",
						"dd, yyyy"
					)
				)
			} else {
				// Different months: both ends carry the full month, day and year, and the "\n"
				// splits them over two lines.
				itemView.tvDate.text = String.format(
					"%s - \n%s",
					DateHelper.convertDateToAnotherFormat(
						timesheet.start,
						"yyyy-MM-dd",
						"MMMM dd, yyyy"
					),
					DateHelper.convertDateToAnotherFormat(
						timesheet.end,
						"yyyy-MM-dd",
						"MMMM dd, yyyy"
					)
				)
			}

			itemView.tvName.text = timesheet.createdByName
			// A null total is shown as the formatted value of 0.0.
			itemView.tvHourCount.text = (StringHelper.formatDoubleToDisplay(timesheet.total ?: 0.0))

			// In selection mode the icon becomes a checkbox, blue check if selected and empty
			// white check circle if not. Outside that mode the image is cleared so a recycled view
			// does not keep a check.
			if (isMultipleSelection) {
				itemView.ivStatus.setBackgroundResource(R.drawable.bg_circle_white_stroke_gray)
				itemView.ivStatus.setImageResource(if (timesheet.isSelected) R.drawable.ic_check_blue else R.drawable.ic_check_circle_white)
			} else {
				itemView.ivStatus.setBackgroundResource(R.drawable.bg_circle_red_stroke_white)
				itemView.ivStatus.setImageDrawable(null)
			}
		}

		override fun onClick(view: View) {
			if (isMultipleSelection)
				updateSelectedItemSelection()
			else super.onClick(view)
		}

		private fun updateSelectedItemSelection() {
			(this.getObject() as Timesheet).isSelected = !(this.getObject() as Timesheet).isSelected
			notifyItemChanged(this.adapterPosition)
		}
	}
}

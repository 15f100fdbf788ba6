/*
 * Shows timesheets as RecyclerView rows with the date range, the status text and the total hours.
 * The hours, the status label and the status circle are coloured by comparing the timesheet's
 * status with the app's status string resources. Each holder saves the current week's start date
 * when it is created. It uses that date to show a green circle on an open or unsubmitted timesheet
 * that starts in the current week. Row clicks go to the holder, which keeps BaseViewHolder's click
 * handling; getObject returns the timesheet at the row's current position.
 */
package com.ralviria.time_card_android.controllers.timesheet

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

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

import kotlinx.android.synthetic.main.layout_timesheet_status_item.view.*

class AdapterTimesheet(
	private val context: Context,
	private val list: List<Timesheet>,
	private val listener: RecyclerViewClickListener<Any>
) : RecyclerView.Adapter<AdapterTimesheet.ItemViewHolder>() {
	private var syncDBTransaction: SyncDBTransaction<RealmObject> = SyncDBTransaction(context)

	init {
		syncDBTransaction = SyncDBTransaction(context)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
		return ItemViewHolder(
			LayoutInflater.from(parent.context)
				.inflate(R.layout.layout_timesheet_status_item, parent, false),
			listener
		)
	}

	override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
		holder.setViews(list[position])
	}

	override fun getItemCount(): Int {
		return list.size
	}

	inner class ItemViewHolder(
		itemView: View,
		listener: RecyclerViewClickListener<Any>
	) : BaseViewHolder<Any>(
		itemView,
		listener
	) {

		/**
		 * Captured once when the holder is built and compared as a plain string with
		 * timesheet.start, so both must use the same date format for the current-week marker to
		 * appear.
		 */
		val currentWeekStart: String = DateHelper.currentWeekStartDate

		init {
			itemView.setOnClickListener(this)
		}

		override fun getObject(): Any {
			// Uses the adapter position at call time, so the returned item follows later changes
			// to the list.
			return list[this.adapterPosition]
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
				// Same month number: the month name appears once, as in "MMMM dd - dd, yyyy". Only
				// the month is compared, not the year.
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
				// Different months: both ends show the full month, day and year, on two lines.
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

			// Statuses are matched against string resources, so the comparison depends on the
			// resource text for the current locale. A status that matches none of the six strings,
			// or is null, falls through to the gray branch.
			itemView.tvStatus.text = timesheet.status
			if (timesheet.status == context.getString(R.string.status_submitted)) {
				// Submitted: the hours, the status text, its background and the circle are all
				// yellow.
				itemView.tvHourCount.setTextColor(
					ContextCompat.getColor(context, R.color.yellow_end)
				)
				itemView.tvStatus.setTextColor(
					ContextCompat.getColor(context, R.color.yellow_end)
				)
				itemView.tvStatus.background = ContextCompat.getDrawable(
					context, R.drawable.bg_round_rect_yellow_alpha
				)
				itemView.ivCurrent.setImageResource(R.drawable.bg_circle_yellow_stroke_white)
			} else if (timesheet.status == context.getString(R.string.status_approved)
				|| timesheet.status == context.getString(R.string.status_posted)
			) {
				// Approved and posted share the green styling.
				itemView.tvHourCount.setTextColor(
					ContextCompat.getColor(context, R.color.green_end)
				)
				itemView.tvStatus.setTextColor(
					ContextCompat.getColor(context, R.color.green_end)
				)
				itemView.tvStatus.background = ContextCompat.getDrawable(
					context, R.drawable.bg_round_rect_green_alpha
				)
				itemView.ivCurrent.setImageResource(R.drawable.bg_circle_green_stroke_white)
			} else if (timesheet.status == context.getString(R.string.status_overdue)) {
				// Overdue gets the red styling.
				itemView.tvHourCount.setTextColor(
					ContextCompat.getColor(context, R.color.red_end)
				)
				itemView.tvStatus.setTextColor(
					ContextCompat.getColor(context, R.color.red_end)
				)
				itemView.tvStatus.background = ContextCompat.getDrawable(
					context, R.drawable.bg_round_rect_red_alpha
				)
				itemView.ivCurrent.setImageResource(R.drawable.bg_circle_red_stroke_white)
			} else if (timesheet.status == context.getString(R.string.status_unsubmitted)
				|| timesheet.status == context.getString(R.string.status_open)
			) {
				// Unsubmitted and open share the blue styling. Every branch sets all four views,
				// so a recycled row never keeps another status's colours.
				itemView.tvHourCount.setTextColor(
					ContextCompat.getColor(context, R.color.blue_end)
				)
				itemView.tvStatus.setTextColor(
					ContextCompat.getColor(context, R.color.blue_end)
				)
				itemView.tvStatus.background = ContextCompat.getDrawable(
					context, R.drawable.bg_round_rect_blue_alpha
				)
				// The current-week check runs after the blue circle is set, so it replaces it with
				// green only when this timesheet starts on currentWeekStart.
				itemView.ivCurrent.setImageResource(R.drawable.bg_circle_blue_stroke_white)

				//Current week
				if (timesheet.start == currentWeekStart) itemView.ivCurrent.setImageResource(R.drawable.bg_circle_green_stroke_white)
			} else {
				// Any other status gets gray styling.
				itemView.tvHourCount.setTextColor(
					ContextCompat.getColor(context, R.color.gray_end)
				)
				itemView.tvStatus.setTextColor(
					ContextCompat.getColor(context, R.color.gray_end)
				)
				itemView.tvStatus.background = ContextCompat.getDrawable(
					context, R.drawable.bg_round_rect_gray_alpha
				)
				itemView.ivCurrent.setImageResource(R.drawable.bg_circle_gray_stroke_white)
			}

			// A null total is shown as the formatted value of 0.0.
			itemView.tvHourCount.text = (StringHelper.formatDoubleToDisplay(timesheet.total ?: 0.0))
		}
	}
}

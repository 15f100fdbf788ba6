/*
 * Shows the overdue timesheets fetched from the server in a list that can be filtered by month and
 * by creator, and from which reminders can be sent for chosen items. Each resume or swipe-refresh
 * requests the list. onSuccess stores the full response in timesheetListCopy, and filterTimesheets
 * rebuilds the displayed timesheetList from it using selectedDate and the user label text. The
 * filter dialogs receive one representative timesheet per month or per creator and report the
 * choice back through onRecyclerItemClick. In selection mode the user ticks items, and the send
 * button posts the ticked visible ones as a reminder request; both requests share one tag so
 * onDestroy can cancel them.
 */
package com.ralviria.time_card_android.controllers.overdue

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentFilterOption
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Timesheet

/**
 * Acts as its own click, list-item and refresh listener, so view clicks, adapter or dialog
 * callbacks and pull-to-refresh gestures all come back into this class.
 */
class ActivityOverdue : BaseActivity(), RecyclerViewClickListener<Any>, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var adapterOverdue: AdapterOverdue
    /**
     * Month filter: null means all months; otherwise only its start, formatted as month and year,
     * is compared, and the rest of the timesheet is unused.
     */
    private var selectedDate: Timesheet? = null
    private lateinit var applicationClass: ApplicationClass
    private lateinit var requestQueue: RequestQueue
    /**
     * The list shown by the adapter; this same instance is handed to AdapterOverdue, so it is only
     * cleared and refilled in place, never reassigned.
     */
    private lateinit var timesheetList: MutableList<Timesheet>
    /**
     * Full, unfiltered result of the last successful list request; the filters and the cancel step
     * work from it.
     */
    private lateinit var timesheetListCopy: MutableList<Timesheet>
    /**
     * Scratch list of one timesheet per month or per creator, rebuilt on each filter tap and
     * passed to the dialog.
     */
    private lateinit var filteredTimesheetList: MutableList<Timesheet>
    /**
     * One handler shared by both requests; its request code is set just before each request is
     * queued.
     */
    private lateinit var errorResponseHandler: ErrorResponseHandler

    override fun getLayoutId(): Int = R.layout.activity_timesheet_overdue

    override fun initData(data: Intent) {
        // Throws a NullPointerException if the application instance has not been set.
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        // initDayAdapter relies on timesheetList already existing, because it hands that exact
        // instance to the adapter.
        timesheetList = ArrayList<Timesheet>()
        timesheetListCopy = ArrayList<Timesheet>()
        filteredTimesheetList = ArrayList<Timesheet>()
    }

    override fun initViews() {
        setActionBar()

        // Labels and their containers both register this activity; onClick forwards label taps to
        // the container branch.
        findViewById<LinearLayout>(R.id.llUserSelection).setOnClickListener(this)
        findViewById<TextView>(R.id.tvUser).setOnClickListener(this)
        findViewById<TextView>(R.id.tvUserLabel).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llDateSelection).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMonth).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMonthLabel).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llSelectAll).setOnClickListener(this)
        findViewById<TextView>(R.id.tvSelectAction).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnSendReminder).setOnClickListener(this)
        findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).setOnRefreshListener(this)

        initDayAdapter()
    }

    private fun setActionBar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.dashboard_all_overdue)
    }

    private fun initDayAdapter() {
        val mLayoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
        adapterOverdue = AdapterOverdue(application, timesheetList, this)
        findViewById<RecyclerView>(R.id.rvDays).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rvDays).adapter = adapterOverdue
        findViewById<RecyclerView>(R.id.rvDays).setHasFixedSize(true)
    }

    override fun onClick(view: View) {
        // The base class handles the click first, and the branches below run afterwards.
        super.onClick(view)
        when (view.id) {
            // Forwarding calls onClick again with the container view, so the base handler sees
            // both the label click and the container click.
            findViewById<TextView>(R.id.tvUser).id -> {
                onClick(findViewById<LinearLayout>(R.id.llUserSelection))
            }
            findViewById<TextView>(R.id.tvUserLabel).id -> {
                onClick(findViewById<LinearLayout>(R.id.llUserSelection))
            }
            findViewById<TextView>(R.id.tvMonth).id -> {
                onClick(findViewById<LinearLayout>(R.id.llDateSelection))
            }
            findViewById<TextView>(R.id.tvMonthLabel).id -> {
                onClick(findViewById<LinearLayout>(R.id.llDateSelection))
            }
            findViewById<LinearLayout>(R.id.llSelectAll).id -> {
                // The label decides the action: while it reads select-all, every visible timesheet
                // is ticked, otherwise all are unticked, and the label is then swapped to the
                // opposite text. Only timesheetList is touched, so items hidden by a filter keep
                // their flags.
                val isSelect = findViewById<TextView>(R.id.tvSelectAllLabel).text == getString(R.string.select_all)
                selectAllTimesheet(isSelect)
                findViewById<TextView>(R.id.tvSelectAllLabel).text = if (findViewById<TextView>(R.id.tvSelectAllLabel).text == getString(R.string.select_all))
                    getString(R.string.deselect_all)
                else
                    getString(R.string.select_all)

            }
            findViewById<TextView>(R.id.tvSelectAction).id -> {
                // Toggles selection mode, with this label's text as the only record of which mode
                // is active.
                if (findViewById<TextView>(R.id.tvSelectAction).text == getString(R.string.select_label)) {
                    findViewById<TextView>(R.id.tvSelectAction).text = getString(R.string.cancel)
                    findViewById<TextView>(R.id.tvSelectAction).setBackgroundResource(R.drawable.bg_gradient_red)
                    findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llSelectAll).visibility = View.VISIBLE
                    adapterOverdue.updateSelectionState(true)
                    adapterOverdue.notifyDataSetChanged()
                } else {
                    findViewById<TextView>(R.id.tvSelectAction).text = getString(R.string.select_label)
                    findViewById<TextView>(R.id.tvSelectAction).setBackgroundResource(R.drawable.bg_gradient_blue)
                    findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llSelectAll).visibility = View.GONE

                    // Clears every flag on leaving selection mode, hidden items' too, so a later
                    // send can't include items picked before cancelling.
                    for (i in timesheetListCopy.indices) {
                        // timesheetList holds the same objects as the copy, so clearing flags here
                        // also unticks the visible rows.
                        timesheetListCopy[i].isSelected = false
                    }

                    adapterOverdue.updateSelectionState(false)
                    adapterOverdue.notifyDataSetChanged()
                }
            }
            findViewById<AppCompatButton>(R.id.btnSendReminder).id -> {
                updateAllStatus()
            }
            findViewById<LinearLayout>(R.id.llDateSelection).id -> {
                // Keeps the first timesheet of each month label; for example, three timesheets
                // spread over two months yield two dialog entries, each carrying the start of the
                // first one listed for that month.
                filteredTimesheetList.clear()
                val uniqueDates = HashSet<String?>()
                val uniqueList = mutableListOf<Timesheet>()

                for (item in timesheetListCopy) {
                    val date = DateHelper.convertDateToAnotherFormat(item.start, "yyyy-MM-dd", "MMMM yyyy")
                    if (uniqueDates.add(date)) {
                        uniqueList.add(item)
                    }
                }

                filteredTimesheetList.addAll(uniqueList)
                showDateSelection()
            }
            findViewById<LinearLayout>(R.id.llUserSelection).id -> {
                filteredTimesheetList.clear()
                val uniqueNames = HashSet<String?>()
                val uniqueList = mutableListOf<Timesheet>()

                for (item in timesheetListCopy) {
                    // Deduplicates by creator name in list order; the first timesheet seen for
                    // each name represents that user in the dialog.
                    if (uniqueNames.add(item.createdByName)) {
                        uniqueList.add(item)
                    }
                }

                filteredTimesheetList.addAll(uniqueList)
                showUserSelection()
            }
        }
    }

    private fun showDateSelection() {
        val bundle = Bundle()
        // These keys tell the dialog which screen and which filter it serves.
        bundle.putInt("activity-type", CommonConstants.ACTIVITY_OVERDUE)
        bundle.putInt("option-type", CommonConstants.OPTION_TYPE_DATE)
        // The cast holds because filteredTimesheetList was created as an ArrayList; Timesheet must
        // be Parcelable for the bundle.
        bundle.putParcelableArrayList("key-parcelable-timesheet", filteredTimesheetList as java.util.ArrayList<out Parcelable>)

        val dialogSelection = DialogFragmentFilterOption.createInstance(bundle)
        dialogSelection.show(supportFragmentManager, "create dialog")
    }

    private fun showUserSelection() {
        val bundle = Bundle()
        bundle.putInt("activity-type", CommonConstants.ACTIVITY_OVERDUE)
        bundle.putInt("option-type", CommonConstants.OPTION_TYPE_USER)
        bundle.putParcelableArrayList("key-parcelable-timesheet", filteredTimesheetList as java.util.ArrayList<out Parcelable>)

        val dialogSelection = DialogFragmentFilterOption.createInstance(bundle)
        dialogSelection.show(supportFragmentManager, "create dialog")
    }

    // OPTION_TYPE_DATE comes from the month filter dialog, OPTION_TYPE_USER from the user filter dialog; any other position opens the week page
    override fun onRecyclerItemClick(position: Int, item: Any) {
        if (item is Timesheet) {
            if (position == CommonConstants.OPTION_TYPE_DATE) {
                // Both filter branches clear the displayed list before calling filterTimesheets,
                // which only appends.
                timesheetList.clear()

                when (item.id) {
                    // A null id is taken as the All choice and removes the month filter.
                    null -> {
                        selectedDate = null
                        findViewById<TextView>(R.id.tvMonth).text = getString(R.string.all)
                    }
                    else -> {
                        selectedDate = item
                        // The month label is derived from the chosen timesheet's start with the
                        // same conversion filterTimesheets uses for its comparison.
                        findViewById<TextView>(R.id.tvMonth).text = DateHelper.convertDateToAnotherFormat(selectedDate!!.start, "yyyy-MM-dd", "MMMM yyyy")
                    }
                }

                filterTimesheets()

            } else if (position == CommonConstants.OPTION_TYPE_USER){
                timesheetList.clear()

                when (item.id) {
                    null -> {
                        // The user filter has no field of its own: the tvUser text set in this
                        // branch is what filterTimesheets reads.
                        findViewById<TextView>(R.id.tvUser).text = getString(R.string.all)
                    }
                    else -> {
                        findViewById<TextView>(R.id.tvUser).text = item.createdByName
                    }
                }

                filterTimesheets()
            } else {
                goToWeekPage(item)
            }
        }
    }

    private fun selectAllTimesheet(isSelect: Boolean) {
        for (i in timesheetList.indices) {
            timesheetList[i].isSelected = isSelect
        }

        // Notifies the adapter itself, so callers need not.
        adapterOverdue.notifyDataSetChanged()
    }

    private fun updateAllStatus() {
        val selectedTimesheets: MutableList<Timesheet> = ArrayList()
        // Only visible, ticked timesheets are collected; if none are ticked, an error toast is
        // shown and nothing is sent.
        for (i in timesheetList.indices) {
            if (timesheetList[i].isSelected) {
                selectedTimesheets.add(timesheetList[i])
            }
        }

        if (selectedTimesheets.isEmpty()) {
            showToastMessage(getString(R.string.error_no_timesheet_selected))
            return
        }

        requestReminder(selectedTimesheets)
    }

    private fun showToastMessage(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(requestCode: Int, `object`: Any) {
        super.onSuccess(requestCode, `object`)
        when (requestCode) {
            APIRequestCode.CODE_GET_LIST -> {
                // Both lists are emptied so that filterTimesheets, which appends, rebuilds the
                // view from the new copy while keeping the current month and user filters.
                timesheetList.clear()
                timesheetListCopy.clear()

                // Unchecked cast: the response object for code CODE_GET_LIST is taken to be a list of
                // Timesheet.
                timesheetListCopy.addAll(`object` as List<Timesheet>)

                filterTimesheets()
                showLoader(false, "Downloading list...")

                findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).isRefreshing = false
                // The empty placeholder follows the filtered list, so it also shows when data
                // exists but every item is filtered out.
                findViewById<RelativeLayout>(R.id.rlEmptyContainer).visibility = if (timesheetList.isNotEmpty()) View.GONE else View.VISIBLE
            }

            APIRequestCode.CODE_NOTIFY_REMINDER -> {
                showLoader(false, "")
                showToastMessage(getString(R.string.successfully_sent_reminder))
                findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).isRefreshing = false
            }
        }
    }

    private fun filterTimesheets() {
        // Two passes over the full copy: first by month, then by creator.
        val filteredByDate = timesheetListCopy.filter { timesheet ->
            if (selectedDate != null) {
                // Compares month-and-year strings, so differences in day are ignored: two starts
                // in the same month and year match.
                DateHelper.convertDateToAnotherFormat(selectedDate!!.start, "yyyy-MM-dd", "MMMM yyyy") == DateHelper.convertDateToAnotherFormat(timesheet.start, "yyyy-MM-dd", "MMMM yyyy")
            } else {
                // With no month chosen, keeps every timesheet whose start text differs from the
                // all label.
                timesheet.start != getString(R.string.all)
            }
        }

        val filteredByUser = filteredByDate.filter { timesheet ->
            if (findViewById<TextView>(R.id.tvUser).text != getString(R.string.all)) {
                timesheet.createdByName == findViewById<TextView>(R.id.tvUser).text
            } else {
                timesheet.createdByName != findViewById<TextView>(R.id.tvUser).text
            }
        }

        // Appends without clearing; every caller clears timesheetList first.
        timesheetList.addAll(filteredByUser)
        adapterOverdue.notifyDataSetChanged()
    }

    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        // The refresh spinner stops for either request code; the loader and toast depend on which
        // request failed.
        findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).isRefreshing = false

        when (requestCode) {
            APIRequestCode.CODE_GET_LIST -> {
                showLoader(false, "Downloading list...")
                showToastMessage(message)
                findViewById<RelativeLayout>(R.id.rlEmptyContainer).visibility = if (timesheetList.isNotEmpty()) View.GONE else View.VISIBLE
            }
            APIRequestCode.CODE_NOTIFY_REMINDER -> {
                showLoader(false, "")
                showToastMessage(message)
            }
        }
    }

    override fun handleCommonAPI(requestCode: Int) {}
    override fun handleRefreshToken() {}
    override fun handleNotification(message: String) {}

    override fun onRefresh() {
        // Pull-to-refresh reuses requestGetList, which also shows the loader.
        requestGetList()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun goToWeekPage(timesheet: Timesheet) {
        val intent = Intent(this, ActivityWeek::class.java)
        intent.putExtra("key-parcelable-timesheet", timesheet)
        // ACTIVITY_TIMESHEET is passed when the timesheet was created by the current user, ACTIVITY_OVERDUE otherwise. If the
        // user id is null the comparison succeeds only when createdBy is also null.
        intent.putExtra("activity-type", if (timesheet.createdBy == applicationClass.getSavedUserId()?.toInt()) CommonConstants.ACTIVITY_TIMESHEET else CommonConstants.ACTIVITY_OVERDUE)
        startActivity(intent)
    }

    private fun showLoader(isVisible: Boolean, message: String) {
        findViewById<TextView>(R.id.tvLoaderLabel).text = message
        findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun requestGetList() {
        showLoader(true, "Downloading list...")
        // The code is set on the shared handler before queuing, so the handler carries this
        // request's code.
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_LIST)
        val request = TimesheetAPI.getOverdueTimesheets(APIRequestCode.CODE_GET_LIST, this, errorResponseHandler)
        // The shared tag lets onDestroy cancel this request together with any pending reminder
        // request.
        request.setTag("OVERDUE-PAGE-TAG")

        requestQueue.add(request)
    }

    private fun requestReminder(timeSheetList: MutableList<Timesheet>) {
        showLoader(true, "Sending reminder...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_NOTIFY_REMINDER)
        // Sends all selected timesheets in one request; on success only a toast is shown, and
        // selection mode and ticks stay as they were.
        val request = TimesheetAPI.notifyTimesheet(APIRequestCode.CODE_NOTIFY_REMINDER, timeSheetList, this, errorResponseHandler)
        request.setTag("OVERDUE-PAGE-TAG")

        requestQueue.add(request)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, including the first, so returning from the week page fetches a
        // fresh list.
        requestGetList()
        applicationClass.hasToRefresh(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending requests with this page's tag, so Volley delivers no callback to the
        // destroyed activity.
        requestQueue.cancelAll("OVERDUE-PAGE-TAG")
    }
}

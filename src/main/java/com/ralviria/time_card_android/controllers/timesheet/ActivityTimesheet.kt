/*
 * Shows the user's timesheets from the API, with a status filter applied on the server and a month
 * filter applied on the device. Each resume and pull-to-refresh calls requestGetList, which queues
 * a tagged Volley request. onSuccess stores the full result in timesheetListCopy, then refills
 * timesheetList, the list the adapter displays, with the chosen month applied. Filter dialogs
 * report picks through onRecyclerItemClick: a Timesheet at OPTION_TYPE_DATE sets the month, and a
 * String sets the status and triggers a new request. onDestroy cancels any request still pending
 * under the tag.
 */
package com.ralviria.time_card_android.controllers.timesheet

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentFilterOption
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Timesheet

import kotlinx.android.synthetic.main.activity_timesheet.*

class ActivityTimesheet : BaseActivity(), RecyclerViewClickListener<Any>,
    SwipeRefreshLayout.OnRefreshListener {

  private lateinit var requestQueue: RequestQueue
  private lateinit var applicationClass: ApplicationClass
  // This is the same list instance handed to AdapterTimesheet, so it is only cleared and refilled
  // in place, never reassigned, and each refill is followed by notifyDataSetChanged.
  private lateinit var timesheetList: MutableList<Timesheet>
  // Holds one timesheet per month, rebuilt just before the month dialog opens and passed to that
  // dialog as its options.
  private lateinit var filteredTimesheetList: MutableList<Timesheet>
  // Keeps the last full API result, so a month can be picked again without a new request.
  private lateinit var timesheetListCopy: MutableList<Timesheet>
  private lateinit var adapterTimesheet: AdapterTimesheet
  // Null means no status filter; the value is sent with every list request from refresh and
  // resume.
  private var selectedStatus: String? = null
  // The timesheet whose start month is the active month filter; null, or an item with a null id,
  // means all months.
  private var selectedDate: Timesheet? = null
  private lateinit var errorResponseHandler: ErrorResponseHandler

  // Must run before initViews, because initDayAdapter hands timesheetList to the adapter and an
  // unset lateinit list would throw.
  override fun initData(data: Intent) {
    applicationClass = ApplicationClass.instance!!
    requestQueue = applicationClass.getRequestQueue()
    errorResponseHandler = ErrorResponseHandler(this)
    timesheetList = mutableListOf()
    filteredTimesheetList = mutableListOf()
    timesheetListCopy = mutableListOf()
  }

  override fun initViews() {

    setActionBar()
    initDayAdapter()

    tvStatus.setOnClickListener(this)
    tvStatusLabel.setOnClickListener(this)
    tvMonthLabel.setOnClickListener(this)
    tvMonth.setOnClickListener(this)
    llDateSelection.setOnClickListener(this)
    llStatusSelection.setOnClickListener(this)
    swipeRereshLayout.setOnRefreshListener(this)
  }

  override fun handleNotification(message: String) {

  }

  override fun handleRefreshToken() {

  }

  override fun handleCommonAPI(requestCode: Int) {

  }

  // Month controls rebuild the per-month option list and open the month dialog, and status
  // controls open the status dialog; tvMonth and tvMonthLabel reuse the llDateSelection branch by
  // calling onClick again.
  override fun onClick(view: View) {
    super.onClick(view)
    when (view.id) {
      llDateSelection.id -> {

        filteredTimesheetList.clear()

        //Data retrieved from the api has to be filtered by month,
        //so first filter by distinct values in the list
        val monthsSeen = HashSet<String>()
        val timesheetDistinctList = mutableListOf<Timesheet>()
        for (timesheet in timesheetListCopy) {
          // HashSet.add returns false for a month already seen, so only the first timesheet of
          // each month is kept, in list order; with three weeks, two starting in one month and one
          // in the next, the first and third are kept.
          if (monthsSeen.add(
              DateHelper.convertDateToAnotherFormat(
                  timesheet.start,
                  "yyyy-MM-dd",
                  "MMMM yyyy"
              )
            )
          ) {
            timesheetDistinctList.add(timesheet)
          }
        }

        filteredTimesheetList.addAll(timesheetDistinctList)

        showDateSelection()
      }
      llStatusSelection.id -> showStatusSelection()
      tvStatus.id -> showStatusSelection()
      tvStatusLabel.id -> showStatusSelection()
      tvMonth.id -> onClick(llDateSelection)
      tvMonthLabel.id -> onClick(llDateSelection)
    }
  }

  // The position argument doubles as a source marker: OPTION_TYPE_DATE means a month from the
  // dialog, and any other position with a Timesheet is treated as a row tap.
  override fun onRecyclerItemClick(position: Int, item: Any) {
    if (item is Timesheet) {
      // OPTION_TYPE_DATE: a month was picked in the date filter dialog
      if (position == CommonConstants.OPTION_TYPE_DATE) {

        timesheetList.clear()

        // A Timesheet with a null id stands for the all-months choice, handled in the else branch.
        if (item.id != null) {
          selectedDate = item
          // Keeps weeks whose start or end month matches the chosen month, so a week that crosses
          // from one month into the next appears under both months.
          timesheetList.addAll(
            timesheetListCopy.filter { newObj ->
              (DateHelper.convertDateToAnotherFormat(
                  selectedDate!!.start,
                  "yyyy-MM-dd",
                  "MMMM yyyy"
                ) == DateHelper.convertDateToAnotherFormat(
                  newObj.start,
                  "yyyy-MM-dd",
                  "MMMM yyyy"
                )) || (
                  DateHelper.convertDateToAnotherFormat(
                      selectedDate!!.start,
                      "yyyy-MM-dd",
                      "MMMM yyyy"
                    ) == DateHelper.convertDateToAnotherFormat(
                      newObj.end,
                      "yyyy-MM-dd",
                      "MMMM yyyy"
                    ))
            }
          )
          tvMonth.text = DateHelper.convertDateToAnotherFormat(
              selectedDate!!.start,
              "yyyy-MM-dd",
              "MMMM yyyy"
          )
        } else {
          selectedDate = null
          timesheetList.addAll(timesheetListCopy)
          tvMonth.text = getString(R.string.all)
        }
        // Only the local list changes here; no request is made for a month change.
        adapterTimesheet.notifyDataSetChanged()

      } else {
        goToWeekPage(item)
      }
    } else if (item is String) {
      tvStatus.text = item
      // The label is shown as picked, but the all-status label maps to null, so the request
      // carries no status filter.
      selectedStatus = if (item == getString(R.string.all)) null else item
      requestGetList(selectedStatus)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    return when (item!!.itemId) {
      android.R.id.home -> {
        onBackPressed()
        this.finish()
        true
      }
      R.id.actionHome -> {
        goToDashboard()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    menuInflater.inflate(R.menu.menu_home, menu)
    return true
  }

  override fun getLayoutId(): Int {
    return R.layout.activity_timesheet
  }

  private fun setActionBar() {
    setSupportActionBar(toolbar)
    supportActionBar!!.setHomeButtonEnabled(true)
    supportActionBar!!.setHomeButtonEnabled(true)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.setTitle(R.string.dashboard_my_timesheets)
  }

  private fun initDayAdapter() {

    val weekLayoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

    // The adapter holds timesheetList itself, which is why later code mutates that list instead of
    // replacing it.
    adapterTimesheet = AdapterTimesheet(application, timesheetList, this)

    rvDays.setLayoutManager(weekLayoutManager)
    rvDays.adapter = adapterTimesheet
    rvDays.setHasFixedSize(true)
  }

  private fun showStatusSelection() {
    val bundle = Bundle()
    bundle.putInt("activity-type", CommonConstants.ACTIVITY_TIMESHEET)
    // The option type sent to the dialog comes back as the position in onRecyclerItemClick: OPTION_TYPE_DATE
    // for a month, and a String item for a status.
    bundle.putInt("option-type", CommonConstants.OPTION_TYPE_STATUS)
    val dialogFragment = DialogFragmentFilterOption.createInstance(bundle)
    dialogFragment.show(supportFragmentManager, "create dialog")
  }

  private fun showDateSelection() {
    val bundle = Bundle()
    bundle.putInt("activity-type", CommonConstants.ACTIVITY_TIMESHEET)
    bundle.putInt("option-type", CommonConstants.OPTION_TYPE_DATE)
    // The cast holds because mutableListOf creates an ArrayList; the dialog receives the per-month
    // list under the same key the week page uses.
    bundle.putParcelableArrayList("key-parcelable-timesheet", filteredTimesheetList as ArrayList<out Parcelable>)
    val dialogFragment = DialogFragmentFilterOption.createInstance(bundle)
    dialogFragment.show(supportFragmentManager, "create dialog")
  }

  private fun goToDashboard() {
    val intent = Intent(applicationContext, ActivityMainDashboard::class.java)
    // With CLEAR_TOP, an existing dashboard in the task is brought forward and the activities
    // above it are closed.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    startActivity(intent)
  }

  private fun goToWeekPage(timesheet: Timesheet) {
    val intent = Intent(this, ActivityWeek::class.java)
    intent.putExtra("key-parcelable-timesheet", timesheet)
    intent.putExtra("activity-type", CommonConstants.ACTIVITY_TIMESHEET)
    startActivity(intent)
  }

  override fun onSuccess(requestCode: Int, result: Any) {
    super.onSuccess(requestCode, result)
    when (requestCode) {
      APIRequestCode.CODE_GET_LIST -> {
        timesheetList.clear()

        timesheetListCopy.clear()
        timesheetListCopy.addAll(result as MutableList<Timesheet>)

        // The month filter is applied again after every reload, so a refresh or a status change
        // keeps the chosen month.
        if (selectedDate != null && selectedDate!!.id != null) {
          timesheetList.addAll(
            timesheetListCopy.filter { newObj ->
              DateHelper.convertDateToAnotherFormat(
                  selectedDate!!.start,
                  "yyyy-MM-dd",
                  "MMMM yyyy"
                ) == DateHelper.convertDateToAnotherFormat(
                  newObj.start,
                  "yyyy-MM-dd",
                  "MMMM yyyy"
                ) || DateHelper.convertDateToAnotherFormat(selectedDate!!.start, "yyyy-MM-dd", "MMMM yyyy") ==
                  DateHelper.convertDateToAnotherFormat(newObj.end, "yyyy-MM-dd", "MMMM yyyy")
            }
          )
        } else {
          // At this point result and timesheetListCopy hold the same items, so this fills the
          // visible list unfiltered.
          timesheetList.addAll(result)
        }

        //scroll to the current week
        val currentWeekStart = timesheetList.firstOrNull {
          // This is exact string equality on the raw start value, so it matches only when both
          // strings use the same format.
          it.start == DateHelper.currentWeekStartDate
        }
        if (currentWeekStart != null) {
          rvDays.scrollToPosition(timesheetList.indexOf(currentWeekStart))
        }

        adapterTimesheet.notifyDataSetChanged()

        // The message is still set on the label, but the loader is hidden.
        showLoader(false, "Downloading list...")

        swipeRereshLayout.isRefreshing = false
        // The empty-state view follows the filtered list, so a month with no weeks also shows it.
        rlEmptyContainer.visibility = if (timesheetList.isEmpty()) View.VISIBLE else View.GONE

      }
    }
  }

  // Failure leaves both lists untouched, so the previous rows stay visible with a toast, and the
  // spinner stops for any request code.
  override fun onFailed(requestCode: Int, message: String) {
    super.onFailed(requestCode, message)
    swipeRereshLayout.isRefreshing = false
    when (requestCode) {
      APIRequestCode.CODE_GET_LIST -> {
        showLoader(false, "Downloading list...")
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        rlEmptyContainer.visibility = if (timesheetList.isEmpty()) View.VISIBLE else View.GONE
      }
    }
  }

  override fun onRefresh() {
    requestGetList(selectedStatus)
  }

  private fun showLoader(isLoading: Boolean, message: String) {
    tvLoaderLabel.text = message
    llLoaderContainer.visibility = if (isLoading) View.VISIBLE else View.GONE
  }

  // Each call re-arms the shared error handler with CODE_GET_LIST before the request is built.
  private fun requestGetList(status: String?) {
    showLoader(true, "Downloading list...")

    // The shared error handler carries CODE_GET_LIST so that failures reach the CODE_GET_LIST branch of onFailed.
    errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_LIST)

    val jsonObjectRequest = TimesheetAPI.getList(
        APIRequestCode.CODE_GET_LIST,
        "user",
        status,
        this,
        errorResponseHandler
    )
    // This tag is the one onDestroy cancels, so every list request from this screen can be dropped
    // together.
    jsonObjectRequest.tag = "TIMESHEET-PAGE-TAG"
    requestQueue.add(jsonObjectRequest)
  }

  override fun onResume() {
    super.onResume()
    // Runs on first show and on every return, for example back from the week page, so the list is
    // always reloaded with the current status.
    requestGetList(selectedStatus)
    applicationClass.hasToRefresh(false)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Cancelled Volley requests do not deliver their callbacks, so late responses cannot touch
    // this screen's views after it is gone.
    requestQueue.cancelAll("TIMESHEET-PAGE-TAG")
  }
}

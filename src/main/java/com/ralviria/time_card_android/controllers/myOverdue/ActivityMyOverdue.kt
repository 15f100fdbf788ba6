/*
 * Shows the signed-in user's timesheets whose status is overdue or returned, reloading the list
 * from the server on every resume and on each swipe-to-refresh. initData creates the lists and
 * initViews binds the adapter to timesheetList, so both must run before any request result
 * arrives. requestGetList queues a tagged Volley request, and onSuccess or onFailed handles the
 * result by request code, refilling the shared list in place and redrawing the adapter. Tapping a
 * row opens ActivityWeek for that timesheet, and onDestroy cancels any request still pending under
 * the page tag.
 */
package com.ralviria.time_card_android.controllers.myOverdue

import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.timesheet.AdapterTimesheet
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Timesheet

import kotlinx.android.synthetic.main.activity_my_overdue.*

class ActivityMyOverdue: BaseActivity(), RecyclerViewClickListener<Any>, SwipeRefreshLayout.OnRefreshListener {

    //MARK: VARIABLES

    private lateinit var applicationClass: ApplicationClass
    private lateinit var errorResponseHandler: ErrorResponseHandler

    private lateinit var requestQueue: RequestQueue
    // Holds only the filtered rows and is the same list instance the adapter displays, so it is
    // cleared and refilled, never reassigned.
    private lateinit var timesheetList: MutableList<Timesheet>
    // Keeps the full unfiltered response of the last list request.
    private lateinit var timesheetListCopy: MutableList<Timesheet>

    private lateinit var adapterOverdue: AdapterTimesheet
    private lateinit var filteredTimesheetList: MutableList<Timesheet>

    //MARK: OVERRIDE METHODS

    override fun getLayoutId(): Int {
        return R.layout.activity_my_overdue
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
        }
    }

    override fun onSuccess(requestCode: Int, result: Any) {
        super.onSuccess(requestCode, result)
        when(requestCode) {
            APIRequestCode.CODE_GET_LIST -> {
                // Both lists are emptied first so each response replaces the previous rows instead
                // of being appended to them.
                timesheetList.clear()
                timesheetListCopy.clear()

                // For request CODE_GET_LIST the result is taken to be a collection of Timesheet; any other
                // type fails this cast.
                timesheetListCopy.addAll(result as Collection<Timesheet>)

                // Only overdue or returned timesheets are listed
                timesheetList.addAll(timesheetListCopy.filter {
                    timesheet ->
                        timesheet.status.equals(getString(R.string.status_overdue), true) || timesheet.status.equals(getString(R.string.status_returned))
                })
                // The adapter reads timesheetList directly, so one full redraw is enough after the
                // refill.
                adapterOverdue.notifyDataSetChanged()

                showLoader(false, "Downloading list...")
                swipeRereshLayout.isRefreshing = false
                // If, say, three timesheets come back and none is overdue or returned, the
                // filtered list is empty and the empty-state container is shown instead.
                rlEmptyContainer.visibility = if(timesheetList.isEmpty()) View.VISIBLE else View.GONE
            }
            APIRequestCode.CODE_NOTIFY_REMINDER -> {
                showLoader(false, "")
                showToastMessage(getString(R.string.successfully_sent_reminder))
                swipeRereshLayout.isRefreshing = false
            }
        }
    }

    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        // The spinner is stopped for every failed request, but the loader is hidden only for CODE_GET_LIST.
        swipeRereshLayout.isRefreshing = false
        when(requestCode) {
            APIRequestCode.CODE_GET_LIST -> {
                showLoader(false, "Downloading list...")
                Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
    override fun handleRefreshToken() {}
    override fun handleNotification(data: String) {}
    override fun handleCommonAPI(requestCode: Int) {}

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The !! throws if the menu item is null.
        return when(item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                finish()
                // Returning true marks the home press as handled.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onRefresh() {
        requestGetList()
    }

    override fun onRecyclerItemClick(position: Int, obj: Any) {
        // Any object that is not a Timesheet is ignored.
        when(obj) {
            is Timesheet -> {
                goToWeekPage(obj)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is fetched on every resume, so it also refreshes after returning from
        // ActivityWeek.
        requestGetList()
        applicationClass.hasToRefresh(false)
    }

    override fun initData(data: Intent) {
        // The !! throws if the application instance has not been set.
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)

        timesheetList = mutableListOf()
        timesheetListCopy = mutableListOf()
        filteredTimesheetList = mutableListOf()
    }

    override fun initViews() {
        setActionBar()
        // Needs timesheetList from initData to be assigned already, or the lateinit access throws.
        initDayAdapter()
        swipeRereshLayout.setOnRefreshListener(this)
    }

    private fun setActionBar() {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(R.string.dashboard_overdue_timesheets)
    }

    private fun initDayAdapter() {
        val layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)

        // The adapter keeps this list reference, which is why onSuccess changes it only in place.
        adapterOverdue = AdapterTimesheet(application, timesheetList, this)

        rvDays.layoutManager = layoutManager
        rvDays.adapter = adapterOverdue
        rvDays.setHasFixedSize(true)
    }

    //MARK: CUSTOM FUNCTIONS

    private fun showToastMessage(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    private fun goToWeekPage(timesheet: Timesheet) {
        val intent = Intent(this, ActivityWeek::class.java)
        intent.putExtra("key-parcelable-timesheet", timesheet)
        // ACTIVITY_MY_OVERDUE is passed through to ActivityWeek unchanged.
        intent.putExtra("activity-type", CommonConstants.ACTIVITY_MY_OVERDUE)
        startActivity(intent)
    }

    private fun showLoader(isVisible: Boolean, loaderLabel: String) {
        tvLoaderLabel.text = loaderLabel
        llLoaderContainer.visibility = if(isVisible) View.VISIBLE else View.GONE
    }

    //MARK: API

    private fun requestGetList()
    {
        showLoader(true, "Downloading list...")

        // Matches the code passed to getList, so success and failure both report CODE_GET_LIST.
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_LIST)
        val api: Request<*> = TimesheetAPI.getList(APIRequestCode.CODE_GET_LIST, "user", null, this, errorResponseHandler)
        // The tag groups this request so that onDestroy can cancel it.
        api.tag = "OVERDUE-PAGE-TAG"
        requestQueue.add(api)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling pending requests stops Volley from delivering their callbacks after the views
        // are gone.
        requestQueue.cancelAll("OVERDUE-PAGE-TAG")
    }
}

/*
 * Shows the timesheets waiting for this user's approval and lets them approve or return them. A
 * status filter fetches the list from the server through the shared Volley queue, and onSuccess
 * keeps the raw response in timesheetListCopy. filterTimesheets rebuilds the displayed
 * timesheetList from that copy by month and user, then sorts it. In selection mode the user
 * approves or returns the checked items: a return waits for notes from a dialog, which calls back
 * into onReturnNotesAdded. Each successful update fetches the list again.
 */
package com.ralviria.time_card_android.controllers.approval

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentAddNotes
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentFilterOption
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.Timesheet

import java.util.ArrayList
import java.util.HashSet

import kotlinx.android.synthetic.main.activity_timesheet_approval.*

class ActivityApproval : BaseActivity(), RecyclerViewClickListener<Any>,
    SwipeRefreshLayout.OnRefreshListener {
    // Every request added here is tagged "TO-APPROVE-PAGE-TAG", so onDestroy can cancel whatever
    // is still pending.
    private lateinit var requestQueue: RequestQueue
    private lateinit var applicationClass: ApplicationClass
    private var selectedDate: Timesheet? = null
    private lateinit var errorResponseHandler: ErrorResponseHandler
    private lateinit var adapterApprovalItem: AdapterApprovalItem
    // Status sent with each list request, where null means all statuses; it also decides the sort
    // direction in filterTimesheets.
    private var selectedFilterStatus: String? = null
    // Last server response, unfiltered; the user and month filters always start from this list, so
    // they can be changed without a new request.
    private lateinit var timesheetListCopy: MutableList<Timesheet>
    // The displayed list the adapter was built with; it is only cleared and refilled in place,
    // followed by notifyDataSetChanged.
    private lateinit var timesheetList: MutableList<Timesheet>
    // One timesheet per creator, handed to the user selection dialog.
    private lateinit var filteredTimesheetList: MutableList<Timesheet>
    // Assigned in updateAllStatus before each update request, and read by the success message in
    // onSuccess.
    private lateinit var selectedStatus: String

    // initDayAdapter in initViews hands timesheetList to the adapter, so these lists must exist
    // before initViews runs.
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        filteredTimesheetList = ArrayList()
        timesheetListCopy = ArrayList()
        timesheetList = ArrayList()

        // Clears the flag that onResume checks, so a fresh screen does not take the early-exit
        // path.
        applicationClass.isFromApprovalProcess(false)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_timesheet_approval
    }

    override fun initViews() {
        // The screen starts filtered to submitted timesheets; the first request is sent from
        // onResume.
        selectedFilterStatus = getString(R.string.status_submitted)
        setActionBar()
        initDayAdapter()

        llUserSelection.setOnClickListener(this)
        tvUser.setOnClickListener(this)
        tvUserLabel.setOnClickListener(this)

        llStatusSelection.setOnClickListener(this)
        llSelectAll.setOnClickListener(this)
        tvStatusLabel.setOnClickListener(this)
        tvstatus.setOnClickListener(this)
        btnApprove.setOnClickListener(this)
        btnReject.setOnClickListener(this)
        tvSelectAction.setOnClickListener(this)
        swipeRereshLayout.setOnRefreshListener(this)

    }

    // Called both by the adapter for row taps and by the filter dialogs. The position argument
    // tells these sources apart.
    override fun onRecyclerItemClick(position: Int, item: Any) {
       if (item is Timesheet){
           // The position argument carries the dialog's option-type code (OPTION_TYPE_USER user, OPTION_TYPE_DATE date,
           // matching the values in showUserSelection and showDateSelection); other positions come
           // from a list tap and open the week page.
           if (position == CommonConstants.OPTION_TYPE_USER){
               // user selection
               timesheetList.clear()
               // The clear above is required because filterTimesheets appends rather than
               // replaces. A user choice whose id is null stands for "all users".
               if (item.id != null){
                   tvUser.text = item.createdByName
               }else{
                   tvUser.text = getString(R.string.all)
               }

               filterTimesheets()
           }else if (position != CommonConstants.OPTION_TYPE_DATE){
               // date option selections are ignored
               goToWeekPage(item)
           }

       }else if (item is String){
           // status filter selection
           tvstatus.text = item
           // Choosing the "all" label sends a null status.
           val status = if (item != getString(R.string.all)) item else null

           selectedFilterStatus = status
           // A status change fetches the list again from the server instead of filtering
           // timesheetListCopy locally.
           requestGetList(status)
       }
    }

    private fun setActionBar() {
        // APP BAR ------------------------------------------------------------------------------
        setSupportActionBar(toolbar)
        // Requires the toolbar set just above; without it supportActionBar would be null and this
        // would throw.
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(R.string.dashboard_for_approval)
        // APP BAR ------------------------------------------------------------------------------

    }

    private fun initDayAdapter() {
        val timeSheetLayoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL,false)
        adapterApprovalItem =
            AdapterApprovalItem(application, timesheetList, this)
        rvDays.layoutManager = timeSheetLayoutManager
        rvDays.adapter = adapterApprovalItem
        rvDays.setHasFixedSize(true)

    }

    // Appends to timesheetList without clearing it, so every caller clears the list first. Filters
    // by month, then by user, then sorts.
    private fun filterTimesheets(){
        val timesheetsFilterredByDate = ArrayList<Timesheet>()
        for (timesheet in timesheetListCopy){

            // Months are compared by reformatting both start values as "MMMM yyyy", so any two
            // days in the same month and year match. With no date chosen, every timesheet whose
            // start differs from the "all" label passes.
            val isDateMatched = if (selectedDate != null){
                val selectedMonth = DateHelper.convertDateToAnotherFormat(selectedDate!!.start,
                    "yyyy-MM-dd", "MMMM yyyy")

                val timesheetMonth = DateHelper.convertDateToAnotherFormat(timesheet.start,
                    "yyyy-MM-dd", "MMMM yyyy")

                selectedMonth == timesheetMonth

            } else {
                timesheet.start != getString(R.string.all)
            }

            if (isDateMatched){
                timesheetsFilterredByDate.add(timesheet)
            }
        }

        val timesheetsFilterredByUser = ArrayList<Timesheet>()
        for (timesheet in timesheetsFilterredByDate){

            // With a user name shown, only that creator's timesheets pass. With the "all" label
            // shown, every timesheet whose creator name differs from that label passes.
            val isUserMatched = if (tvUser.text != getString(R.string.all)){
                timesheet.createdByName == tvUser.text
            }else{
                timesheet.createdByName != tvUser.text
            }
            if (isUserMatched){
                timesheetsFilterredByUser.add(timesheet)
            }
        }

        timesheetList.addAll(timesheetsFilterredByUser)

        // Approved and posted lists show the newest first, and every other status shows the oldest
        // first. start is parsed as "yyyy-MM-dd" above, so string order here follows date order.
        when {
            selectedFilterStatus == getString(R.string.status_approved) || selectedFilterStatus ==  getString(
                R.string.status_posted) -> {

                // sort descending
                if (timesheetList.size > 1){
                    timesheetList.sortWith(Comparator { o1, o2 -> compareValues(o2.start,o1.start) })
                }
            }
            timesheetList.size > 1 -> {
                // sort ascending
                timesheetList.sortWith(Comparator { o1, o2 -> compareValues(o1.start,o2.start) })
            }
        }
        adapterApprovalItem.notifyDataSetChanged()
    }

    // Marks or clears every displayed timesheet, then redraws the rows.
    private fun selectAllTimesheet(isSelected: Boolean){
        for (timesheet in timesheetList)
            timesheet.isSelected = isSelected

        adapterApprovalItem.notifyDataSetChanged()
    }

    // The newStatus string becomes the status on each selected timesheet, so it has to match the
    // resource strings the rest of the screen compares against.
    private fun updateAllStatus(newStatus: String){

        selectedStatus = newStatus

        val timeSheets = timesheetList
            .filter { it.isSelected }

        // Nothing selected: the user sees a toast and no request is sent.
        if (timeSheets.isEmpty()){
            showToastMessage(getString(R.string.error_no_timesheet_selected))
        }else{

            for (timesheet in timeSheets){
                // Status is changed on the local items before the request. For returns it is set
                // in onReturnNotesAdded, once the notes exist, so a cancelled dialog changes none.
                if (newStatus != getString(R.string.status_returned)) timesheet.status = newStatus
            }

            // A return cannot go out without notes, so the request waits for the notes dialog.
            if (newStatus == getString(R.string.status_returned)){
                showAddReturnCommentDialog()
            }else{
                requestUpdateStatus(timeSheets, null)
            }


        }
    }

    // The dialog is told it was opened from the approval screen; the notes it collects come back
    // through onReturnNotesAdded.
    private fun showAddReturnCommentDialog(){
        val args = Bundle()
        args.putInt("activity-type", CommonConstants.ACTIVITY_APPROVAL)
        val dialogFragmentAddNotes = DialogFragmentAddNotes.createInstance(args)
        dialogFragmentAddNotes.isCancelable = true
        dialogFragmentAddNotes.show(supportFragmentManager, "create dialog")
    }

    // Reads the selection again at callback time, so any change made while the dialog was open is
    // what gets returned.
    fun onReturnNotesAdded(notes: String){

        val timeSheets = timesheetList
            .filter { it.isSelected }
        for (timesheet in timeSheets){
            timesheet.status = getString(R.string.status_returned)
        }
        requestUpdateStatus(timeSheets, notes)
    }


    override fun onClick(view: View) {
        super.onClick(view)

        when (view.id){

            llSelectAll.id -> {
                // The label's current text picks the direction: "select all" marks every row, and
                // then the label flips to the opposite action.
                selectAllTimesheet(tvSelectAllLabel.text == getString(R.string.select_all))

                tvSelectAllLabel.text = if (tvSelectAllLabel.text == getString(R.string.select_all))
                    getString(R.string.deselect_all) else getString(R.string.select_all)
            }
            btnApprove.id -> {
                updateAllStatus(getString(R.string.status_approved))
            }
            btnReject.id -> {
                updateAllStatus(getString(R.string.status_returned))
            }
            tvSelectAction.id -> {

                // Toggles selection mode. Leaving it clears every isSelected flag, so a later
                // approve or return cannot act on checks the user can no longer see.
                if (tvSelectAction.text == getString(R.string.select_label)){
                    tvSelectAction.text = getString(R.string.cancel)
                    tvSelectAction.setBackgroundResource(R.drawable.bg_gradient_red)
                    llActionContainer.visibility = View.VISIBLE
                    llSelectAll.visibility = View.VISIBLE

                    adapterApprovalItem.updateSelectionState(true)
                    adapterApprovalItem.notifyDataSetChanged()
                }else{
                    tvSelectAction.text = getString(R.string.select_label)
                    tvSelectAction.setBackgroundResource(R.drawable.bg_gradient_blue)
                    llActionContainer.visibility = View.GONE
                    llSelectAll.visibility = View.GONE

                    for (timesheet in timesheetList){
                        timesheet.isSelected = false
                    }

                    adapterApprovalItem.updateSelectionState(false)
                    adapterApprovalItem.notifyDataSetChanged()
                }
            }

            llStatusSelection.id,
            tvstatus.id,
            tvStatusLabel.id -> {

                showStatusSelection()
            }
            llUserSelection.id -> {

                // Keeps the first timesheet of each creator name, because HashSet.add returns
                // false for a name already seen. For creators A, B, A the list becomes A, B, and
                // every null name shares a single entry.
                filteredTimesheetList.clear()
                val seen = HashSet<String?>()
                val firstTimesheetPerUser = arrayListOf<Timesheet>()

                for (item: Timesheet in timesheetListCopy) {
                    if (seen.add(item.createdByName)) {
                        firstTimesheetPerUser.add(item)
                    }
                }
                filteredTimesheetList.addAll(firstTimesheetPerUser)
                showUserSelection()

            }
            tvUser.id,
            tvUserLabel.id -> {

                // Both user labels act exactly like the user selection row.
                onClick(llUserSelection)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The up button closes the screen. Any other item goes to the default handling.
        when (item!!.itemId) {
            android.R.id.home -> {
                onBackPressed()
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // A pull to refresh keeps the current status filter.
    override fun onRefresh() {
        requestGetList(selectedFilterStatus)
    }

    private fun showDateSelection(){
        val args = Bundle()
        args.putInt("activity-type", CommonConstants.ACTIVITY_APPROVAL)
        args.putInt("option-type", CommonConstants.OPTION_TYPE_DATE)
        args.putParcelableArrayList("key-parcelable-timesheet", filteredTimesheetList as ArrayList<out Parcelable>)
        DialogFragmentFilterOption.createInstance(args)
            .show(supportFragmentManager, "create dialog")
    }

    private fun showUserSelection(){
        val args = Bundle()
        args.putInt("activity-type", CommonConstants.ACTIVITY_APPROVAL)
        args.putInt("option-type", CommonConstants.OPTION_TYPE_USER)
        args.putParcelableArrayList("key-parcelable-timesheet", filteredTimesheetList as ArrayList<out Parcelable>)
        DialogFragmentFilterOption.createInstance(args).show(supportFragmentManager, "create dialog")
    }

    private fun showStatusSelection(){
        val args = Bundle()
        args.putInt("activity-type", CommonConstants.ACTIVITY_APPROVAL)
        args.putInt("option-type", CommonConstants.OPTION_TYPE_STATUS)
        DialogFragmentFilterOption.createInstance(args).show(supportFragmentManager, "create dialog")
    }


    // The same container serves both loading and hiding; message only matters while it is visible.
    private fun showLoader(isLoading: Boolean, message: String) {

        tvLoaderLabel.text = message
        llLoaderContainer.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun goToWeekPage(timesheet: Timesheet) {

        val intent = Intent(this,ActivityWeek::class.java)
        intent.putExtra("key-parcelable-timesheet", timesheet)
        intent.putExtra("activity-type", CommonConstants.ACTIVITY_APPROVAL)
        startActivity(intent)
    }

    override fun handleCommonAPI(requestedCode: Int) {
    }

    override fun handleRefreshToken() {
    }
    override fun handleNotification(message: String) {
    }

    override fun onSuccess(requestedCode: Int, response: Any) {
        super.onSuccess(requestedCode, response)

        when (requestedCode){

            APIRequestCode.CODE_GET_LIST ->{

                timesheetList.clear()
                timesheetListCopy.clear()
                // The response is cast to a list of Timesheet with no check. Both lists are
                // cleared first, so a refresh replaces the data and never adds to it.
                timesheetListCopy.addAll(response as MutableList<Timesheet>)
                filterTimesheets()

                showLoader(false, "Downloading list...")
                swipeRereshLayout.isRefreshing = false

                // The empty view depends on the filtered list, so a response whose items are all
                // filtered out still shows it.
                rlEmptyContainer.visibility = if (timesheetList.isNotEmpty()) View.GONE else View.VISIBLE
            }

            APIRequestCode.CODE_UPDATE_STATUS -> {
                showLoader(false, "")
                val messageTitle = getString(R.string.message_successfully_updated)
                // The chosen status text is put straight into the message, for example "You have
                // successfully X the timesheet!" for a status X.
                val messageBody = String.format("You have successfully %s the timesheet!", selectedStatus)
                showDialogMessage(messageTitle, messageBody)

                // The list is fetched again after an update, so updated items leave or move
                // according to the current status filter.
                requestGetList(selectedFilterStatus)
                swipeRereshLayout.isRefreshing = false
            }
        }
    }

    // For any failed request the loader and refresh spinner stop and a toast appears. Only failed
    // updates also show a dialog.
    override fun onFailed(requestedCode: Int, message: String) {
        super.onFailed(requestedCode, message)
        showLoader(false, "Downloading list...")
        showToastMessage(message)
        swipeRereshLayout.isRefreshing = false
        rlEmptyContainer.visibility = if (timesheetList.isNotEmpty()) View.GONE else View.VISIBLE

        when (requestedCode){

            APIRequestCode.CODE_UPDATE_STATUS -> {
                val messageTitle = getString(R.string.message_failed_to_update)
                showDialogMessage(messageTitle, message)
            }
        }
    }

    private fun requestGetList(status: String?) {
        showLoader(true,"Downloading list...")
        // A single error handler serves both request types, so its request code is set just before
        // each request is queued.
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_LIST)
        val getListRequest: Request<*> = TimesheetAPI.getList(
            APIRequestCode.CODE_GET_LIST,
            "approver",
            status, this, errorResponseHandler)

        // The shared tag lets onDestroy cancel list and update requests together.
        getListRequest.tag = "TO-APPROVE-PAGE-TAG"
        requestQueue.add(getListRequest)
    }

    private fun requestUpdateStatus(timeSheetList: List<Timesheet>, notes: String?){
        showLoader(true, "Updating status...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_UPDATE_STATUS)
        val postRequest: Request<*> = TimesheetAPI.updateSheetData(
            APIRequestCode.CODE_UPDATE_STATUS,
            timeSheetList, notes, this, errorResponseHandler
        )

        postRequest.tag = "TO-APPROVE-PAGE-TAG"
        requestQueue.add(postRequest)
    }

    private fun showToastMessage(message: String?){
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    // Also runs on first open, so the initial list comes from here. When the application flag is
    // set, it is cleared first so it acts only once.
    override fun onResume() {
        super.onResume()

        if (applicationClass.isFromApproval()){
            applicationClass.isFromApprovalProcess(false)

            // If the screen held exactly one timesheet when the flag was set, it closes instead of
            // fetching again.
            if (timesheetList.size == 1){

                onBackPressed()
                return
            }
        }
        requestGetList(selectedFilterStatus)
        // Clears the application-wide refresh flag, since a fresh list has just been requested.
        applicationClass.hasToRefresh(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops pending requests, so no response arrives after the views are gone.
        requestQueue.cancelAll("TO-APPROVE-PAGE-TAG")
    }
}

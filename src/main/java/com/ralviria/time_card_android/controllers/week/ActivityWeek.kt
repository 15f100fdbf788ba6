/*
 * Shows one week's timesheet: a header with the date range, status, total hours and comment count,
 * two tabs that switch between a per-day list and a per-task list, and action buttons that change
 * with the screen that opened it. Data loads in two steps: requestGetDetails fetches the timesheet
 * for a date range, its CODE_GET_DETAILS success calls requestGetTask, and the CODE_GET_TASK
 * success fills taskList, recomputes the total and rebuilds dayList day by day. Every request goes
 * onto the shared Volley queue under the tag "WEEK-PAGE-TAG", and results are handled by request
 * code in onSuccess and onFailed. selectedTimesheet is the state almost every handler reads, so
 * initData and initViews must set it before any click or refresh can run. Status changes and
 * comment dialogs report back through application-wide flags that onResume and the Int branch of
 * onRecyclerItemClick check.
 */
package com.ralviria.time_card_android.controllers.week

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.google.android.material.tabs.TabLayout
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentAddNotes
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.today.DialogFragmentAddComment
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.helpers.StringHelper
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.DayContainer
import com.ralviria.time_card_android.models.Task
import com.ralviria.time_card_android.models.Timesheet

import kotlinx.android.synthetic.main.activity_timesheet_overview.*

class ActivityWeek : BaseActivity(), RecyclerViewClickListener<Any>,
    SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {

    // Application-wide holder of the refresh and approval flags that this screen shares with
    // others, and the source of the user's minimum weekly hours and the request queue.
    private lateinit var applicationClass: ApplicationClass

    // Displays dayList in rvDays; it holds the list itself, so initDayList refills that same list
    // in place and then notifies it.
    private lateinit var adapterWeekItem: AdapterWeekItem
    // Displays taskList (not taskOverViewList) in rvPerTask and reports row and comment clicks
    // back through onRecyclerItemClick.
    private lateinit var adapterTaskOverview: AdapterTaskOverview
    // One DayContainer per calendar day from the sheet's start to its end, both included, rebuilt
    // by initDayList after each task or detail load.
    private lateinit var dayList: MutableList<DayContainer>
    // Filled only by the CODE_GET_TASK response; it is cleared and refilled rather than reassigned
    // because adapterTaskOverview keeps a reference to this same list.
    private lateinit var taskList: MutableList<Task>
    private lateinit var taskOverViewList: MutableList<Task>

    // Day whose name and date are handed to ActivityToday; task clicks set it to the first day of
    // the week.
    private var selectedDay: DayContainer? = null
    // Set by initDayItem when a built day's formatted date matches DateHelper.currentDate, and
    // used to scroll the day list to today.
    var currentDate: DayContainer? = null
    // Status held before the last requestUpdateStatus call, so a failed update can restore it.
    private var previousStatus = ""

    // Timesheet shown on this screen: taken from the intent, or a current-week placeholder built
    // by initSelectedTimesheet, and replaced when a details response carries an id.
    private var selectedTimesheet: Timesheet? = null
    // Task whose comment dialog was opened last, so the comment count that comes back later can be
    // written to the right row.
    private var selectedTask: Task? = null

    // Compared in setOptionView against the CommonConstants ACTIVITY_ values and forwarded
    // unchanged to ActivityToday.
    private var parentPage: Int? = null //Page from the previous activity
    private var tempParentPage: Int? = null //Backup variable for the parentPage
    private var parentId: String? = null

    // True when the comment dialog was opened for the whole timesheet (llAddComment), false when
    // it was opened for a task; decides where a returned comment count is stored.
    private var isFromParentComment = false
    // True for approve and reject, false for the status button; CODE_UPDATE_STATUS success uses it
    // to choose the admin dialog path or the in-place refresh path.
    private var isFromAdminOption = false

    //API call used
    private lateinit var requestQueue: RequestQueue
    // One handler is shared by all requests; each request method sets its request code on it right
    // before building the request.
    private lateinit var errorResponseHandler: ErrorResponseHandler

    // Dispatches on the clicked object's type: a DayContainer opens that day, a Task opens its
    // notes or the first day, and an Int is taken as an updated comment count.
    override fun onRecyclerItemClick(position: Int, obj: Any) {
        when (obj) {
            is DayContainer -> {
                selectedDay = obj
                goToTodayPage()
            }
            is Int -> {
                // The count is only applied while the application refresh flag is set; otherwise
                // the Int is ignored.
                if (applicationClass.getHasToRefresh()) {
                    when {
                        isFromParentComment -> {
                            selectedTimesheet!!.numberOfComments = obj
                        }
                        else -> {
                            selectedTask!!.numberOfComments = obj
                            // Redraws only the row at the selected task's position in taskList,
                            // the list the adapter shows.
                            adapterTaskOverview.notifyItemChanged(taskList.indexOf(selectedTask!!))
                            // The sheet's task-comment total is recounted from all tasks, with
                            // null counted as 0; tasks holding 2, null and 3 comments give 5.
                            selectedTimesheet!!.numberOfTaskComment = taskList.sumBy { it.numberOfComments ?: 0 }
                        }
                    }
                    // Redraws the header so the comment badge shows the new count.
                    setSelectedTimeSheet()
                }
            }
            is Task -> {
                selectedTask = obj
                // For tasks, position carries an option code rather than a row index:
                // OPTION_TYPE_NOTES opens the notes dialog, and any other value opens the today
                // page.
                when (position) {
                    //Comment click
                    CommonConstants.OPTION_TYPE_NOTES -> {
                        isFromParentComment = false
                        // The task id becomes the dialog's child id, and the timesheet id is added
                        // as the parent id in showNotesDialog.
                        showNotesDialog(selectedTask!!.id)
                    }
                    else -> {
                        if (dayList.isNotEmpty()) {
                            // If dayList is empty, selectedDay keeps whatever it held before,
                            // which may be null.
                            selectedDay = dayList[0] //First day of the week
                        }
                        goToTodayPage()
                    }
                }
            }
        }
    }

    // Routes button clicks; approve and reject set isFromAdminOption to true, and the status
    // button sets it to false before any request is sent.
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            btnUpdateStatus.id -> {
                isFromAdminOption = false
                val status = when {

                    // A sheet that is already submitted or approved shows a "return" label on this
                    // button (set in setSelectedTimeSheet), so the click asks for a return comment
                    // instead, and onReturnNotesAdded then sends the returned status.
                    selectedTimesheet!!.status == getString(R.string.status_submitted) ||
                            selectedTimesheet!!.status == getString(R.string.status_approved) -> {
                        showAddReturnCommentDialog()
                        return
                    }

                    // Submitting is blocked while the total is under the user's set hours; a total
                    // of 32 against a target of 40 shows "Please complete atleast 40 hours" and
                    // sends nothing.
                    selectedTimesheet!!.total!! < applicationClass.getUserSetHour() -> {
                        val message = String.format("Please complete atleast %s hours",
                            applicationClass.getUserSetHour().toString())
                        showToastMessage(message)
                        return
                    }

                    else -> {
                        // Every other status, including open, returned and overdue, is submitted.
                        getString(R.string.status_submitted)
                    }
                }

                requestUpdateStatus(status, null)
            }

            btnApprove.id -> {
                // Approve sends the approved status with no comment.
                isFromAdminOption = true
                val status = getString(R.string.status_approved)
                requestUpdateStatus(status, null)
            }

            btnReject.id -> {
                isFromAdminOption = true
                // Reject reuses the return-comment dialog, and its callback sends the returned
                // status with the comment.
                showAddReturnCommentDialog()
            }

            btnSendReminder.id -> {
                // Sends a reminder for the selected timesheet only.
                requestReminder()
            }

            llAddComment.id -> {
                isFromParentComment = true
                // Opens the comment dialog for the timesheet itself; 0 is still put into the
                // bundle as the child id.
                showNotesDialog(0)
            }

            btnCopyPrevious.id -> {
                // Copies into the sheet's current start and end range; on success the response id
                // replaces the sheet id before details are reloaded.
                requestCopyPreviousTask(selectedTimesheet?.start!!, selectedTimesheet?.end!!)
            }
        }
    }

    // Matches the tab by its text: the week overview title shows the day list, and any other tab
    // shows the task list.
    override fun onTabSelected(tab: TabLayout.Tab?) {
        when (tab?.text!!) {
            getString(R.string.timesheet_week_overview) -> {
                rvDays.visibility = View.VISIBLE
                rvPerTask.visibility = View.GONE
            }
            else -> {
                rvDays.visibility = View.GONE
                rvPerTask.visibility = View.VISIBLE
            }
        }
    }

    // Reselecting or leaving a tab changes nothing; only onTabSelected switches the lists.
    override fun onTabReselected(tab: TabLayout.Tab?) {}
    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    /** Creates a default menu item (like action bar options) */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflates the menu that holds actionHome, which onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    /** Set the functionality when an item is selected */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // android.R.id.home is the up arrow enabled in setActionBar; actionHome opens the
        // dashboard; anything else goes to the superclass.
        return when (item!!.itemId) {

            //The back button in the action bar
            android.R.id.home -> {
                onBackPressed()
                finish()
                true
            }

            //When the home icon is clicked
            R.id.actionHome -> {
                // Returns to the dashboard through goToDashboard, which clears the activities
                // above it when it is already in the back stack.
                goToDashboard()
                true
            }

            //Default handler
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Pull to refresh reloads details first; a sheet with an id then triggers the task reload from
    // the CODE_GET_DETAILS response.
    override fun onRefresh() {
        // A placeholder id containing a minus sign is sent as null by requestGetDetails, so only
        // the dates are given for such a sheet.
        requestGetDetails(selectedTimesheet?.start!!, selectedTimesheet?.end!!,
            selectedTimesheet!!.id.toString())
    }

    /**Method called after adding a return comment with its corresponding action */
    fun onReturnNotesAdded(notes: String) {
        // The return comment becomes the commentReply of the status update, used by both the
        // reject button and the return action on the status button.
        val status = getString(R.string.status_returned)
        requestUpdateStatus(status, notes)
    }

    // Must run before initViews, which reads selectedTimesheet, parentPage and the lists set here.
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)

        dayList = ArrayList()
        taskList = ArrayList()
        taskOverViewList = ArrayList()
        // Null when the extra is missing, and initViews then builds a current-week placeholder.
        selectedTimesheet = data.getParcelableExtra("key-parcelable-timesheet")
        // A missing "activity-type" defaults to ACTIVITY_WEEK, which falls into the current-timesheet branch
        // of setOptionView.
        parentPage = data.getIntExtra("activity-type", CommonConstants.ACTIVITY_WEEK)
        tempParentPage = parentPage
    }

    // Binds click listeners and adapters, then shows either the timesheet passed in or a
    // placeholder for the current week.
    override fun initViews() {
        btnUpdateStatus.setOnClickListener(this)
        btnApprove.setOnClickListener(this)
        btnReject.setOnClickListener(this)
        btnSendReminder.setOnClickListener(this)
        llAddComment.setOnClickListener(this)
        btnCopyPrevious.setOnClickListener(this)
        swipeRereshLayout.setOnRefreshListener(this)

        // Adapters are bound to the still-empty lists; later responses fill those lists and notify
        // the adapters.
        initDayAdapter()
        initTaskOverViewAdapter()
        initTabLayoutItems()

        setActionBar()
        // setOptionView runs before setSelectedTimeSheet because the status-based header can
        // override some of the visibilities chosen by parent page.
        setOptionView()

        // A passed-in sheet is shown at once and only its tasks are fetched; without one, a
        // placeholder is shown and details are fetched first, which then triggers the task fetch.
        selectedTimesheet?.let { timesheet ->
            setSelectedTimeSheet()
            requestGetTask(timesheet.id.toString())
        } ?: run {
            initSelectedTimesheet()
            setSelectedTimeSheet()
            requestGetDetails(selectedTimesheet?.start!!, selectedTimesheet?.end!!,
                selectedTimesheet!!.id.toString())
        }
    }

    /** Initialization of the Tab items */
    private fun initTabLayoutItems() {
        // Clearing first means the tabs are not added twice if this runs again.
        tabs.removeAllTabs()
        tabs.addTab(tabs.newTab().setText(getString(R.string.timesheet_week_overview)))
        tabs.addTab(tabs.newTab().setText(getString(R.string.timesheet_tasks_overview)))
        // The listener is attached after the tabs are added, so the automatic selection of the
        // first tab does not reach onTabSelected; the initial visibility of the two lists comes
        // from the layout.
        tabs.addOnTabSelectedListener(this)
    }

    /** Sets up the toolbar or action bar */
    private fun setActionBar() {
        // The toolbar becomes the action bar so the up arrow and menu reach onOptionsItemSelected.
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setTitle(R.string.dashboard_current)
    }

    /**Sets the visibility of the view items depending on the parentPage */
    private fun setOptionView() {
        // Chooses buttons, labels and toolbar title from parentPage; called again after task loads
        // and after a non-admin status update.
        when (parentPage) {

            //for approval
            CommonConstants.ACTIVITY_APPROVAL -> {
                llApprovalAction.visibility = View.VISIBLE
                btnUpdateStatus.visibility = View.GONE
                btnCopyPrevious.visibility = View.GONE
                btnSendReminder.visibility = View.GONE
                toolbar.title = getString(R.string.dashboard_for_approval)
                tvStatus.visibility = View.VISIBLE
                tvName.visibility = View.VISIBLE

                // On the approval screen the status narrows it further: approved shows the button
                // as "return", submitted keeps approve and reject, and every other status hides
                // both.
                selectedTimesheet?.let {
                    when {
                        it.status == getString(R.string.status_approved) -> {
                            btnUpdateStatus.visibility = View.VISIBLE
                            btnUpdateStatus.text = getString(R.string.status_return)
                        }

                        it.status == getString(R.string.status_submitted) -> {
                            llApprovalAction.visibility = View.VISIBLE
                        }

                        else -> {
                            llApprovalAction.visibility = View.GONE
                            btnUpdateStatus.visibility = View.GONE
                        }
                    }
                }
            }

            //for all overdue
            CommonConstants.ACTIVITY_OVERDUE -> {
                // Overdue lists for all users only allow sending a reminder; status and
                // name-of-creator visibility follow from viewing someone else's sheet.
                llApprovalAction.visibility = View.GONE
                btnUpdateStatus.visibility = View.GONE
                btnCopyPrevious.visibility = View.GONE
                btnSendReminder.visibility = View.VISIBLE
                toolbar.title = getString(R.string.dashboard_all_overdue)
                tvStatus.visibility = View.GONE
                tvName.visibility = View.VISIBLE
            }

            //for overdue
            CommonConstants.ACTIVITY_MY_OVERDUE -> {
                // These branches leave btnCopyPrevious untouched; isCopyPreviousVisible sets it
                // from the task count.
                llApprovalAction.visibility = View.GONE
                btnUpdateStatus.visibility = View.VISIBLE
                btnSendReminder.visibility = View.GONE
                toolbar.title = getString(R.string.dashboard_overdue_timesheets)
                tvStatus.visibility = View.VISIBLE
                tvName.visibility = View.GONE
            }

            //for my timesheet
            CommonConstants.ACTIVITY_TIMESHEET -> {
                llApprovalAction.visibility = View.GONE
                btnUpdateStatus.visibility = View.VISIBLE
                btnSendReminder.visibility = View.GONE
                toolbar.title = getString(R.string.dashboard_my_timesheets)
                tvStatus.visibility = View.VISIBLE
                tvName.visibility = View.GONE
            }

            //for current
            else -> {
                llApprovalAction.visibility = View.GONE
                btnUpdateStatus.visibility = View.VISIBLE
                btnSendReminder.visibility = View.GONE
                toolbar.title = getString(R.string.dashboard_current)
                tvStatus.visibility = View.VISIBLE
                tvName.visibility = View.GONE
            }
        }
    }

    /** Initialization of the days adapter */
    private fun initDayAdapter() {
        // Both lists scroll vertically and are not reversed.
        val dayLayoutManager = LinearLayoutManager(applicationContext,
            LinearLayoutManager.VERTICAL, false)
        // The adapter receives this activity as its click listener, so day taps come back as
        // DayContainer objects.
        adapterWeekItem = AdapterWeekItem(application, dayList, this)
        rvDays.layoutManager = dayLayoutManager
        rvDays.adapter = adapterWeekItem
        // Fixed size lets RecyclerView skip relayout of the list itself when adapter contents
        // change.
        rvDays.setHasFixedSize(true)
    }

    /** Initialization of the task overview adapter */
    private fun initTaskOverViewAdapter() {
        val taskOverViewLayoutManager = LinearLayoutManager(applicationContext,
            LinearLayoutManager.VERTICAL, false)
        adapterTaskOverview = AdapterTaskOverview(application, taskList, this)
        rvPerTask.layoutManager = taskOverViewLayoutManager
        rvPerTask.adapter = adapterTaskOverview
        rvPerTask.setHasFixedSize(true)
    }

    /** Used to initialize a default open timesheet for the current week */
    private fun initSelectedTimesheet() {
        // Placeholder for a week that may have no sheet yet; its negative id has a minus sign in
        // string form, which requestGetDetails and showNotesDialog check for.
        selectedTimesheet = Timesheet()
        selectedTimesheet!!.id = -2222
        selectedTimesheet!!.start = DateHelper.currentWeekStartDate
        selectedTimesheet!!.end = DateHelper.currentWeekEndDate
        selectedTimesheet!!.status = getString(R.string.status_open)
        // Starts at zero until a task response recomputes it.
        selectedTimesheet!!.total = 0.0
    }

    //Used to go to the dashboard activity
    private fun goToDashboard() {
        val dashIntent = Intent(applicationContext, ActivityMainDashboard::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing dashboard instead of
        // stacking a new one on top.
        dashIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(dashIntent)
    }

    /** Used to go to the TodayActivity */
    private fun goToTodayPage() {
        // ActivityToday gets the chosen day, the full task list, the timesheet and the parent
        // page, so it can show and edit the same week.
        val todayIntent = Intent(this, ActivityToday::class.java)
        todayIntent.putExtra("key-selected-day", selectedDay?.day)
        todayIntent.putExtra("key-selected-date", selectedDay?.date)
        // The cast holds because initData created taskList as an ArrayList.
        todayIntent.putParcelableArrayListExtra("key-task-list", taskList as ArrayList<Task>)
        todayIntent.putExtra("key-timesheet-details", selectedTimesheet)
        todayIntent.putExtra("activity-type", parentPage)
        startActivity(todayIntent)
    }

    /**Used to set the status header and change between colors depending on the timesheet status */
    private fun setSelectedTimeSheet() {
        // Builds the header from selectedTimesheet and applies status colors and button labels;
        // does nothing while the sheet is null.
        selectedTimesheet?.let {  timesheet ->
            val startMonth = DateHelper.convertDateToAnotherFormat(timesheet.start, "yyyy-MM-dd", "MM")
            val endMonth = DateHelper.convertDateToAnotherFormat(timesheet.end, "yyyy-MM-dd", "MM")
            // Months are compared by their "MM" number only: if they match, the result has the
            // shape "MMMM dd - dd, yyyy"; otherwise both full dates are shown on two lines.
            if (startMonth == endMonth) {
                val display = java.lang.String.format("%s - %s",
                    DateHelper.convertDateToAnotherFormat(timesheet.start, "yyyy-MM-dd", "MMMM dd"),
                    DateHelper.convertDateToAnotherFormat(timesheet.end, "yyyy-MM-dd", "dd, yyyy"))
                tvDate.text = display
            } else {
                val display = java.lang.String.format("%s - \n%s",
                    DateHelper.convertDateToAnotherFormat(timesheet.start, "yyyy-MM-dd", "MMMM dd, yyyy"),
                    DateHelper.convertDateToAnotherFormat(timesheet.end, "yyyy-MM-dd", "MMMM dd, yyyy"))
                tvDate.text = display
            }
            tvStatus.text = timesheet.status
            // A null total is shown as 0.
            tvTotalWeekHour.text = StringHelper.formatDoubleToDisplay(timesheet.total ?: 0.0)
            tvName.text = timesheet.createdByName

            // A null or zero comment count hides the badge; any other count is shown.
            timesheet.numberOfComments?.let { comments ->
                if (comments == 0) {
                    tvCommentCount.visibility = View.GONE
                }else {
                    tvCommentCount.visibility = View.VISIBLE
                    tvCommentCount.text = comments.toString()
                }
            } ?: run {
                tvCommentCount.visibility = View.GONE
            }

            when {
                // Submitted, approved and posted sheets give the button a red "return" label;
                // open, unsubmitted, returned, overdue and unknown statuses give it a blue
                // "submit" label.
                timesheet.status == getString(R.string.status_submitted) -> {
                    tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.yellow_end))
                    btnUpdateStatus.setText(R.string.status_return)
                    btnUpdateStatus.background = getDrawable(R.drawable.bg_gradient_red)
                    tvStatus.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_yellow_alpha)
                }

                timesheet.status == getString(R.string.status_open) ||
                        timesheet.status == getString(R.string.status_unsubmitted) -> {
                    tvStatus.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_blue_alpha)
                    tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.blue_end))
                    btnUpdateStatus.setText(R.string.submit)
                    btnUpdateStatus.background = getDrawable(R.drawable.bg_gradient_blue)
                    llApprovalAction.visibility = View.GONE
                }

                timesheet.status == getString(R.string.status_returned) -> {
                    tvStatus.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_gray_alpha)
                    tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.gray_end))
                    btnUpdateStatus.setText(R.string.submit)
                    btnUpdateStatus.background = getDrawable(R.drawable.bg_gradient_blue)
                    llApprovalAction.visibility = View.GONE
                    // On the approval screen a returned sheet is the owner's to resubmit, so the
                    // status button is hidden there.
                    if (parentPage != null && parentPage == CommonConstants.ACTIVITY_APPROVAL) {
                        btnUpdateStatus.visibility = View.GONE
                    }
                }

                timesheet.status == getString(R.string.status_overdue) -> {
                    tvStatus.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_red_alpha)
                    tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.red))
                    btnUpdateStatus.setText(R.string.submit)
                    btnUpdateStatus.background = getDrawable(R.drawable.bg_gradient_blue)
                }

                timesheet.status == getString(R.string.status_approved) -> {
                    tvStatus.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_green_alpha)
                    tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.green_end))
                    btnUpdateStatus.setText(R.string.status_return)
                    btnUpdateStatus.background = getDrawable(R.drawable.bg_gradient_red)
                    llApprovalAction.visibility = View.GONE
                }

                timesheet.status == getString(R.string.status_posted) -> {
                    tvStatus.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_green_alpha)
                    tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.green_end))
                    btnUpdateStatus.setText(R.string.status_return)
                    btnUpdateStatus.background = getDrawable(R.drawable.bg_gradient_red)
                    llApprovalAction.visibility = View.GONE
                    // A posted sheet hides the status button on every screen.
                    btnUpdateStatus.visibility = View.GONE
                }

                else -> {
                    tvStatus.background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_gray_alpha)
                    tvStatus.setTextColor(ContextCompat.getColor(applicationContext, R.color.gray_end))
                    btnUpdateStatus.setText(R.string.submit)
                    btnUpdateStatus.background = getDrawable(R.drawable.bg_gradient_blue)
                }
            }
        }
    }

    /** Used to show/hide the copy previous button */
    private fun isCopyPreviousVisible(isVisible: Boolean) {
        // With copy shown, the two buttons share the row at weight 1 each; with copy hidden, the
        // status button takes weight 2 and wider margins, all margins being raw pixel values.
        if (isVisible) {
            // Copy is only offered next to a visible status button; if that button is hidden, the
            // copy button keeps its current visibility.
            if (btnUpdateStatus.visibility == View.VISIBLE) { //only shown next to a visible update status button
                btnCopyPrevious.visibility = View.VISIBLE
                val buttonParams = btnUpdateStatus.layoutParams as LinearLayout.LayoutParams
                buttonParams.marginStart = 30
                buttonParams.marginEnd = 10
                buttonParams.weight = 1f
                btnUpdateStatus.layoutParams = buttonParams
            }

        }else {
            btnCopyPrevious.visibility = View.GONE
            val buttonParams = btnUpdateStatus.layoutParams as LinearLayout.LayoutParams
            buttonParams.marginStart = 50
            buttonParams.marginEnd = 50
            buttonParams.weight = 2f
            btnUpdateStatus.layoutParams = buttonParams
        }
    }

    /** Used to show the add comment dialog fragment */
    private fun showNotesDialog(childId: Int?) {

        // A sheet id containing a minus sign, such as the placeholder's, has no server record, so
        // comments are refused with a message instead of opening the dialog.
        if (selectedTimesheet!!.id.toString().contains("-")) {
            val message = getString(R.string.message_notes)
            val mainMessage = getString(R.string.error_adding_comment)
            showDialogMessage(message, mainMessage)

        } else {
            val dialogBundle = Bundle()
            dialogBundle.putInt("activity-type", CommonConstants.ACTIVITY_WEEK)
            dialogBundle.putInt("option-type", CommonConstants.OPTION_TYPE_NOTES)
            // The timesheet id is always the parent; a child id is added only when not null.
            dialogBundle.putInt("key-parent-id", selectedTimesheet!!.id!!)
            if (childId != null) {
                dialogBundle.putInt("key-child-id", childId)
            }
            val dialogAddComment = DialogFragmentAddComment.createInstance(dialogBundle)
            dialogAddComment.show(supportFragmentManager, "create dialog")
        }
    }

    //Used to show the add return comment
    private fun showAddReturnCommentDialog() {
        // The dialog is marked with ACTIVITY_WEEK; its result reaches onReturnNotesAdded.
        val notesBundle = Bundle()
        notesBundle.putInt("activity-type", CommonConstants.ACTIVITY_WEEK)
        val dialogAddNotes = DialogFragmentAddNotes.createInstance(notesBundle)
        dialogAddNotes.isCancelable = true
        dialogAddNotes.show(supportFragmentManager, "create dialog")
    }

    /** Method to display loading indicator */
    private fun showLoader(isLoading: Boolean, loaderLabel: String) {
        // The label is set even when hiding, which is why callers pass an empty string to hide.
        tvLoaderLabel.text = loaderLabel
        llLoaderContainer.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /** Created this to shorten the code when displaying toast messages */
    private fun showToastMessage(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    // These base hooks have no work on this screen.
    override fun handleCommonAPI(requestCode: Int) {}
    override fun handleNotification(message: String) {}
    override fun handleRefreshToken() {}

    // Handles each request code; CODE_GET_DETAILS and CODE_GET_TASK form the load chain, and the
    // other codes follow user actions.
    override fun onSuccess(requestCode: Int, response: Any) {
        super.onSuccess(requestCode, response)
        when (requestCode) {
            //Tasks of the timesheet
            APIRequestCode.CODE_GET_TASK -> {
                taskList.clear()
                // The response is cast without a check; it must be a collection of Task.
                taskList.addAll(response as MutableCollection<out Task>)

                // The week total is rebuilt from the task rows rather than trusted from the
                // server. A task with 8 hours on five days and 0 on the other two adds 40. A day
                // with no hours recorded counts as 0.
                selectedTimesheet!!.total = taskList.sumOf { it.weekHours }

                // Copying previous tasks is offered only when this sheet has no tasks.
                isCopyPreviousVisible(taskList.isEmpty())
                // Runs after isCopyPreviousVisible, so approval and overdue screens hide the copy
                // button again.
                setOptionView()
                setSelectedTimeSheet()
                // Days are rebuilt after the tasks are stored so each day's hours include the new
                // rows.
                initDayList()

                showLoader(false, "")
                swipeRereshLayout.isRefreshing = false
                // The task list changed in place, so its adapter is told to redraw everything.
                adapterTaskOverview.notifyDataSetChanged()
            }

            //Timesheet details
            APIRequestCode.CODE_GET_DETAILS -> {
                val timesheet = response as Timesheet
                // A response without an id means no sheet exists for the range: the current sheet
                // stays, and only the day list is rebuilt from its dates and whatever taskList
                // holds.
                if (timesheet.id != null) {
                    selectedTimesheet = timesheet
                    setSelectedTimeSheet()
                    // Continues the load chain; the task response finishes the loader and the
                    // refresh spinner.
                    requestGetTask(selectedTimesheet?.id.toString())
                }else {
                    initDayList()
                }

                showLoader(false, "")
                swipeRereshLayout.isRefreshing = false
            }

            //Copy previous task
            APIRequestCode.CODE_COPY_PREVIOUS_TASK -> {
                showLoader(false, "")
                showToastMessage(getString(R.string.success_fully_copied_previous_task))
                selectedTimesheet?.let {
                    // The response is taken as the id of the sheet that received the copy,
                    // replacing a placeholder id so the next details request sends it.
                    it.id = response as Int
                }
                requestGetDetails(selectedTimesheet?.start!!, selectedTimesheet?.end!!, selectedTimesheet!!.id.toString())
                // Tasks now exist, so the copy option is removed and the status button goes back
                // to full width.
                isCopyPreviousVisible(false)
            }

            //Reminder notification
            APIRequestCode.CODE_NOTIFY_REMINDER -> {
                showLoader(false, "")
                showToastMessage(getString(R.string.successfully_sent_reminder))
            }

            //Status update
            APIRequestCode.CODE_UPDATE_STATUS -> {
                showLoader(false, "")
                // Sets the application refresh flag so onResume here and other screens reload
                // their data.
                applicationClass.hasToRefresh(true)
                when {
                    isFromAdminOption -> {
                        // The admin path sets the approval flag, which onResume checks to leave
                        // this screen.
                        applicationClass.isFromApprovalProcess(true)
                        val message = getString(R.string.message_successfully_updated)
                        // requestUpdateStatus already stored the new status, so it can be quoted
                        // in the message, for example "You have successfully Approved the
                        // timesheet!" when the status string reads Approved.
                        val mainMessage = String.format("You have successfully %s the timesheet!", selectedTimesheet!!.status)
                        showDismissDialogMessage(message, mainMessage)
                    }

                    else -> {
                        applicationClass.isFromApprovalProcess(false)
                        val message = getString(R.string.message_successfully_updated)
                        val mainMessage = String.format("You have successfully %s the timesheet!", selectedTimesheet!!.status)
                        showDialogMessage(message, mainMessage)
                        // The owner stays on this screen, so buttons and header are redrawn for
                        // the new status.
                        setOptionView()
                        setSelectedTimeSheet()
                    }
                }
            }
        }
    }

    // Every failure hides the loader, shows the error as a toast and stops the refresh spinner
    // before any code-specific handling.
    override fun onFailed(requestCode: Int, error: String) {
        super.onFailed(requestCode, error)
        showLoader(false, "")
        showToastMessage(error)
        swipeRereshLayout.isRefreshing = false

        when (requestCode) {
            //Remove the status change
            APIRequestCode.CODE_UPDATE_STATUS -> {
                // Undoes the early status change made in requestUpdateStatus and redraws the
                // header with the old status.
                selectedTimesheet!!.status = previousStatus
                setSelectedTimeSheet()
                val message = getString(R.string.message_failed_to_update)
                showDialogMessage(message, error)
            }

            APIRequestCode.CODE_COPY_PREVIOUS_TASK -> {
                val message = getString(R.string.message_failed_to_copy_task)
                showDialogMessage(message, error)
            }
        }
    }

    // Fetches the sheet for a date range; an id containing a minus sign is sent as null, so only
    // the dates are given.
    private fun requestGetDetails(startDate: String, endDate: String, sheetId: String) {
        showLoader(true, "Downloading details...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_DETAILS)
        val request = TimesheetAPI.getDetails(
            APIRequestCode.CODE_GET_DETAILS, startDate,
            endDate, if (sheetId.contains("-")) null else sheetId,
            this,
            errorResponseHandler
        )
        // The shared tag lets onDestroy cancel every request this screen started.
        request.tag = "WEEK-PAGE-TAG"
        requestQueue.add(request)
    }

    // Walks forward one day at a time until the date string contains the end date, then adds the
    // end date itself; a start and end six days apart give seven days, and equal dates give one.
    // Start must not be after end, and both must be in yyyy-MM-dd form.
    private fun initDayList() {
        dayList.clear()
        var tempStart = selectedTimesheet!!.start
        while (!tempStart!!.contains(selectedTimesheet!!.end!!)) {
            initDayItem(tempStart)
            tempStart = DateHelper.incrementDateByN(tempStart, 1)
        }
        initDayItem(selectedTimesheet!!.end!!)

        currentDate?.let {
            // Scrolls to today when the day list contains it.
            rvDays.scrollToPosition(dayList.indexOf(it))
        }

        adapterWeekItem.notifyDataSetChanged()
    }

    // Each day's hours are the sum of that weekday's field over all tasks, with null counted as 0;
    // for a Wednesday, tasks holding 3.0, null and 5.0 give 8.0, and with no tasks every day is
    // 0.0.
    private fun initDayItem(tempDay: String) {
        val day = DayContainer()
        day.day = DateHelper.convertDateToAnotherFormat(tempDay, "yyyy-MM-dd", "EEEE")
        day.date = DateHelper.convertDateToAnotherFormat(tempDay, "yyyy-MM-dd", "MMMM dd, yyyy")
        day.hour = if (taskList.isNotEmpty()) {
            when (DateHelper.convertDateToAnotherFormat(tempDay, "yyyy-MM-dd", "EEEE").toLowerCase()) {
                "monday" -> taskList.sumOf { it.monday ?: 0.0 }
                "tuesday" -> taskList.sumOf { it.tuesday ?: 0.0 }
                "wednesday" -> taskList.sumOf { it.wednesday ?: 0.0 }
                "thursday" -> taskList.sumOf { it.thursday ?: 0.0 }
                "friday" -> taskList.sumOf { it.friday ?: 0.0 }
                "saturday" -> taskList.sumOf { it.saturday ?: 0.0 }
                "sunday" -> taskList.sumOf { it.sunday ?: 0.0 }
                else -> 0.0
            }
        }else {
            0.0
        }

        // currentDate points at the DayContainer just added, which is why initDayList can find it
        // in dayList afterwards.
        if (day.date == DateHelper.currentDate) { //To get the current day in week
            currentDate = day
        }

        dayList.add(day)
    }

    // The response fills taskList in onSuccess under CODE_GET_TASK.
    private fun requestGetTask(id: String) {
        showLoader(true, "Downloading tasks...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_TASK)
        val request = TimesheetAPI.getTask(
            APIRequestCode.CODE_GET_TASK, id,
            this,
            this.errorResponseHandler
        )
        request.tag = "WEEK-PAGE-TAG"
        requestQueue.add(request)
    }

    /** Used to update the status of the currently selected timesheet */
    private fun requestUpdateStatus(status: String, commentReply: String?) {
        // The update call takes a list, so the single selected sheet is wrapped in one.
        val sheetList = ArrayList<Timesheet>()
        // Status is changed before the request is sent; the old value is kept so onFailed for CODE_UPDATE_STATUS
        // can put it back.
        previousStatus = selectedTimesheet!!.status!!
        selectedTimesheet!!.status = status
        sheetList.add(selectedTimesheet!!)

        showLoader(true, "Updating status...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_UPDATE_STATUS)
        val request = TimesheetAPI.updateSheetData(
            APIRequestCode.CODE_UPDATE_STATUS, sheetList, commentReply,
            this,
            errorResponseHandler
        )

        request.tag = "WEEK-PAGE-TAG"
        requestQueue.add(request)
    }

    /** Used for the reminder notification */
    private fun requestReminder() {
        val timesheetList = ArrayList<Timesheet>()
        timesheetList.add(selectedTimesheet!!) //Add only the selected timesheet

        //Prepare the loading view
        showLoader(true, "Sending reminder...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_NOTIFY_REMINDER)
        val reminderRequest = TimesheetAPI.notifyTimesheet(
            APIRequestCode.CODE_NOTIFY_REMINDER,
            timesheetList, this, this.errorResponseHandler
        )
        reminderRequest.tag = "WEEK-PAGE-TAG"
        requestQueue.add(reminderRequest)
    }

    /** Used to copy the previous tasks into this timesheet */
    private fun requestCopyPreviousTask(startDate: String, endDate: String) {
        // Success is handled under CODE_COPY_PREVIOUS_TASK, which expects the response to be an
        // Int id.
        showLoader(true, "Copying previous task...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_COPY_PREVIOUS_TASK)
        val request = TimesheetAPI.copyPreviousTask(
            APIRequestCode.CODE_COPY_PREVIOUS_TASK, startDate, endDate,
            this,
            this.errorResponseHandler
        )
        request.tag = "WEEK-PAGE-TAG"
        requestQueue.add(request)
    }

    override fun onResume() {
        super.onResume()
        // After an admin status change this screen closes itself when it comes back to the
        // foreground.
        if (applicationClass.isFromApproval()) {
            onBackPressed()
            return
        }
        if (applicationClass.getHasToRefresh()) {
           // When the refresh flag is set, for example after ActivityToday or a status change, the
           // sheet is fetched again by its dates and id.
           requestGetDetails(selectedTimesheet?.start!!, selectedTimesheet?.end!!, selectedTimesheet?.id.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelled Volley requests do not deliver their responses, so no callback reaches this
        // destroyed activity's views.
        requestQueue.cancelAll("WEEK-PAGE-TAG")
    }

    override fun getLayoutId(): Int {
        // All synthetic view references used here come from this layout.
        return R.layout.activity_timesheet_overview
    }

}

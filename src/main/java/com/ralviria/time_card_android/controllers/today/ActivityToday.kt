/*
 * Shows one weekly timesheet with its date range, status, total hours and a per-day list of tasks,
 * and lets the user add, edit hours on, delete, comment on and change the status of that sheet.
 * initData reads the sheet, tasks, selected day and page type from the intent. initViews then
 * builds the toolbar, buttons and the two lists, and either loads the tasks of the passed sheet or
 * fetches the current week's details for a placeholder sheet. Each request method sets the request
 * code on errorResponseHandler, tags a Volley request and queues it; the results come back through
 * onSuccess and onFailed, keyed by APIRequestCode, which update taskList, selectedTimesheet and
 * the views. The code relies on taskList ending with a summary row that addTotalTask appends and
 * updateTotalTaskPerDay refreshes. parentPage, tempParentPage and the sheet's status decide which
 * buttons show and which mode the task adapter uses.
 */
package com.ralviria.time_card_android.controllers.today

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.RequestQueue
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentAddNotes
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentSetupTaskSelection
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.helpers.StringHelper
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.interfaces.SwipeToDeleteCallback
import com.ralviria.time_card_android.interfaces.TaskHourListener
import com.ralviria.time_card_android.models.SetUpTask
import com.ralviria.time_card_android.models.Task
import com.ralviria.time_card_android.models.Timesheet
import java.util.Locale

/**
 * Serves as its own click, list-item, task-hour and pull-to-refresh listener, so the adapters
 * built here and the swipe layout report back through onClick, onRecyclerItemClick,
 * onTaskHourupdated and onRefresh.
 */
class ActivityToday : BaseActivity(), RecyclerViewClickListener<Any>, TaskHourListener<Any>,
    SwipeRefreshLayout.OnRefreshListener {

    private lateinit var applicationClass: ApplicationClass
    private lateinit var errorResponseHandler: ErrorResponseHandler
    /**
     * The real tasks followed by the summary row. The task adapter is built from this list, and
     * the code changes the list and then calls the adapter's notify methods itself.
     */
    private lateinit var taskList: MutableList<Task>
    /**
     * The task last clicked or edited. It is lateinit, so it must be set by a task click or an
     * hour edit before the comment-count branch of onRecyclerItemClick or onTaskHourupdated reads
     * it.
     */
    private lateinit var selectedTask: Task
    /**
     * Set in onSwiped and read by the delete dialog, requestRemoveTask and both CODE_REMOVE_TASK
     * callbacks; only the most recent swipe is remembered.
     */
    private lateinit var deletedItem: Task
    private var deletedItemIndex: Int = 0
    /**
     * Every date from the sheet's start to its end inclusive, in the yyyy-MM-dd form that
     * onRecyclerItemClick converts back to a weekday name; rebuilt by initDayList.
     */
    private lateinit var dayList: MutableList<String>
    /**
     * The status held before the last requestUpdateStatus call. It is empty until the first call
     * and is only read back by onFailed for CODE_UPDATE_STATUS.
     */
    private var previousStatus: String = ""
    /**
     * Weekday name, as produced by the EEEE pattern, shared by both adapters and used by
     * onTaskHourupdated to pick the day field to change; initDayList fills it with the current day
     * if the intent had none.
     */
    private var selectedDay: String? = null
    /**
     * Date of the selected day in MMMM dd, yyyy form, as initDayAdapter's conversion expects; it
     * is used only to scroll the day list on start.
     */
    private var selectedDate: String? = null
    /**
     * Chooses where a comment count returned to onRecyclerItemClick is stored: true for the
     * sheet's own comments, false for selectedTask's.
     */
    private var isFromParentComment = true
    /**
     * Page type from the intent. It is not changed after initData and drives setOptionView, the
     * returned-status rules and swipe permissions.
     */
    private var parentPage: Int? = null
    /**
     * Page mode handed to AdapterTask. setViewByStatus switches it to ACTIVITY_APPROVAL for
     * submitted, approved and posted sheets and back to parentPage for a returned one.
     */
    private var tempParentPage: Int? = null
    /**
     * True after the approve or reject buttons, false after the update-status button.
     */
    private var isFromAdminOption: Boolean = false

    /**
     * Dispatches on the clicked view's id after the base class has handled the click.
     */
    override fun onClick(view: View) {
        super.onClick(view)

        when (view.id) {
            // Each branch looks up its view only to read its id, which is the same R.id constant,
            // so the match is by id alone.
            findViewById<LinearLayout>(R.id.llAddTask).id -> {
                //add task
                showTaskSelection()
            }
            findViewById<LinearLayout>(R.id.llAddComment).id -> {
                //add notes
                isFromParentComment = true
                // Child id 0 marks a sheet-level note; showNotesDialog still puts it in the bundle
                // because it is not null.
                showNotesDialog(0)
            }

            findViewById<AppCompatButton>(R.id.btnUpdateStatus).id -> {
                //update the status
                isFromAdminOption = false
                // For submitted and approved sheets setViewByStatus labels this button as return,
                // so a comment is asked for first; the reply comes back through
                // onReturnNotesAdded, which sends the returned status.
                if (selectedTimesheet!!.status == getString(R.string.status_submitted)) {
                    //ask for comment then update status
                    showAddReturnCommentDialog()
                } else if (selectedTimesheet!!.status == getString(R.string.status_approved)) {
                    //ask for comment then update status
                    showAddReturnCommentDialog()
                } else {
                    // Submission is refused while the week's total is below the user's set hours;
                    // for example a total of 32.5 against 40 set hours only shows the toast and
                    // nothing is sent.
                    if (selectedTimesheet!!.total!! < applicationClass.getUserSetHour()) {
                        showToastMessage(String.format("Please complete atleast %s hours", applicationClass.getUserSetHour().toString()))
                    } else {
                        // No comment is sent with a plain submission.
                        requestUpdateStatus(getString(R.string.status_submitted), null)
                    }

                }
            }
            findViewById<AppCompatButton>(R.id.btnApprove).id -> {

                // isFromAdminOption decides which success dialog the CODE_UPDATE_STATUS response shows. It must
                // be set before the request is sent.
                isFromAdminOption = true
                // Approval sends no comment and skips the comment dialog.
                requestUpdateStatus(getString(R.string.status_approved), null)
            }
            findViewById<AppCompatButton>(R.id.btnReject).id -> {
                // Rejecting goes through the same comment dialog as returning, and
                // onReturnNotesAdded then sends the returned status; the flag makes the success
                // path use the admin dialog.
                isFromAdminOption = true
                showAddReturnCommentDialog()
            }
            findViewById<AppCompatButton>(R.id.btnSendReminder).id -> {
                // Sends a reminder for the sheet on screen; only a toast follows on success.
                requestReminder()
            }
            findViewById<AppCompatButton>(R.id.btnCopyPrevious).id -> {
                // The copy request uses the current sheet's week bounds. On success (CODE_COPY_PREVIOUS_TASK) the
                // server's id is adopted and the details are reloaded.
                requestCopyPreviousTask(selectedTimesheet?.start!!, selectedTimesheet?.end!!)
            }
        }
    }

    /**
     * Pull-to-refresh reloads the details for the same week. A negative placeholder id is dropped
     * by requestGetDetails, and a response with an id chains on to requestGetTask.
     */
    override fun onRefresh() {
        requestGetDetails(selectedTimesheet?.start!!, selectedTimesheet?.end!!, selectedTimesheet?.id.toString())
    }

    override fun getLayoutId(): Int {
        // The same layout serves every page type; setOptionView and setViewByStatus decide what is
        // visible.
        return R.layout.activity_timesheet_task
    }

    override fun handleRefreshToken() {

    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    /**
     * Sets up the shared fields and reads the launch extras; initViews reads taskList,
     * selectedTimesheet, selectedDay, parentPage and requestQueue as they are left here.
     */
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        // The queue comes from the application object, so onDestroy cancels only this page's
        // requests by tag rather than stopping the queue.
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        taskList = mutableListOf()
        dayList = mutableListOf()

        intent.getStringExtra("key-selected-day")?.let {
            selectedDay = it
        }
        intent.getStringExtra("key-selected-date")?.let {
            selectedDate = it
        }
        // Tasks passed in are loaded before initViews appends the summary row to them.
        intent.getParcelableArrayListExtra<Task>("key-task-list")?.let {
            taskList.addAll(it)
        }

        // When no sheet is passed, selectedTimesheet stays null and initViews builds a placeholder
        // for the current week.
        intent.getParcelableExtra<Timesheet>("key-timesheet-details")?.let {
            selectedTimesheet = it

        }
        // With no page type passed, ACTIVITY_DASHBOARD is used. It matches no case in setOptionView, so the
        // default layout is shown. tempParentPage starts equal to it, and setViewByStatus may
        // change it later.
        parentPage = data.getIntExtra("activity-type", CommonConstants.ACTIVITY_DASHBOARD)
        tempParentPage = parentPage
        // Starts fetching review information in the background so it may be ready when a
        // submission succeeds.
        initInAppReview()

    }

    /**
     * Both stay null until the review request completes; showReviewDialog does nothing while
     * reviewInfo is null.
     */
    private var reviewManager: ReviewManager? = null
    private var reviewInfo: ReviewInfo? = null
    /**
     * Assigned in initData and used by every request method and by onDestroy.
     */
    private lateinit var requestQueue: RequestQueue

    /**
     * Asks Google Play for a ReviewInfo ahead of time, because launching the review flow needs
     * one.
     */
    private fun initInAppReview() {
        reviewManager = ReviewManagerFactory.create(this)
        val request: com.google.android.play.core.tasks.Task<ReviewInfo> = reviewManager!!.requestReviewFlow()
        request.addOnCompleteListener(object : OnCompleteListener<ReviewInfo> {
            override fun onComplete(request: com.google.android.play.core.tasks.Task<ReviewInfo>) {
                // Only a successful task's result is kept; a later failure never clears an earlier
                // success because each call replaces the value.
                if (request.isSuccessful) {
                    reviewInfo = request.getResult()
                } else {
                    // A failure is only logged, and the review prompt is then skipped.
                    Log.d("Error: ", request.exception.toString())
                    reviewInfo = null
                }
            }
        })
    }

    /**
     * The order matters: setOptionView sets page-level visibility before setViewByStatus adjusts
     * it per status, addTotalTask runs before the task adapter is built, and initDayList may fill
     * selectedDay, which both adapters need as non-null.
     */
    override fun initViews() {
        setActionBar()
        setOptionView()
        // With the summary row appended, a list of size one holds no real tasks, which is what the
        // copy-previous checks test.
        addTotalTask()
        findViewById<AppCompatButton>(R.id.btnUpdateStatus).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnApprove).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnReject).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnSendReminder).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llAddTask).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llAddComment).setOnClickListener(this)

        findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).setOnRefreshListener(this)

        findViewById<AppCompatButton>(R.id.btnCopyPrevious).setOnClickListener(this)

        // A passed sheet already has its details, so only its tasks are fetched; otherwise the
        // placeholder's week is looked up by date range.
        selectedTimesheet?.let {

            setSelectedTimeSheet()
            requestGetTask(selectedTimesheet?.id.toString())
        } ?: run {
            // no timesheet passed in: start with a placeholder for the current week
            initTimesheet()
            setSelectedTimeSheet()
            // The placeholder's negative id contains a minus sign, so requestGetDetails sends no
            // id and the server is asked by start and end date alone.
            requestGetDetails(selectedTimesheet?.start!!, selectedTimesheet?.end!!, selectedTimesheet?.id.toString())
        }
        initDayList()

        // Built after initDayList so that selectedDay is set, and before setViewByStatus, which
        // may rebuild it with another page mode.
        initTaskAdapter()

        initDayAdapter()
        setViewByStatus()
        // Evaluated last because it reads btnUpdateStatus's visibility as set by setOptionView and
        // setViewByStatus.
        isCopyPreviousVisible(taskList.size <= 1)
    }

    /**
     * Copy-previous shares a row with the update button. When shown, both buttons get weight 1 and
     * margins of 10 px; when hidden, the update button takes weight 2 and margins of 20 px. If
     * asked to show while the update button is not visible, nothing changes.
     */
    private fun isCopyPreviousVisible(isVisible: Boolean) {
        if (isVisible) {
            if (findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility == View.VISIBLE) {
                findViewById<AppCompatButton>(R.id.btnCopyPrevious).visibility = View.VISIBLE
                val params: LinearLayout.LayoutParams = findViewById<AppCompatButton>(R.id.btnUpdateStatus).layoutParams as LinearLayout.LayoutParams
                params.marginStart = 10
                params.marginEnd = 10
                params.weight = 1f
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).layoutParams = params
            }
        } else {
            findViewById<AppCompatButton>(R.id.btnCopyPrevious).visibility = View.GONE
            val params: LinearLayout.LayoutParams = findViewById<AppCompatButton>(R.id.btnUpdateStatus).layoutParams as LinearLayout.LayoutParams
            params.marginStart = 20
            params.marginEnd = 20
            params.weight = 2f
            findViewById<AppCompatButton>(R.id.btnUpdateStatus).layoutParams = params
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the menu holding the home action handled below.
        menuInflater.inflate(R.menu.menu_home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow closes this page.
            android.R.id.home -> {
                onBackPressed()
                finish()
                true
            }
            // Returns to the dashboard rather than to the previous page.
            R.id.actionHome -> {
                goToDashboard()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing dashboard to the front and finishes the
     * activities above it in the task.
     */
    private fun goToDashboard() {
        val dashboardIntent = Intent(applicationContext, ActivityMainDashboard::class.java)
        dashboardIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(dashboardIntent)
    }

    /**
     * Uses the layout's toolbar as the action bar with an up arrow; setOptionView later replaces
     * the title to match the page type.
     */
    private fun setActionBar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(R.string.dashboard_today)
    }

    /**
     * Builds a local sheet for the current week with status open and total 0. Its negative id
     * makes later checks on a minus sign treat it as unsaved until CODE_SAVE_TASK adopts a real
     * id.
     */
    private fun initTimesheet() {
        selectedTimesheet = Timesheet()
        selectedTimesheet!!.id = -2222
        selectedTimesheet!!.start = DateHelper.currentWeekStartDate
        selectedTimesheet!!.end = DateHelper.currentWeekEndDate
        selectedTimesheet!!.total = 0.00
        selectedTimesheet!!.status = getString(R.string.status_open)
    }

    /**
     * Walks from start one day at a time until the walk reaches end, then appends end. A start and
     * end six days apart give seven entries. It needs end to be reachable by stepping forward from
     * start in the same yyyy-MM-dd form.
     */
    private fun initDayList() {
        dayList.clear()
        var dailyDate: String? = selectedTimesheet!!.start
        while (true) {
            // The end date is appended after the loop, so it is left out here to avoid a duplicate
            // entry.
            if (dailyDate!!.contains(selectedTimesheet!!.end!!)) {
                break
            } else {
                dayList.add(dailyDate!!)
                dailyDate = DateHelper.incrementDateByN(dailyDate!!, 1)
            }
        }
        dayList.add(selectedTimesheet!!.end!!)

        // Without a day from the intent, today's day and date are used, so both adapters and the
        // initial scroll have a day to highlight.
        if (selectedDay == null) {

            selectedDay = DateHelper.currentDay

            selectedDate = DateHelper.currentDate
        }
    }

    /**
     * Applies colours and button labels per status. Submitted, approved and posted rebuild the
     * task adapter in page mode ACTIVITY_APPROVAL. Returned restores the real page type unless the page is ACTIVITY_APPROVAL
     * or ACTIVITY_OVERDUE.
     */
    private fun setViewByStatus() {
        // A status matches a branch only when it equals the string resource; anything unrecognised
        // falls to the last, gray branch.
        selectedTimesheet?.let {
            if (it.status == getString(R.string.status_submitted)) {
                findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(applicationContext, R.color.yellow_end))
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).setText(R.string.status_return)
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).background = getDrawable(R.drawable.bg_gradient_red)
                findViewById<TextView>(R.id.tvStatus).background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_yellow_alpha)
                // tempParentPage must be changed before initTaskAdapter, which reads it when
                // building the adapter.
                tempParentPage = CommonConstants.ACTIVITY_APPROVAL
                initTaskAdapter()
                // A submitted sheet takes no new tasks, whatever setOptionView chose.
                findViewById<LinearLayout>(R.id.llAddTask).visibility = View.GONE
            } else if (it.status == getString(R.string.status_returned)) {
                findViewById<TextView>(R.id.tvStatus).background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_gray_alpha)
                findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(applicationContext, R.color.gray_end))
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).setText(R.string.submit)
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).background = getDrawable(R.drawable.bg_gradient_blue)
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                // On pages ACTIVITY_APPROVAL and ACTIVITY_OVERDUE a returned sheet cannot be resubmitted from here.
                if (parentPage == CommonConstants.ACTIVITY_APPROVAL || parentPage == CommonConstants.ACTIVITY_OVERDUE) {
                    findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.GONE
                } else {
                    // Outside those pages a returned sheet becomes editable again, so the adapter
                    // is rebuilt in the real page mode and adding tasks is shown.
                    tempParentPage = parentPage
                    initTaskAdapter()
                    findViewById<LinearLayout>(R.id.llAddTask).visibility = View.VISIBLE
                }
            } else if (it.status == getString(R.string.status_open) ||
                    it.status == getString(R.string.status_unsubmitted)) {
                // Open and unsubmitted sheets keep the adapter mode and add-task visibility that
                // setOptionView set up.
                findViewById<TextView>(R.id.tvStatus).background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_blue_alpha)
                findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(applicationContext, R.color.blue_end))
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).setText(R.string.submit)
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).background = getDrawable(R.drawable.bg_gradient_blue)
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
            } else if (it.status == getString(R.string.status_approved)) {
                findViewById<TextView>(R.id.tvStatus).background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_green_alpha)
                findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(applicationContext, R.color.green_end))
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).background = getDrawable(R.drawable.bg_gradient_red)
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).setText(R.string.status_return)
                tempParentPage = CommonConstants.ACTIVITY_APPROVAL
                // The adapter is rebuilt in approval mode before the page check below, so it is in
                // that mode on every page.
                initTaskAdapter()
                // Only page ACTIVITY_APPROVAL keeps the update button, labelled as return, for an approved
                // sheet. Elsewhere adding tasks and approval actions are hidden.
                if (parentPage != CommonConstants.ACTIVITY_APPROVAL) {
                    findViewById<LinearLayout>(R.id.llAddTask).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                } else {
                    findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.VISIBLE
                }
            } else if (it.status == getString(R.string.status_posted)) {
                // A posted sheet hides every action, including the update button.
                findViewById<TextView>(R.id.tvStatus).background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_green_alpha)
                findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(applicationContext, R.color.green_end))
                findViewById<LinearLayout>(R.id.llAddTask).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.GONE
                tempParentPage = CommonConstants.ACTIVITY_APPROVAL
                initTaskAdapter()
            } else if (it.status == getString(R.string.status_overdue)) {
                // Overdue only changes colours and the button label; visibility is left as
                // setOptionView chose.
                findViewById<TextView>(R.id.tvStatus).background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_red_alpha)
                findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(applicationContext, R.color.red_end))
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).setText(R.string.submit)
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).background = getDrawable(R.drawable.bg_gradient_blue)
            } else {
                findViewById<TextView>(R.id.tvStatus).background = ContextCompat.getDrawable(applicationContext, R.drawable.bg_round_rect_gray_alpha)
                findViewById<TextView>(R.id.tvStatus).setTextColor(ContextCompat.getColor(applicationContext, R.color.gray_end))
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).setText(R.string.submit)
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).background = getDrawable(R.drawable.bg_gradient_blue)
            }
        }

    }

    /**
     * Runs once from initViews; later status changes adjust the screen only through
     * setViewByStatus. The ACTIVITY_MY_OVERDUE and ACTIVITY_WEEK cases leave add-task and
     * copy-previous as the layout declares them.
     */
    private fun setOptionView() {
        // The cases follow parentPage: ACTIVITY_APPROVAL for approval, ACTIVITY_OVERDUE all overdue, ACTIVITY_TIMESHEET my timesheets, ACTIVITY_MY_OVERDUE
        // overdue, ACTIVITY_WEEK current. Anything else gets the default layout.
        when (parentPage) {
            // for approval
            CommonConstants.ACTIVITY_APPROVAL -> {
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnCopyPrevious).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llAddTask).visibility = View.GONE
                findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.dashboard_for_approval)

                findViewById<TextView>(R.id.tvStatus).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE

                // In approval mode the sheet's status refines the actions: approved shows a return
                // button, submitted shows the approve and reject row, and any other status shows
                // no action.
                selectedTimesheet?.let {
                    if (it.status == getString(R.string.status_approved)) {
                        findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.VISIBLE
                        findViewById<AppCompatButton>(R.id.btnUpdateStatus).setText(getString(R.string.status_return))
                        findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE

                    } else if (it.status == getString(R.string.status_submitted)) {
                        findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.VISIBLE

                    } else {
                        findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE

                    }
                }

            }
            // all overdue
            CommonConstants.ACTIVITY_OVERDUE -> {
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnCopyPrevious).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llAddTask).visibility = View.GONE
                findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.dashboard_all_overdue)

                // The all-overdue view shows the owner's name instead of the status badge.
                findViewById<TextView>(R.id.tvStatus).visibility = View.GONE
                findViewById<TextView>(R.id.tvName).visibility = View.VISIBLE

            }
            // my timesheets
            CommonConstants.ACTIVITY_TIMESHEET -> {
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llAddTask).visibility = View.VISIBLE
                findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.dashboard_my_timesheets)

                findViewById<TextView>(R.id.tvStatus).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvName).visibility = View.GONE

            }
            // overdue timesheets
            CommonConstants.ACTIVITY_MY_OVERDUE -> {
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.GONE
                findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.dashboard_overdue_timesheets)

                findViewById<TextView>(R.id.tvStatus).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvName).visibility = View.GONE

            }
            // current
            CommonConstants.ACTIVITY_WEEK -> {
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.GONE
                findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.dashboard_current)

                findViewById<TextView>(R.id.tvStatus).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvName).visibility = View.GONE

            }
            else -> {
                findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE
                findViewById<AppCompatButton>(R.id.btnUpdateStatus).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.btnSendReminder).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llAddTask).visibility = View.VISIBLE
                findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.dashboard_today)

                findViewById<TextView>(R.id.tvStatus).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvName).visibility = View.GONE

            }
        }


    }

    /**
     * Shows the week's days horizontally and scrolls to the selected date by converting it from
     * MMMM dd, yyyy to yyyy-MM-dd and finding it in dayList.
     */
    private fun initDayAdapter() {
        val layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        adapterDay = AdapterDay(this.application, dayList, selectedDay!!, this)
        findViewById<RecyclerView>(R.id.rvDays).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvDays).adapter = adapterDay
        findViewById<RecyclerView>(R.id.rvDays).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvDays).scrollToPosition(dayList.indexOf(DateHelper.convertDateToAnotherFormat(selectedDate, "MMMM dd, yyyy", "yyyy-MM-dd")))
        adapterDay.notifyDataSetChanged()

    }

    /**
     * Creates a new AdapterTask with the current day and tempParentPage and attaches
     * swipe-to-delete, so it is called again whenever tempParentPage changes.
     */
    private fun initTaskAdapter() {
        val layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        adapterTask = AdapterTask(this.application, taskList, selectedDay!!, tempParentPage!!, this, this)
        findViewById<RecyclerView>(R.id.rvProjects).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvProjects).adapter = adapterTask
        findViewById<RecyclerView>(R.id.rvProjects).setHasFixedSize(true)
        val itemTouchHelper = ItemTouchHelper(object : SwipeToDeleteCallback(applicationContext) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The removed task and its index are kept so that choosing No, or a failed delete
                // (CODE_REMOVE_TASK), can put it back in the same place.
                deletedItem = taskList[viewHolder.adapterPosition]
                deletedItemIndex = viewHolder.adapterPosition
                taskList.remove(deletedItem)
                // The row is removed from the list and the view before the totals are recomputed;
                // the summary row is still last, as updateTotalTaskPerDay needs.
                adapterTask.notifyItemRemoved(viewHolder.adapterPosition)
                updateTotalTaskPerDay()
                // A day with no hours recorded counts as 0. The summary row's day fields are 0.00,
                // so it adds nothing to the total.
                selectedTimesheet!!.total = taskList.sumOf { it.weekHours }
                setSelectedTimeSheet()
                // The server is only asked to delete after the user confirms; until then the
                // removal is local.
                showDeleteConfirmation()
            }

            override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // The summary row can never be swiped, which keeps it at the end of taskList.
                if (viewHolder is AdapterTask.TotalViewHolder) {
                    return 0
                }
                val status = selectedTimesheet?.status
                // Posted, submitted and approved sheets allow no deletes. A returned sheet allows
                // them everywhere except page ACTIVITY_APPROVAL.
                if (status == getString(R.string.status_posted) ||
                        status == getString(R.string.status_submitted) ||
                        status == getString(R.string.status_approved)) {
                    return 0
                } else if (status == getString(R.string.status_returned)) {
                    if (parentPage == CommonConstants.ACTIVITY_APPROVAL) {
                        return 0
                    } else {
                        return super.getSwipeDirs(recyclerView, viewHolder)
                    }
                } else {
                    return super.getSwipeDirs(recyclerView, viewHolder)
                }
            }

        })
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.rvProjects))
    }

    /**
     * Created in initViews; later callbacks assume both exist.
     */
    private lateinit var adapterDay: AdapterDay
    private lateinit var adapterTask: AdapterTask


    /**
     * The runtime type of items tells the sources apart: a String is a yyyy-MM-dd date, a Task is
     * a task row, a List is the tasks chosen to add, and an Int is a comment count.
     */
    override fun onRecyclerItemClick(position: Int, items: Any) {
        if (items is String) {
            // The date becomes its weekday name in the default locale, which both adapters and
            // onTaskHourupdated use to pick the day's hours.
            selectedDay = DateHelper.convertDateToAnotherFormat(items, "yyyy-MM-dd", "EEEE")
            adapterDay.updateSelectedDay(selectedDay!!)
            adapterDay.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.rvDays).scrollToPosition(position)
            adapterTask.updateSelectedDay(selectedDay!!)
            adapterTask.notifyDataSetChanged()
        } else if (items is Task) {
            selectedTask = items
            // A position of OPTION_TYPE_NOTES opens the notes dialog for that task. Other task clicks only
            // record it as selectedTask.
            if (position == CommonConstants.OPTION_TYPE_NOTES) {
                isFromParentComment = false
                showNotesDialog(selectedTask.id)
            }
        } else if (items is List<*>) {
            /**
             * Save tasks
             */

            requestSaveTask(items as List<SetUpTask>)
        } else if (items is Int) {
            // comment count returned from the comment dialog
            if (applicationClass.getHasToRefresh()) {
                if (isFromParentComment) {
                    selectedTimesheet!!.numberOfComments = items
                } else {
                    selectedTask.numberOfComments = items
                    adapterTask.notifyItemChanged(taskList.indexOf(selectedTask))
                    // Recomputed over the whole list, with a null count taken as 0.
                    selectedTimesheet!!.numberOfTaskComment = taskList.sumOf { it.numberOfComments ?: 0 }
                }
                setSelectedTimeSheet()
            }
        }


    }

    /**
     * Public so that a caller elsewhere can pass the return or reject comment; it sends the
     * returned status with that comment, and isFromAdminOption has already been set by the button
     * that opened the dialog.
     */
    fun onReturnNotesAdded(notes: String) {
        requestUpdateStatus(getString(R.string.status_returned), notes)
    }

    /**
     * Stores the edited hours on the task's field for the selected day, then sends that single
     * value to the server.
     */
    override fun onTaskHourupdated(newValue: Double, item: Any) {
        selectedTask = item as Task
        // Only English weekday names match a branch; for any other value no field is set here,
        // while the request below is still sent.
        when (selectedDay!!.lowercase(Locale.getDefault())) {
            "saturday" -> {
                selectedTask.saturday = newValue
            }
            "friday" -> {
                selectedTask.friday = newValue
            }
            "monday" -> {
                selectedTask.monday = newValue
            }
            "tuesday" -> {
                selectedTask.tuesday = newValue
            }
            "sunday" -> {
                selectedTask.sunday = newValue
            }
            "wednesday" -> {
                selectedTask.wednesday = newValue
            }
            "thursday" -> {
                selectedTask.thursday = newValue
            }
        }
        selectedTimesheet!!.total
        // The total shown here is the old one. It is recomputed when the update succeeds (CODE_UPDATE_TASK).
        findViewById<TextView>(R.id.tvTotalWeekHour).text = StringHelper.formatDoubleToDisplay(selectedTimesheet!!.total ?: 0.00)
        // The day name and value go as strings, for example 7.5 hours as "7.5".
        requestUpdateTask(selectedTask.id.toString(), selectedDay!!, newValue.toString())
    }

    // appends the summary row that holds the per-day totals
    private fun addTotalTask() {
        val totalTask = Task()
        // Its own day fields are 0.00 so that it adds nothing to later sums over the whole list.
        totalTask.id = -222
        totalTask.monday = 0.00
        totalTask.tuesday = 0.00
        totalTask.wednesday = 0.00
        totalTask.thursday = 0.00
        totalTask.friday = 0.00
        totalTask.saturday = 0.00
        totalTask.sunday = 0.00
        // The sums are taken before the row is added, so they cover only the real tasks, with a
        // null day counted as 0.00; Monday hours of 8.0 and 4.5 give a totalMonday of 12.5.
        totalTask.totalMonday = taskList.sumOf { it.monday ?: 0.00 }
        totalTask.totalTuesday = taskList.sumOf { it.tuesday ?: 0.00 }
        totalTask.totalWednesday = taskList.sumOf { it.wednesday ?: 0.00 }
        totalTask.totalThursday = taskList.sumOf { it.thursday ?: 0.00 }
        totalTask.totalFriday = taskList.sumOf { it.friday ?: 0.00 }
        totalTask.totalSaturday = taskList.sumOf { it.saturday ?: 0.00 }
        totalTask.totalSunday = taskList.sumOf { it.sunday ?: 0.00 }
        // Adding at index size appends, leaving the summary row last, where updateTotalTaskPerDay
        // and the swipe rules expect it.
        taskList.add(taskList.size, totalTask)
    }

    /**
     * Launches the review flow only when a ReviewInfo was obtained; the outcome is ignored.
     */
    private fun showReviewDialog() {
        if (reviewInfo != null) {
            reviewManager?.launchReviewFlow(this, reviewInfo!!)
                    ?.addOnCompleteListener { }
        }
    }

    /**
     * Hides the loader and applies each response according to the request code that was set when
     * the request was queued.
     */
    override fun onSuccess(requestCode: Int, items: Any) {
        super.onSuccess(requestCode, items)
        when (requestCode) {
            // timesheet details
            APIRequestCode.CODE_GET_DETAILS -> {
                items as Timesheet
                // A response without an id means the server has no sheet for the week; then only
                // the day list is rebuilt and the local sheet is kept.
                if (items.id != null) {
                    selectedTimesheet = items
                    setSelectedTimeSheet()
                    setViewByStatus()
                    // A found sheet is shown first and its tasks are then fetched, which lands in
                    // CODE_GET_TASK.
                    requestGetTask(selectedTimesheet?.id.toString())
                } else {
                    initDayList()
                }
                showLoader(false, "")
                findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).isRefreshing = false

            }
            // tasks added
            APIRequestCode.CODE_SAVE_TASK -> {
                items as List<Task>
                // New tasks go to the front, so the summary row stays last.
                taskList.addAll(0, items)
                // An unsaved placeholder adopts the parentId of the first returned task, so later
                // calls such as notes and refresh use the real sheet id.
                if (selectedTimesheet!!.id.toString().contains("-") || selectedTimesheet!!.id == null) {
                    selectedTimesheet!!.id = items[0].parentId
                }
                // Sets the shared refresh flag in ApplicationClass.
                applicationClass.hasToRefresh(true)
                isCopyPreviousVisible(taskList.size <= 1)
                findViewById<RecyclerView>(R.id.rvProjects).scrollToPosition(0)
                showLoader(false, "")

                adapterTask.notifyDataSetChanged()
            }
            // task hours updated
            APIRequestCode.CODE_UPDATE_TASK -> {
                // The new hours were already stored on the task in onTaskHourupdated; here the
                // summary row and the week total are rebuilt from them.
                updateTotalTaskPerDay()
                selectedTimesheet!!.total = taskList.sumOf { it.weekHours }
                setSelectedTimeSheet()
                setViewByStatus()
                showLoader(false, "")
                applicationClass.hasToRefresh(true)
            }
            // status updated
            APIRequestCode.CODE_UPDATE_STATUS -> {
                showLoader(false, "")
                applicationClass.hasToRefresh(true)
                // The status was set locally before the request, so the message embeds the new
                // status string; the admin path uses the dismiss dialog, the other path refreshes
                // the screen and offers the review prompt.
                if (isFromAdminOption) {
                    applicationClass.isFromApprovalProcess(true)
                    showDismissDialogMessage(getString(R.string.message_successfully_updated), String.format("You have successfully %s the timesheet!", selectedTimesheet!!.status))
                } else {
                    applicationClass.isFromApprovalProcess(false)
                    showDialogMessage(getString(R.string.message_successfully_updated), String.format("You have successfully %s the timesheet!", selectedTimesheet!!.status))
                    setSelectedTimeSheet()
                    setViewByStatus()
                    findViewById<LinearLayout>(R.id.llApprovalAction).visibility = View.GONE

                    // Only reached for the user's own submit path, never after approve or reject.
                    showReviewDialog()
                }
            }
            // previous tasks copied
            APIRequestCode.CODE_COPY_PREVIOUS_TASK -> {
                showLoader(false, "")
                showToastMessage(getString(R.string.success_fully_copied_previous_task))

                // Adopts the sheet id returned by the server, then reloads details and, through
                // them, the tasks.
                selectedTimesheet?.id = items as Int?
                requestGetDetails(selectedTimesheet?.start!!, selectedTimesheet?.end!!, selectedTimesheet?.id.toString())
                applicationClass.hasToRefresh(true)
                // This still sees the list from before the reload; CODE_GET_TASK checks again once
                // the copied tasks arrive.
                isCopyPreviousVisible(taskList.size <= 1)
            }
            // reminder sent
            APIRequestCode.CODE_NOTIFY_REMINDER -> {
                showLoader(false, "")

                showToastMessage(getString(R.string.successfully_sent_reminder))
            }
            // task removed
            APIRequestCode.CODE_REMOVE_TASK -> {
                // The task was removed locally when it was swiped, so success only confirms it.
                showLoader(false, "")
                showDialogMessage(getString(R.string.message_successfully_deleted_task), String.format("You have successfully deleted %s task!", deletedItem.task))
                applicationClass.hasToRefresh(true)
                isCopyPreviousVisible(taskList.size <= 1)

            }
            // tasks downloaded
            APIRequestCode.CODE_GET_TASK -> {
                // Replaces the list with the downloaded tasks and a new summary row.
                handleTaskResponse(items)
                showLoader(false, "Downloading list...")
                findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).isRefreshing = false
                isCopyPreviousVisible(taskList.size <= 1)
            }
        }
    }

    /**
     * Every failure hides the loader, shows the message and stops the refresh spinner before any
     * per-request rollback.
     */
    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        showLoader(false, "")
        showToastMessage(message)
        findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout).isRefreshing = false
        when (requestCode) {
            APIRequestCode.CODE_UPDATE_STATUS -> {
                // Restores the status saved by requestUpdateStatus so the screen matches the
                // server again.
                selectedTimesheet!!.status = previousStatus
                setSelectedTimeSheet()
                setViewByStatus()
                showDialogMessage(getString(R.string.message_failed_to_update), message)
            }
            APIRequestCode.CODE_UPDATE_TASK -> {
                // The edited hours stay on the task locally even though the server refused them.
                showDialogMessage(getString(R.string.message_failed_to_update), message)
            }
            APIRequestCode.CODE_REMOVE_TASK -> {
                showLoader(false, "")
                showDialogMessage(getString(R.string.message_failed_to_delete), message)
                // Puts the swiped task back at its old index and recomputes the totals, as
                // choosing No does.
                taskList.add(deletedItemIndex, deletedItem)
                adapterTask.notifyItemInserted(deletedItemIndex)
                updateTotalTaskPerDay()
                selectedTimesheet!!.total = taskList.sumOf { it.weekHours }
                setSelectedTimeSheet()
            }
            APIRequestCode.CODE_COPY_PREVIOUS_TASK -> {
                showDialogMessage(getString(R.string.message_failed_to_copy_task), message)
            }
            APIRequestCode.CODE_GET_TASK -> {
                // A failed download leaves only a new summary row, so the list reads as empty and
                // copy-previous can be offered.
                taskList.clear()
                addTotalTask()
                adapterTask.notifyDataSetChanged()
                isCopyPreviousVisible(taskList.size <= 1)
            }
        }
    }

    /**
     * Replaces the whole list with the server's tasks plus a freshly computed summary row; the
     * cast to a list of Task is unchecked.
     */
    private fun handleTaskResponse(items: Any) {
        taskList.clear()
        items as List<Task>
        taskList.addAll(items)
        addTotalTask()

        adapterTask.notifyDataSetChanged()
    }

    /**
     * Requires a non-empty list whose last element is the summary row. Its own day fields are
     * 0.00, so including it in the sums changes nothing.
     */
    private fun updateTotalTaskPerDay() {
        taskList.last().totalMonday = taskList.sumOf { it.monday ?: 0.00 }
        taskList.last().totalTuesday = taskList.sumOf { it.tuesday ?: 0.00 }
        taskList.last().totalWednesday = taskList.sumOf { it.wednesday ?: 0.00 }
        taskList.last().totalThursday = taskList.sumOf { it.thursday ?: 0.00 }
        taskList.last().totalFriday = taskList.sumOf { it.friday ?: 0.00 }
        taskList.last().totalSaturday = taskList.sumOf { it.saturday ?: 0.00 }
        taskList.last().totalSunday = taskList.sumOf { it.sunday ?: 0.00 }
        // Only the summary row is redrawn.
        adapterTask.notifyItemChanged(taskList.lastIndex)
    }

    private fun requestGetDetails(startDate: String, endDate: String, timesheetId: String) {
        // The loader stays visible until onSuccess or onFailed hides it.
        showLoader(true, "Downloading details...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_DETAILS)
        // placeholder ids (negative) are not sent to the server
        val request = TimesheetAPI.getDetails(APIRequestCode.CODE_GET_DETAILS, startDate, endDate, if (!timesheetId.contains("-")) timesheetId else null, this, errorResponseHandler)
        // The shared tag lets onDestroy cancel every request this page has queued.
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }

    private fun requestGetTask(timesheetId: String) {
        showLoader(true, "Downloading tasks...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_TASK)
        // The id is sent as given.
        val request = TimesheetAPI.getTask(APIRequestCode.CODE_GET_TASK, timesheetId, this, errorResponseHandler)
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }

    /**
     * The sheet on screen. It is set from the intent or by initTimesheet, replaced by
     * CODE_GET_DETAILS and gets its id from CODE_SAVE_TASK or CODE_COPY_PREVIOUS_TASK; most
     * callers assume it is not null.
     */
    private var selectedTimesheet: Timesheet? = null

    /**
     * Sends the chosen setups with the week's bounds; the created tasks return in CODE_SAVE_TASK.
     */
    private fun requestSaveTask(toBeAddedTask: List<SetUpTask>) {
        showLoader(true, "Saving task...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_SAVE_TASK)
        val request = TimesheetAPI.saveTask(APIRequestCode.CODE_SAVE_TASK, toBeAddedTask, selectedTimesheet!!.start!!, selectedTimesheet!!.end!!, this, errorResponseHandler)
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }

    /**
     * Updates the hours of one day of one task.
     */
    private fun requestUpdateTask(taskId: String, day: String, dayValue: String) {
        showLoader(true, "Saving task...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_UPDATE_TASK)
        val request = TimesheetAPI.updateTask(APIRequestCode.CODE_UPDATE_TASK, taskId, day, dayValue, this, errorResponseHandler)
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }

    /**
     * Uses the swiped task's id and parentId, so it must run after onSwiped has set deletedItem.
     */
    private fun requestRemoveTask() {
        showLoader(true, "Removing task...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_REMOVE_TASK)
        val request = TimesheetAPI.removeTask(APIRequestCode.CODE_REMOVE_TASK, deletedItem.id.toString(), deletedItem.parentId.toString(), this, errorResponseHandler)
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }

    /**
     * Sends the whole sheet as a one-element list with an optional comment, which is null for
     * submit and approve.
     */
    private fun requestUpdateStatus(statusType: String, comment: String?) {
        val list = ArrayList<Timesheet>()
        // The status is set before the request so the sheet sent carries the new value.
        // previousStatus allows onFailed (CODE_UPDATE_STATUS) to restore it.
        previousStatus = selectedTimesheet!!.status!!
        selectedTimesheet!!.status = statusType
        list.add(selectedTimesheet!!)
        showLoader(true, "Updating status...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_UPDATE_STATUS)
        val request = TimesheetAPI.updateSheetData(APIRequestCode.CODE_UPDATE_STATUS, list, comment, this, errorResponseHandler)
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }

    /**
     * Sends a reminder for the current sheet only.
     */
    private fun requestReminder() {
        val list = ArrayList<Timesheet>()
        list.add(selectedTimesheet!!)
        showLoader(true, "Sending reminder...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_NOTIFY_REMINDER)
        val request = TimesheetAPI.notifyTimesheet(APIRequestCode.CODE_NOTIFY_REMINDER, list, this, errorResponseHandler)
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }

    /**
     * The server copies tasks into the week given by these bounds and returns the sheet id that
     * CODE_COPY_PREVIOUS_TASK adopts.
     */
    private fun requestCopyPreviousTask(startDate: String, endDate: String) {
        showLoader(true, "Copying previous task...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_COPY_PREVIOUS_TASK)
        val request = TimesheetAPI.copyPreviousTask(APIRequestCode.CODE_COPY_PREVIOUS_TASK, startDate, endDate, this, errorResponseHandler)
        request.tag = "TODAY-PAGE-TAG"
        requestQueue.add(request)
    }


    /**
     * Fills the header from selectedTimesheet. A start and end in the same month read as MMMM dd -
     * dd, yyyy on one line; otherwise both dates are written in full on two lines.
     */
    private fun setSelectedTimeSheet() {
        selectedTimesheet?.let {
            if (DateHelper.convertDateToAnotherFormat(it.start, "yyyy-MM-dd", "MM") ==
                    DateHelper.convertDateToAnotherFormat(it.end, "yyyy-MM-dd", "MM")) {
                findViewById<TextView>(R.id.tvDate).text = String.format("%s - %s", DateHelper.convertDateToAnotherFormat(it.start, "yyyy-MM-dd", "MMMM dd"), DateHelper.convertDateToAnotherFormat(it.end, "yyyy-MM-dd", "dd, yyyy"))
            } else {
                findViewById<TextView>(R.id.tvDate).text = String.format("%s - \n%s", DateHelper.convertDateToAnotherFormat(it.start, "yyyy-MM-dd", "MMMM dd, yyyy"), DateHelper.convertDateToAnotherFormat(it.end, "yyyy-MM-dd", "MMMM dd, yyyy"))
            }
            findViewById<TextView>(R.id.tvStatus).text = it.status
            // A null total is shown as zero.
            findViewById<TextView>(R.id.tvTotalWeekHour).text = StringHelper.formatDoubleToDisplay(it.total ?: 0.000)
            findViewById<TextView>(R.id.tvName).text = it.createdByName
            // The comment badge is hidden when the count is null or 0.
            it.numberOfComments?.let { commentCount ->
                if (commentCount == 0) {
                    findViewById<TextView>(R.id.tvCommentCount).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.tvCommentCount).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvCommentCount).text = commentCount.toString()
                }
            } ?: run {
                findViewById<TextView>(R.id.tvCommentCount).visibility = View.GONE
            }

        }
    }

    /**
     * Opens task setup with the current list, summary row included; the cast works because
     * mutableListOf creates an ArrayList on the JVM.
     */
    private fun showTaskSelection() {
        val bundle = Bundle()
        bundle.putInt("activity-type", CommonConstants.ACTIVITY_TODAY)
        bundle.putInt("option-type", CommonConstants.OPTION_TYPE_SETUP_TASK)
        bundle.putParcelableArrayList("key-parcelable-timesheet", taskList as ArrayList<Task>)
        val fragment = DialogFragmentSetupTaskSelection.createInstance(bundle)
        fragment.show(this.supportFragmentManager, "create dialog")
    }

    /**
     * The dialog is cancelable, so closing it sends nothing and leaves the status unchanged.
     */
    private fun showAddReturnCommentDialog() {
        val bundle = Bundle()
        bundle.putInt("activity-type", CommonConstants.ACTIVITY_TODAY)
        val fragment = DialogFragmentAddNotes.createInstance(bundle)
        fragment.isCancelable = true
        fragment.show(supportFragmentManager, "create dialog")
    }

    /**
     * Opens the comment dialog for the saved sheet, with childId 0 for sheet-level comments or a
     * task's id for that task's comments.
     */
    private fun showNotesDialog(childId: Int?) {
        // a placeholder timesheet (negative id) is not saved yet, so it cannot take comments
        if (selectedTimesheet!!.id.toString().contains("-")) {
            showDialogMessage(getString(R.string.message_notes), getString(R.string.error_adding_comment))
        } else {
            val bundle = Bundle()
            bundle.putInt("activity-type", CommonConstants.ACTIVITY_TODAY)
            bundle.putInt("option-type", CommonConstants.OPTION_TYPE_NOTES)
            bundle.putInt("key-parent-id", selectedTimesheet!!.id!!)
            childId?.let { cId ->
                bundle.putInt("key-child-id", cId)
            }
            val fragment = DialogFragmentAddComment.createInstance(bundle)
            fragment.show(this.supportFragmentManager, "create dialog")
        }

    }

    /**
     * The dialog cannot be dismissed without a choice. Yes sends the delete request; No restores
     * the task at its old index and recomputes the totals.
     */
    private fun showDeleteConfirmation() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.message_notes))
        builder.setMessage(String.format("Delete task \"%s\"?", deletedItem.task))
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, which ->
            requestRemoveTask()
            dialog.dismiss()
        })
        builder.setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialog, which ->
            taskList.add(deletedItemIndex, deletedItem)
            adapterTask.notifyItemInserted(deletedItemIndex)
            updateTotalTaskPerDay()
            selectedTimesheet!!.total = taskList.sumOf { it.weekHours }
            setSelectedTimeSheet()
            dialog.dismiss()
        })
        builder.create().show()
    }

    private fun showToastMessage(message: String) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The label is set even when hiding, and callers pass an empty message then.
     */
    private fun showLoader(isShow: Boolean, message: String) {
        findViewById<TextView>(R.id.tvLoaderLabel).text = message
        findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun handleNotification(message: String) {

    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Cancels every request tagged for this page; Volley then delivers no response for them to
     * this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        requestQueue.cancelAll("TODAY-PAGE-TAG")
    }
}

/*
 * Shows a dashboard screen with a grid of tool tiles, a navigation drawer holding the signed-in
 * user's details and a logout action, and a loader shown during the first data load. initData
 * loads the stored User and the shared app objects that initViews and every request rely on. On
 * each resume a chain of Volley requests runs through one shared queue and error handler. Each
 * result returns to onSuccess or onFailed keyed by its request code, and the next step is queued
 * from there. moduleList, dashboardData and currentTimesheet are shared across these callbacks and
 * the tile clicks, and all requests carry one tag so onDestroy can cancel them.
 */
package com.ralviria.time_card_android.controllers.dashboard

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.RequestQueue
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.ralviria.time_card_android.BuildConfig
import com.ralviria.time_card_android.R
import com.ralviria.time_card_android.api.CommonAPI
import com.ralviria.time_card_android.api.FirebaseAPI
import com.ralviria.time_card_android.api.TimesheetAPI
import com.ralviria.time_card_android.bases.BaseActivity
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.constants.APIConstants
import com.ralviria.time_card_android.constants.APIRequestCode
import com.ralviria.time_card_android.constants.CommonConstants
import com.ralviria.time_card_android.controllers.approval.ActivityApproval
import com.ralviria.time_card_android.controllers.myOverdue.ActivityMyOverdue
import com.ralviria.time_card_android.controllers.overdue.ActivityOverdue
import com.ralviria.time_card_android.controllers.timesheet.ActivityTimesheet
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.helpers.DateHelper
import com.ralviria.time_card_android.helpers.PermissionHelper
import com.ralviria.time_card_android.helpers.StringHelper
import com.ralviria.time_card_android.interfaces.ErrorResponseHandler
import com.ralviria.time_card_android.interfaces.RecyclerViewClickListener
import com.ralviria.time_card_android.models.DashboardData
import com.ralviria.time_card_android.models.Module
import com.ralviria.time_card_android.models.Project
import com.ralviria.time_card_android.models.Timesheet
import com.ralviria.time_card_android.models.Update
import com.ralviria.time_card_android.models.User

import io.realm.RealmObject

import java.util.Locale

/**
 * Serves as the grid adapter's click listener and as its own click handler for the drawer views;
 * the drawer menu itself is given a separate listener in initListeners.
 */
class ActivityMainDashboard : BaseActivity(), NavigationView.OnNavigationItemSelectedListener,
    RecyclerViewClickListener<Any> {
    /**
     * Set from the dashboard response only when the current timesheet has an id, replaced by a
     * details response whose id is non-null, and cleared on dashboard or details failure. The
     * Today and Week pages receive it as an extra only while it is non-null.
     */
    private var currentTimesheet: Timesheet? = null
    private lateinit var applicationClass : ApplicationClass
    /**
     * Stays null until the first dashboard success. After that showLoader returns immediately, so
     * later resumes refresh the counts without showing the loader again.
     */
    private var dashboardData: DashboardData? = null
    private var selectedProject: Project? = null
    private var singleColumnListPosition: Int = 0

    private lateinit var drawerLayout : DrawerLayout
    private lateinit var navigationView : NavigationView
    private lateinit var ivClose : ImageView
    private var tvActionItem : TextView? = null
    private var tvAttachmentItem : TextView? = null
    private var tvSignatureItem : TextView? = null

    private lateinit var adapterTool : AdapterTool
    /**
     * Holds one Module per tools array entry, in array order. onSuccess writes counts by index: 0
     * is the current total, 1 is the timesheet count, 2 is my or all overdue, and 3 is for
     * approval. The array therefore needs at least three entries, or four for an approver.
     */
    private lateinit var moduleList : MutableList<Module>
    private lateinit var toolList: MutableList<String>
    private lateinit var syncDBTransaction : SyncDBTransaction<RealmObject>
    private lateinit var requestQueue: RequestQueue
    private lateinit var errorResponseHandler: ErrorResponseHandler

    private lateinit var user : User
    /**
     * Must match the code checked in onRequestPermissionsResult, or the result would be ignored.
     */
    private val REQUEST_CODE_PERMISSIONS = 2001
    /**
     * Checked in onCreate and again after each Retry from the permission dialog.
     */
    private var PERMISSIONS : Array<String> = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private var searchText : String = ""
    private var offset : Int = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_main_dashboard
    }

    override fun onRecyclerItemClick(position: Int, item: Any) {
        // The cast throws if the adapter ever passes something other than a Module.
        val module = item as Module

        // Tiles are matched by their displayed string resource, so a tools array entry must equal
        // one of these strings exactly. Unmatched names do nothing. Today opens the Today page and
        // current the week page.
        when(val moduleName = module.moduleName) {
            getString(R.string.dashboard_today) -> {
                goToTodayPage()
            }
            getString(R.string.dashboard_current) -> {
                goToWeekPage()
            }
            getString(R.string.dashboard_all_overdue) -> {
                goToPage(ActivityOverdue::class.java)
            }
            getString(R.string.dashboard_for_approval) -> {
                goToPage(ActivityApproval::class.java)
            }
            getString(R.string.dashboard_my_overdue) -> {
                goToPage(ActivityMyOverdue::class.java)
            }
            getString(R.string.dashboard_my_timesheets) -> {
                goToPage(ActivityTimesheet::class.java)
            }
        }
    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun handleRefreshToken() {

    }

    override fun handleNotification(message: String) {
    }

    /**
     * initViews reads user, so this must have run before it. The !! on the singleton and the cast
     * of the first stored User both throw if either is missing, for example when no User row has
     * been saved.
     */
    override fun initData(data: Intent) {
        applicationClass = ApplicationClass.instance!!
        syncDBTransaction = SyncDBTransaction(applicationContext)
        requestQueue = applicationClass.getRequestQueue()
        errorResponseHandler = ErrorResponseHandler(this)
        toolList = mutableListOf()
        moduleList = mutableListOf()

        user = syncDBTransaction.getFirstObject(User::class.java as Class<RealmObject>) as User
        // Clears the approval-process flag on entry; onResume clears it again each time the screen
        // returns.
        applicationClass.isFromApprovalProcess(false)
    }

    /**
     * The close icon lives in header view 0 of the navigation view. initRecyclerView fills
     * moduleList here, and that must happen before any request callback indexes into it.
     */
    override fun initViews() {
        navigationView = findViewById(R.id.nav_view)
        ivClose = navigationView.getHeaderView(0).findViewById(R.id.ivClose)
        drawerLayout = findViewById(R.id.drawer_layout)

        findViewById<TextView>(R.id.tvLoginUser).text = user.firstName

        initListeners()
        initDrawer()
        initActionBar()
        initRecyclerView()
        setViews()
    }

    private fun setViews() {
        // Builds the footer label from the build string, the version code, the version string and
        // the signature string, then uppercases it in the default locale.
        findViewById<TextView>(R.id.tvBuildVersion).text = String.format("%s %s %s %s - %s", getString(R.string.build), BuildConfig.VERSION_CODE, getString(R.string.version), "1.0.17", getString(R.string.signature)).uppercase(Locale.getDefault())
        findViewById<TextView>(R.id.tvUsername).text = String.format("%s %s", user.firstName, user.lastName)
        findViewById<TextView>(R.id.tvEmail).text = user.email
    }

    private fun initListeners() {
        // Both clicks are routed to this activity's onClick override.
        ivClose.setOnClickListener(this)
        findViewById<TextView>(R.id.tvLogout).setOnClickListener(this)
        // Any drawer item is marked checked and the drawer closes; no screen is opened from the
        // menu.
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                item.isChecked = true
                drawerLayout.closeDrawers()
                return true
            }
        })
    }

    /**
     * Makes the toolbar the action bar with an empty title and the home button shown. Pressing
     * home is handled in onOptionsItemSelected, which opens the drawer. The !! throws if no action
     * bar was set.
     */
    private fun initActionBar() {
        this.setSupportActionBar(findViewById(R.id.toolbar))
            val actionBar = supportActionBar
            actionBar!!.title = ""
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
    }

    private fun initDrawer() {
        // Ties the drawer to the toolbar's navigation icon. syncState draws that icon to match
        // whether the drawer is currently open or closed.
        val toggle: ActionBarDrawerToggle = object : ActionBarDrawerToggle(
            this,
            drawerLayout,
            findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {
        }
        toggle.getDrawerArrowDrawable().setColor(ContextCompat.getColor(this.getApplicationContext(), R.color.dark_grey))
        drawerLayout.setDrawerListener(toggle)
        toggle.syncState()
    }

    private fun initRecyclerView() {
        // The grid has 4 spans and a normal tile takes 2, so there are two tiles per row. With 5
        // tiles, (5/2)*2 is 4, so position 4 gives 5 > 4 and takes all 4 spans, while positions
        // 0–3 take 2. The lookup reads moduleList at layout time, so it follows any later change
        // in size.
        val gridLayoutManager = GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            // With an odd number of modules the last one takes the full row
            override fun getSpanSize(position: Int): Int {
                return if (moduleList.size % 2 != 0 && position + 1 > (moduleList.size/2) * 2) {
                    4
                } else {
                    2
                }
            }
        })

        // Tiles are created in the order of the tools array, each starting with a count of "0"
        // until the dashboard data arrives.
        toolList.addAll(listOf(*resources.getStringArray(R.array.tools)))

        for (tool in toolList) {
            val module = Module()
            module.count = "0"
            module.moduleName = tool
            moduleList.add(module)
        }

        findViewById<RecyclerView>(R.id.rvTools).layoutManager = gridLayoutManager
        adapterTool = AdapterTool(this, moduleList, this@ActivityMainDashboard)
        findViewById<RecyclerView>(R.id.rvTools).adapter = adapterTool
        // The recycler's size does not change with its content, so item changes don't trigger a
        // new measure of it.
        findViewById<RecyclerView>(R.id.rvTools).setHasFixedSize(true)

    }

    /**
     * super.onClick runs first so the base activity can handle its own views before these ids are
     * matched.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        when(view.id) {
            R.id.ivClose -> findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
            R.id.tvLogout -> {
                drawerLayout.closeDrawers()
                showLogoutDialog()
            }
        }
    }

    /**
     * Search is consumed with no action. Unhandled ids go to the superclass.
     */
    override fun onOptionsItemSelected(menuItem : MenuItem) : Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                true
            }
            R.id.actionSearch -> {
                 true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    /**
     * Closes the drawer for every item and reports it as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            else -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
                return true
            }
        }
    }

    /**
     * An empty result array, as happens when the request is interrupted, is ignored. For results
     * [GRANTED, DENIED], allGranted becomes false and the Retry/Exit dialog is shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if(grantResults.isNotEmpty()) {
                var allGranted = true
                for(grant in grantResults) {
                    if(grant == PackageManager.PERMISSION_DENIED) {
                        allGranted = false
                    }
                }
                if(!allGranted) {
                    showPermissionDialog()
                }
            }
        }
    }

    /**
     * Asks for storage permissions once the activity is created. The answer arrives in
     * onRequestPermissionsResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkPermission()
    }

    override fun onResume() {
        super.onResume()
        // The greeting is refreshed on every resume, so it follows the time of day.
        findViewById<TextView>(R.id.tvGreetings).text = DateHelper.greetingMessage
        // Starts the request chain on every resume: version check (CODE_CHECK_VERSION_UPDATE),
        // then approver check (CODE_IS_APPROVER), then dashboard data (CODE_GET_DASHBOARD_DATA),
        // then user set hour (CODE_GET_TIMECARD_USER_DATA), then timesheet details
        // (CODE_GET_DETAILS). Each step is queued from the success of the one before.
        requestCheckVersionUpdate()
        // Both flags are reset after the chain has been queued; the responses arrive later on the
        // callbacks.
        applicationClass.hasToRefresh(false)
        applicationClass.isFromApprovalProcess(false)
    }

    private fun goToPage(activityClass : Class<*>) {
        // Opens the page with no extras.
        startActivity(Intent(applicationContext, activityClass))
    }

    private fun goToWeekPage() {
        val intent = Intent(this, ActivityWeek::class.java)
        // The Week page reads the timesheet under this key, while the Today page uses a different
        // key. Each receiver must read the key that matches its sender.
        if (currentTimesheet != null) intent.putExtra("key-parcelable-timesheet", currentTimesheet)
        intent.putExtra("activity-type", CommonConstants.ACTIVITY_WEEK)
        startActivity(intent)
    }

    private fun goToTodayPage() {
        val intent = Intent(this, ActivityToday::class.java)
        if(currentTimesheet != null) {
            intent.putExtra("key-timesheet-details", currentTimesheet)
        }
        // Today is told it was opened from the dashboard, while Week gets the week activity type.
        intent.putExtra("activity-type", CommonConstants.ACTIVITY_DASHBOARD)
        startActivity(intent)
    }

    private fun showLogoutDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.logout))
        dialog.setMessage(getString(R.string.dashboard_logout_message))
        // Logout first asks for the Firebase token to be deleted. The local database is wiped and
        // logout runs only when that request succeeds; on failure the user stays signed in and a
        // toast is shown.
        dialog.setPositiveButton(getString(R.string.logout)) { p0, p1 ->
            requestDeleteFirebaseToken()
        }
        dialog.setNegativeButton(getString(R.string.cancel)) { p0, p1 ->
            p0.dismiss()
        }
        dialog.create().show()
    }

    private fun showPermissionDialog() {
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(this)
        alertDialog.setTitle("Permission Denied")
        alertDialog.setMessage("Permission needed to use the app.")
        // Retry asks for the permissions again, so the dialog can return after each new denial
        // until the user grants them or exits.
        alertDialog.setPositiveButton("Retry") { p0, p1 ->
            checkPermission()
        }
        alertDialog.setNegativeButton("Exit app") { p0, p1 ->
            finish()
        }
        val dialog = alertDialog.create()
        dialog.show()
    }

    private fun checkPermission() {
        // A request is made only when a permission is still missing, so when all are granted no
        // result callback occurs.
        if(!PermissionHelper.hasPermissions(applicationContext, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    override fun onBackPressed() {
        // When the drawer is open, Back closes it instead of leaving the screen.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Replaces the tile at index 2 with All overdue and inserts For approval at index 3. For three
     * tiles A, B, C the list becomes A, B, All overdue, For approval, with size 4. onSuccess calls
     * this only while the size is below 4, so it is not repeated on later resumes. removeAt(2)
     * throws if there are fewer than three tiles. The grid is redrawn later by
     * notifyDataSetChanged in the dashboard branch.
     */
    private fun prepareApproverSetUp() {
        moduleList.removeAt(2)

        var module = Module()
        module.count = "0"
        module.moduleName = getString(R.string.dashboard_all_overdue)
        moduleList.add(2, module)

        module = Module()
        module.count = "0"
        module.moduleName = getString(R.string.dashboard_for_approval)
        moduleList.add(3, module)
    }

    private fun showLoader(isLoading: Boolean, message: String) {
        // Once dashboard data exists, neither showing nor hiding has any effect, so the loader
        // only appears during the first load.
        if (dashboardData != null) return

        findViewById<TextView>(R.id.tvLoaderLabel).text = message
        findViewById<LinearLayout>(R.id.llLoaderContainer).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun showMessage(message : String) {
        val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.llLoaderContainer), message, Snackbar.LENGTH_LONG)
        val snackbarView = snackbar.view
        snackbarView.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.black))
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(ContextCompat.getColor(applicationContext, R.color.white))
        snackbar.show()
    }

    /**
     * obj is cast to the type each request code returns. A response of another type throws in that
     * branch.
     */
    override fun onSuccess(requestCode: Int, obj: Any) {
        super.onSuccess(requestCode, obj)
        // This hide must run before dashboardData is assigned in the CODE_GET_DASHBOARD_DATA branch. After that,
        // showLoader returns early and could no longer hide the loader.
        showLoader(false, "")
        when (requestCode) {
            APIRequestCode.CODE_IS_APPROVER -> {
                showLoader(false, "")
                // isApprover()!! throws if the saved flag reads back as null.
                applicationClass.saveIsApprover(obj as Boolean)
                if (applicationClass.isApprover()!! && moduleList.size < 4) {
                    prepareApproverSetUp()
                }
                // Passes today's date formatted as yyyy-MM-dd, for example 2024-03-05 style, as
                // the dashboard date.
                requestDashboardData(DateHelper.getCurrentDate("yyyy-MM-dd"))
            }
            APIRequestCode.CODE_GET_DASHBOARD_DATA -> {
                showLoader(false, "")
                val data = obj as DashboardData?
                dashboardData = data
                // A current timesheet without an id is treated as absent, so Today and Week then
                // open without the timesheet extra.
                currentTimesheet = if (data!!.current != null && data.current!!.id != null) {
                    data.current
                } else {
                    null
                }
                // A missing current timesheet is shown as a total of 0.0, formatted by
                // StringHelper. Missing counts below are shown as "0".
                moduleList[0].count = StringHelper.formatDoubleToDisplay(data.current?.total ?: 0.0)
                moduleList[1].count = (data.timesheetCount?.toString() ?: "0")
                moduleList[2].count = (data.myOverdueCount?.toString() ?: "0")
                if (applicationClass.isApprover()!!) {
                    // For an approver, index 2 holds All overdue after prepareApproverSetUp, so
                    // the my-overdue count written just above is overwritten.
                    moduleList[2].count = (data.allOverdueCount?.toString() ?: "0")
                    moduleList[3].count = (data.forApprovalCount?.toString() ?: "0")
                }
                adapterTool.notifyDataSetChanged()
                // Continues the chain; the user set hour is requested only after the counts are in
                // place.
                requestGetTimeCardUserData()
            }
            APIRequestCode.CODE_FIREBASE_DELETE_TOKEN -> {
                // The database is deleted before logout, so no stored user remains for the next
                // session.
                deleteDB()
                logout()
            }
            APIRequestCode.CODE_GET_DETAILS -> {
                showLoader(false, "")
                val timesheet = obj as Timesheet
                // A details response without an id leaves the earlier currentTimesheet in place.
                if (timesheet.id != null) {
                    currentTimesheet = timesheet
                }
            }
            APIRequestCode.CODE_CHECK_VERSION_UPDATE -> {
                // handleVersion either continues the chain or holds it behind the update dialog.
                handleVersion(obj as Update)
            }
            APIRequestCode.CODE_GET_TIMECARD_USER_DATA -> {
                showLoader(false, "")
                // The user set hour is saved first. Details are then requested only when a current
                // timesheet is known. The !! on start and end throws if either is null.
                applicationClass.saveUserSetHour(obj as Int);
                if (currentTimesheet != null) {
                    val start = currentTimesheet!!.start
                    val end = currentTimesheet!!.end
                    val timesheetId = currentTimesheet!!.id.toString()

                    requestGetDetails(start!!, end!!, timesheetId);
                }
            }
        }
    }

    /**
     * The chain stops at any failed step except the version check, which still moves on to the
     * approver check. The message is always shown as a toast.
     */
    override fun onFailed(requestCode: Int, message: String) {
        super.onFailed(requestCode, message)
        showLoader(false, "")
        when (requestCode) {
            APIRequestCode.CODE_IS_APPROVER -> {
                showLoader(false, "")
            }
            APIRequestCode.CODE_GET_DASHBOARD_DATA -> {
                // Clearing currentTimesheet means Today and Week open without a timesheet extra
                // after this failure.
                currentTimesheet = null
            }
            APIRequestCode.CODE_GET_DETAILS -> {
                currentTimesheet = null
            }
            APIRequestCode.CODE_FIREBASE_DELETE_TOKEN -> {
                showLoader(false, "")
            }
            APIRequestCode.CODE_CHECK_VERSION_UPDATE -> {
                requestIsApprover()
            }
        }
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    private fun requestDashboardData(date: String) {
        showLoader(true, "Preparing dashboard...")
        // The shared error handler is given this request's code before queuing, so a failure
        // reaches onFailed under CODE_GET_DASHBOARD_DATA.
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_DASHBOARD_DATA)
        val request = TimesheetAPI.getDashboardData(
            APIRequestCode.CODE_GET_DASHBOARD_DATA,
            date,
            this@ActivityMainDashboard,
            errorResponseHandler
        )
        request.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(request)
    }

    private fun requestIsApprover() {
        showLoader(true, "Preparing dashboard...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_IS_APPROVER)
        val request = TimesheetAPI.isApprover(
            APIRequestCode.CODE_IS_APPROVER,
            this@ActivityMainDashboard,
            errorResponseHandler
        )
        request.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(request)
    }

    private fun requestGetTimeCardUserData() {
        showLoader(true, "Preparing dashboard...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_TIMECARD_USER_DATA)
        val request = TimesheetAPI.getTimeCardUserData(
            APIRequestCode.CODE_GET_TIMECARD_USER_DATA,
            this@ActivityMainDashboard,
            errorResponseHandler
        )
        request.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(request)
    }

    private fun requestDeleteFirebaseToken() {
        showLoader(true, "Logging out...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_FIREBASE_DELETE_TOKEN)
        val request = FirebaseAPI.deleteFirebaseToken(
            APIRequestCode.CODE_FIREBASE_DELETE_TOKEN,
            this@ActivityMainDashboard,
            errorResponseHandler
        )
        request.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(request)
    }

    /**
     * No loader is shown for this first step. The loader appears from the approver check onward.
     */
    private fun requestCheckVersionUpdate() {
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_CHECK_VERSION_UPDATE)
        val request = CommonAPI.checkVersionUpdate(
            APIRequestCode.CODE_CHECK_VERSION_UPDATE,
            this@ActivityMainDashboard,
            errorResponseHandler
        )
        request.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(request)
    }

    private fun handleVersion(version: Update) {
        // A newVersion equal to "0.0", "0" or APIConstants.VERSION_CODE skips the dialog. Any
        // other value shows a dialog that cannot be cancelled.
        if (!version.newVersion.equals("0.0") && !version.newVersion.equals("0") && !version.newVersion.equals(APIConstants.VERSION_CODE)) {
            AlertDialog.Builder(this)
                .setTitle("Update Available")
                .setMessage(String.format("A new version of %s is available. Please update to version %s now.", getString(R.string.app_name), version.newVersion))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.update_version)) { dialog, which ->
                    val appPackageName = packageName
                    // Tries the store app through the market scheme first, then falls back to the
                    // web store page if no activity handles that scheme. Choosing Update does not
                    // continue the chain.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")))
                    } catch (exception: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }
                }
                .setNegativeButton(getString(R.string.later)) { dialog, which ->
                    requestIsApprover()
                }
                .show()
        } else {
            requestIsApprover()
        }
    }

    private fun requestGetDetails(startDate: String , endDate : String, timesheetID : String) {
        showLoader(true, "Preparing dashboard...")
        errorResponseHandler.setRequestCode(APIRequestCode.CODE_GET_DETAILS)
        val request = TimesheetAPI.getDetails(
            APIRequestCode.CODE_GET_DETAILS,
            startDate,
            endDate,
            if (timesheetID.contains("-")) null else timesheetID,
            this@ActivityMainDashboard,
            errorResponseHandler
        )
        request.tag = "MAIN-DASHBOARD-TAG"
        requestQueue.add(request)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every request tagged for this screen, so Volley delivers no callbacks to the
        // destroyed activity.
        requestQueue.cancelAll("MAIN-DASHBOARD-TAG")
    }
}

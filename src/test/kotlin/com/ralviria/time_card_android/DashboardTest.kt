/*
 * Logs users in through Host and checks the main dashboard: greeting and profile fields, the tiles
 * with their counts and grid spans, the page each tile opens, reloading on resume, the version
 * check, the drawer, logout and the storage permission prompt. Backend data is changed under its
 * lock before the screen loads, or between pause and resume, and Host.settle follows actions so
 * replies land before the checks. Toasts, dialogs and started activities are read from
 * Robolectric's shadows.
 */
package com.ralviria.time_card_android

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.controllers.approval.ActivityApproval
import com.ralviria.time_card_android.controllers.dashboard.ActivityMainDashboard
import com.ralviria.time_card_android.controllers.login.ActivityLogin
import com.ralviria.time_card_android.controllers.login.ActivitySplashScreen
import com.ralviria.time_card_android.controllers.myOverdue.ActivityMyOverdue
import com.ralviria.time_card_android.controllers.overdue.ActivityOverdue
import com.ralviria.time_card_android.controllers.timesheet.ActivityTimesheet
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.dao.SyncDBTransaction
import com.ralviria.time_card_android.models.Module
import com.ralviria.time_card_android.models.Timesheet
import com.ralviria.time_card_android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

class DashboardTest : AppTest() {
    /**
     * Read fresh at each use, since each test starts with a newly installed app.
     */
    private val app get() = ApplicationClass.instance!!
    /**
     * The message the tests expect once backend.forbidNextCall rejects a request.
     */
    private val forbidden = "Not authorized for the action."

    /**
     * Runs all work queued on the main looper, so the effect of a click is in place before the
     * check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(d: Activity, id: Int) = d.findViewById<TextView>(id)!!.text.toString()
    private fun rv(d: Activity) = d.findViewById<RecyclerView>(R.id.rvTools)!!

    /** Each tile's label and count, as shown. */
    private fun tiles(d: Activity) = (0 until rv(d).adapter!!.itemCount).map { i ->
        val tile = rv(d).findViewHolderForAdapterPosition(i)!!.itemView
        // A tile reads as its label, a space and its number, such as "Add Hours 8"; the row must
        // be laid out, or the !! fails.
        tile.findViewById<TextView>(R.id.tvToolName).text.toString() + " " + tile.findViewById<TextView>(R.id.tvHour).text
    }

    /**
     * Each tile's span in the grid: 2 puts two tiles in a row, and a last tile alone gets 4 to
     * fill its row.
     */
    private fun spans(d: Activity) = (0 until rv(d).adapter!!.itemCount).map {
        (rv(d).layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(it)
    }

    /** Taps a tile and opens the page it asks for. */
    private fun openTile(d: Activity, i: Int): Activity {
        // Host.follow returns the activity the tap started, and settle lets its first requests
        // finish before it is checked.
        rv(d).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        return Host.follow()!!.also { Host.settle() }
    }

    /**
     * Before 12 gives morning, 12 to 17 afternoon, 18 on evening; hour 17 gives "Good Afternoon,".
     */
    private fun greeting(hour: Int) = if (hour < 12) "Good Morning," else if (hour < 18) "Good Afternoon," else "Good Evening,"

    @Test
    fun approverSeesTheirDashboardAndEachTileOpensItsPage() {
        synchronized(backend.state()) {
            // Ben's submitted week goes back to open: 2 overdue in the team, 1 to approve, 1 of Ana's own overdue
            backend.state().sheets.first { it.userId == 2 && it.status == "Submitted" }.status = "Open"
        }
        // The hour is read before and after login and either greeting passes, so a login that
        // crosses an hour does not fail the test.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val d = Host.logIn("ana.reyes@example.com", "approver123")
        val hourAfter = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        assertTrue(text(d, R.id.tvGreetings) in setOf(greeting(hour), greeting(hourAfter)))
        assertEquals("Ana", text(d, R.id.tvLoginUser))
        assertEquals("Ana Reyes", text(d, R.id.tvUsername))
        assertEquals("ana.reyes@example.com", text(d, R.id.tvEmail))
        assertEquals("BUILD 21 VERSION 1.0.17 - RALVIRIA", text(d, R.id.tvBuildVersion))
        // no newer version: no dialog, the chain went on
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Tile order is today's hours, own sheets, team overdue and waiting approval, with the
        // counts the edit above produces.
        assertEquals(listOf("Add Hours 8", "My Timesheets 3", "All Overdue 2", "To Approve 1"), tiles(d))
        // All four take span 2, two tiles to a row.
        assertEquals(listOf(2, 2, 2, 2), spans(d))
        assertEquals(View.GONE, d.findViewById<View>(R.id.llLoaderContainer).visibility)
        assertTrue(app.isApprover()!!)

        // The first tile opens today's page with type 206 and the user's newest sheet, the one
        // with the latest start, whose total is 8.
        val today = openTile(d, 0) as ActivityToday
        assertEquals(206, today.intent.getIntExtra("activity-type", 0))
        val sheet = today.intent.getParcelableExtra<Timesheet>("key-timesheet-details")!!
        synchronized(backend.state()) { assertEquals(backend.state().sheetsOf(1).maxBy { it.start }.id, sheet.id) }
        assertEquals(8.0, sheet.total!!, 0.0)
        assertTrue(openTile(d, 1) is ActivityTimesheet)
        assertTrue(openTile(d, 2) is ActivityOverdue)
        assertTrue(openTile(d, 3) is ActivityApproval)
        // a Current tile opens the week page at the current sheet
        (d as ActivityMainDashboard).onRecyclerItemClick(0, Module().apply { moduleName = d.getString(R.string.dashboard_current) })
        // The Current module goes straight to the click handler as no tile shows it; the week page
        // must get the same sheet as today's page.
        val week = Host.follow()!!.also { Host.settle() }
        assertTrue(week is ActivityWeek)
        assertEquals(sheet.id, week.intent.getParcelableExtra<Timesheet>("key-parcelable-timesheet")!!.id)
    }

    @Test
    fun userWithoutApprovalsSeesOwnTilesAndTheLastFillsItsRow() {
        val d = Host.logIn("cara.lim@example.com", "builder456")
        // no sheet this week; 2 own sheets, last week's is overdue
        assertEquals(listOf("Add Hours 0", "My Timesheets 2", "Overdue 1"), tiles(d))
        // Two tiles share a row and the third spans 4, a whole row.
        assertEquals(listOf(2, 2, 4), spans(d))
        assertFalse(app.isApprover()!!)
        assertEquals(32, app.getUserSetHour())
        // With no sheet this week, the Add Hours page opens with no timesheet extra.
        assertFalse(openTile(d, 0).intent.hasExtra("key-timesheet-details"))
        // Without approvals the third tile opens the user's own overdue page, not the team's.
        assertTrue(openTile(d, 2) is ActivityMyOverdue)
    }

    @Test
    fun eachResumeReloadsTheCountsAndAddsTheApproverTilesOnce() {
        Host.logIn("ana.reyes@example.com", "approver123")
        // A second dashboard is built by hand after login so the test controls its pause and
        // resume.
        val c = Robolectric.buildActivity(ActivityMainDashboard::class.java).setup()
        Host.settle()
        // Between loads, user 3's submitted week is approved and 2.5 goes at index 3 of the first
        // task's hours in the approver's newest sheet.
        synchronized(backend.state()) {
            backend.state().sheets.first { it.userId == 3 && it.status == "Submitted" }.status = "Approved"
            backend.state().sheetsOf(1).maxBy { it.start }.tasks[0].hours[3] = 2.5
        }
        c.pause().resume()
        Host.settle()
        // Four tiles, not eight, after two loads; hours go 8 + 2.5 = 10.5 and only user 2's week
        // still waits for approval.
        assertEquals(listOf("Add Hours 10.5", "My Timesheets 3", "All Overdue 1", "To Approve 1"), tiles(c.get()))
    }

    @Test
    fun newerVersionAsksToUpdateAndLaterGoesOn() {
        // A newer version on the server makes login show an update dialog that Back or an outside
        // tap cannot close.
        synchronized(backend.state()) { backend.state().newestVersion = "1.0.18" }
        val d = Host.logIn("cara.lim@example.com", "builder456")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A new version of Time Card is available. Please update to version 1.0.18 now.", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        // While the dialog is up the counts stay at 0.
        assertEquals(listOf("Add Hours 0", "My Timesheets 0", "Overdue 0"), tiles(d))
        // Later closes the dialog and the loads run, giving the usual counts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.settle()
        assertEquals(listOf("Add Hours 0", "My Timesheets 2", "Overdue 1"), tiles(d))
        // Update opens the store page
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle lets the click's work finish before the started activity's data is read.
        idle()
        assertEquals("market://details?id=com.ralviria.time_card_android",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun failedVersionCheckStillLoadsTheDashboard() {
        // Logging in first gives an access token; forbidNextCall then rejects the next call made
        // with it when the splash screen starts again.
        Host.logIn("cara.lim@example.com", "builder456")
        backend.forbidNextCall(app.getAccessToken()!!)
        Host.launch(ActivitySplashScreen::class.java)
        val d = Host.follow() as ActivityMainDashboard
        Host.settle()
        // The forbidden message shows as a toast, yet the dashboard still loads its counts.
        assertEquals(forbidden, ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Add Hours 0", "My Timesheets 2", "Overdue 1"), tiles(d))
    }

    private fun drawer(d: Activity) = d.findViewById<DrawerLayout>(R.id.drawer_layout)!!

    /** Lets the drawer slide: the clock moves on and each frame is drawn, as the screen would. */
    private fun slide(d: Activity) {
        // An offscreen 320 by 480 canvas gives each frame somewhere to draw; 40 steps of 25 ms
        // move the clock one second in all.
        val canvas = Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            d.window.decorView.draw(canvas)
        }
    }

    private fun openDrawer(d: Activity) {
        val toolbar = d.findViewById<Toolbar>(R.id.toolbar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        slide(d)
        assertTrue(drawer(d).isDrawerOpen(GravityCompat.START))
    }

    private fun assertDrawerClosed(d: Activity) {
        slide(d)
        // isDrawerVisible stays true while any part of the drawer shows, so false means the close
        // has finished.
        assertFalse(drawer(d).isDrawerVisible(GravityCompat.START))
    }

    @Test
    fun drawerOpensFromTheToolbarAndClosesFromItsButtonAndBack() {
        val d = Host.logIn("ben.cruz@example.com", "builder123")
        openDrawer(d)
        // The close button in the drawer's header.
        d.findViewById<NavigationView>(R.id.nav_view)!!.getHeaderView(0).findViewById<View>(R.id.ivClose).performClick()
        assertDrawerClosed(d)
        openDrawer(d)
        // Back with the drawer open only closes it; the activity stays.
        d.onBackPressed()
        assertDrawerClosed(d)
        assertFalse(d.isFinishing)
        // with the drawer closed, Back leaves
        d.onBackPressed()
        assertTrue(d.isFinishing)
    }

    @Test
    fun logoutAsksDeletesThePushTokenClearsTheStoreAndOpensLogin() {
        val d = Host.logIn("ben.cruz@example.com", "builder123")
        // Kept to check later that the backend no longer lists it for user 2.
        val token = app.getNewFirebaseToken()!!
        openDrawer(d)
        d.findViewById<TextView>(R.id.tvLogout)!!.performClick()
        // Tapping Logout closes the drawer before the confirmation appears.
        assertDrawerClosed(d)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to log out?", shadowOf(dialog).message)
        // No dismisses the dialog and leaves the user logged in.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(app.isLoggedIn())

        d.findViewById<TextView>(R.id.tvLogout)!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Yes logs out; once the dashboard finishes, the test expects the login page, no stored
        // user and the push token gone from user 2.
        Host.waitUntil { d.isFinishing }
        assertTrue(Host.follow() is ActivityLogin)
        assertFalse(app.isLoggedIn())
        assertNull(SyncDBTransaction<User>(app).getFirstObject(User::class.java))
        synchronized(backend.state()) { assertFalse(backend.state().user(2).pushTokens.contains(token)) }
    }

    @Test
    fun failedLogoutShowsItsMessageAndKeepsTheUser() {
        val d = Host.logIn("ben.cruz@example.com", "builder123")
        // The logout request is rejected, so the message toasts, the dashboard stays open, and the
        // login, stored user and push token all remain.
        backend.forbidNextCall(app.getAccessToken()!!)
        d.findViewById<TextView>(R.id.tvLogout)!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals(forbidden, ShadowToast.getTextOfLatestToast())
        assertFalse(d.isFinishing)
        assertTrue(app.isLoggedIn())
        assertEquals("Ben", SyncDBTransaction<User>(app).getFirstObject(User::class.java)!!.firstName)
        synchronized(backend.state()) { assertTrue(backend.state().user(2).pushTokens.contains(app.getNewFirebaseToken())) }
    }

    @Test
    fun deniedStoragePermissionOffersRetryOrExit() {
        val d = Host.logIn("ben.cruz@example.com", "builder123")
        // Login asks for read and write storage in one request.
        val asked = shadowOf(d).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            asked.requestedPermissions.toList())
        // Granting one and denying the other still counts as denied and brings up the prompt.
        val denied = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Permission needed to use the app.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Retry makes a fresh request, distinct from the first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNotSame(asked, shadowOf(d).lastRequestedPermission)
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Exit finishes the dashboard.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(d.isFinishing)
    }

    @Test
    fun grantedStoragePermissionIsNotAskedFor() {
        // With both granted before login, no request is made.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val d = Host.logIn("ben.cruz@example.com", "builder123")
        assertNull(shadowOf(d).lastRequestedPermission)
    }
}

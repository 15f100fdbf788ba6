/*
 * Drives the approval screen against the backend: the submitted list, selection mode, approving,
 * returning with a note, the status and user filters, opening one week, and a refused update.
 * After each action Host.settle runs before sheet statuses are read from the backend under its
 * lock, so the checks see what the requests left behind. Users are picked by id and by how many
 * weeks back their sheet starts.
 */
package com.ralviria.time_card_android

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.controllers.approval.ActivityApproval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** For Approval, as the dashboard tile opens it, for Ana, who approves Ben (2) and Cara (3). */
class ApprovalTest : AppTest() {
    private fun open() = openAs("ana.reyes@example.com", "approver123", ActivityApproval::class.java)

    /**
     * Each row's text as the list shows it; tests match on the user's name and on how the text
     * ends.
     */
    private val ActivityApproval.list get() = rows(findViewById<RecyclerView>(R.id.rvDays))

    /**
     * A sheet's status by user id and weeks back, read under the lock every backend read here
     * takes.
     */
    private fun status(user: Int, weeksAgo: Long) = synchronized(backend.state()) { backend.state().sheet(user, weeksAgo).status }

    @Test
    fun approvesTheSelectedWeekAndReloads() {
        val page = open()
        // submitted weeks, oldest first
        assertEquals(2, page.list.size)
        // Row text is matched on the name and the number it ends with: 32 for user 3's week, 40
        // for user 2's.
        assertTrue(page.list[0], page.list[0].contains("Cara Lim") && page.list[0].endsWith("32"))
        assertTrue(page.list[1], page.list[1].contains("Ben Cruz") && page.list[1].endsWith("40"))

        // Entering selection mode first makes the following tap select the row instead of opening
        // it.
        click(page, R.id.tvSelectAction)
        tapRow(page.findViewById(R.id.rvDays), "Ben Cruz")
        click(page, R.id.btnApprove)
        Host.settle()

        // Only the selected week changes: user 2's sheet from one week back is approved, user 3's
        // from two weeks back stays submitted.
        assertEquals("Approved", status(2, 1))
        assertEquals("Submitted", status(3, 2))
        // The latest dialog carries the success text, and the list has reloaded with only the week
        // left to approve.
        val done = ShadowDialog.getLatestDialog()
        assertEquals("You have successfully Approved the timesheet!", done.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(1, page.list.size)
        assertTrue(page.list[0].contains("Cara Lim"))
    }

    @Test
    fun returnAsksForANoteRefusesAnEmptyOneAndSendsIt() {
        val page = open()
        click(page, R.id.tvSelectAction)
        // Select all picks both submitted weeks; Reject then opens the notes dialog instead of
        // sending.
        click(page, R.id.llSelectAll)
        click(page, R.id.btnReject)
        val notes = dialog(page)
        // Submitting with the message field empty only shows a toast; the settle and unchanged
        // status confirm nothing reached the server.
        notes.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        assertEquals(page.getString(R.string.error_please_add_notes), ShadowToast.getTextOfLatestToast())
        Host.settle()
        assertEquals("Submitted", status(2, 1))

        notes.findViewById<EditText>(R.id.etMessage).setText("Split the hours by project, please.")
        notes.findViewById<android.view.View>(R.id.btnSubmit).performClick()
        Host.settle()
        synchronized(backend.state()) {
            // Both sheets turn Returned and carry the typed note as their latest one.
            for (sheet in listOf(backend.state().sheet(2, 1), backend.state().sheet(3, 2))) {
                assertEquals("Returned", sheet.status)
                assertEquals("Split the hours by project, please.", sheet.notes.last().comments)
            }
        }
        // With nothing left to approve, the empty view shows in place of the list.
        assertEquals(0, page.list.size)
        assertTrue(visible(page, R.id.rlEmptyContainer))
    }

    @Test
    fun selectingNothingSendsNothing() {
        val page = open()
        val rv = page.findViewById<RecyclerView>(R.id.rvDays)
        click(page, R.id.tvSelectAction)
        assertTrue(visible(page, R.id.llActionContainer))
        // a tap in selection mode selects, it opens nothing
        tapRow(rv, "Ben Cruz")
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // cancelling the selection clears it
        click(page, R.id.tvSelectAction)
        assertFalse(visible(page, R.id.llActionContainer))
        click(page, R.id.tvSelectAction)
        // With nothing selected, Approve only shows the warning.
        click(page, R.id.btnApprove)
        assertEquals(page.getString(R.string.error_no_timesheet_selected), ShadowToast.getTextOfLatestToast())
        // select all, then deselect all
        click(page, R.id.llSelectAll)
        assertEquals(page.getString(R.string.deselect_all), text(page, R.id.tvSelectAllLabel))
        click(page, R.id.llSelectAll)
        assertEquals(page.getString(R.string.select_all), text(page, R.id.tvSelectAllLabel))
        // Clearing the toast history makes the next check see a fresh toast from Reject, not the
        // one Approve left.
        ShadowToast.reset()
        click(page, R.id.btnReject)
        assertEquals(page.getString(R.string.error_no_timesheet_selected), ShadowToast.getTextOfLatestToast())
        // Settling lets any request go out; both statuses still Submitted show none did.
        Host.settle()
        assertEquals("Submitted", status(2, 1))
        assertEquals("Submitted", status(3, 2))
    }

    @Test
    fun statusAndUserFiltersAndOpeningAWeek() {
        val page = open()
        // the approver's status choices leave out Open
        val statuses = filter(page, R.id.llStatusSelection, "All")
        // Choosing All widens the list from the submitted weeks to five sheets of any status.
        assertEquals(listOf("All", "Submitted", "Approved", "Returned", "Overdue", "Posted"), statuses)
        assertEquals(5, page.list.size)

        // Searching narrows the user choices to one; picking it sets the label and leaves that
        // user's two sheets.
        assertEquals(listOf("Cara Lim"), filter(page, R.id.llUserSelection, "Cara Lim", search = "cara"))
        assertEquals("Cara Lim", text(page, R.id.tvUser))
        assertEquals(2, page.list.size)
        assertTrue(page.list.all { it.contains("Cara Lim") })
        // the user filter holds through a status change
        filter(page, R.id.tvstatus, "Submitted")
        // Only one of user 3's two sheets is Submitted.
        assertEquals(1, page.list.size)

        // With null as the choice, the user label goes back to All and the two submitted rows
        // return.
        assertEquals(listOf("All", "Ben Cruz", "Cara Lim"), filter(page, R.id.tvUser, null))
        assertEquals("All", text(page, R.id.tvUser))
        assertEquals(2, page.list.size)

        tapRow(page.findViewById(R.id.rvDays), "Ben Cruz")
        val ben = synchronized(backend.state()) { backend.state().sheet(2, 1).id }
        // Tapping a row outside selection mode opens the week; the test expects user 2's sheet id
        // paired with 204.
        assertEquals(ben to 204, openedWeek())
    }

    @Test
    fun aRefusedUpdateShowsWhyAndKeepsTheList() {
        val page = open()
        // Ben's week is gone from the server by the time Ana approves it
        synchronized(backend.state()) { backend.state().sheets.remove(backend.state().sheet(2, 1)) }
        click(page, R.id.tvSelectAction)
        tapRow(page.findViewById(R.id.rvDays), "Ben Cruz")
        // Approve goes out for a sheet the backend no longer holds.
        click(page, R.id.btnApprove)
        Host.settle()

        // The server's message appears both as a toast and in a dialog; user 3's week stays
        // submitted, the list keeps both rows and the loader is hidden again.
        assertEquals("Timesheet not found", ShadowToast.getTextOfLatestToast())
        val failed = ShadowDialog.getLatestDialog()
        assertEquals("Timesheet not found", failed.findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals("Submitted", status(3, 2))
        assertEquals(2, page.list.size)
        assertFalse(visible(page, R.id.llLoaderContainer))
    }
}

/*
 * Tests the approver's All Overdue page. It covers listing the overdue weeks of approved users,
 * sending reminders for selected rows, opening a week, and narrowing the rows with the month and
 * user filters. Each test drives the page through the shared list helpers. It then checks the
 * toasts shown and the reminder records kept in the backend state, which are read under the
 * state's lock.
 */
package com.ralviria.time_card_android

import androidx.recyclerview.widget.RecyclerView
import com.ralviria.standin.backend.BackendState
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.controllers.overdue.ActivityOverdue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** All Overdue, as the dashboard tile opens it, for Ana, who approves Ben (2) and Cara (3). */
class OverdueTest : AppTest() {
    private fun open() = openAs("ana.reyes@example.com", "approver123", ActivityOverdue::class.java)

    private val ActivityOverdue.list get() = rows(findViewById<RecyclerView>(R.id.rvDays))

    /**
     * Reduces each stored reminder to a triple of user id, week start as text and sender id, so
     * the checks can compare plain values.
     */
    private fun reminders() = synchronized(backend.state()) { backend.state().reminders.map { Triple(it.userId, it.start, it.sentBy) } }

    @Test
    fun sendsAReminderForTheSelectedWeekAndOpensOne() {
        val page = open()
        // With the data left as seeded, only user 3's week is overdue, and its row ends with its
        // hours, 12.
        assertEquals(1, page.list.size)
        assertTrue(page.list[0], page.list[0].contains("Cara Lim") && page.list[0].endsWith("12"))

        // Selection mode has to be entered first; only after that is the send button shown.
        click(page, R.id.tvSelectAction)
        assertTrue(visible(page, R.id.btnSendReminder))
        // Sending with nothing selected shows the error toast, and the later count of exactly one
        // reminder confirms that nothing was recorded.
        click(page, R.id.btnSendReminder)
        assertEquals(page.getString(R.string.error_no_timesheet_selected), ShadowToast.getTextOfLatestToast())
        tapRow(page.findViewById(R.id.rvDays), "Cara Lim")
        click(page, R.id.btnSendReminder)
        Host.settle()
        // Exactly one reminder was stored: for user 3, for the week starting one week back, sent
        // by user 1.
        assertEquals(listOf(Triple(3, weekStart(1).toString(), 1)), reminders())
        assertEquals(page.getString(R.string.successfully_sent_reminder), ShadowToast.getTextOfLatestToast())

        // After tvSelectAction is clicked again, tapping the row opens the week with activity type
        // 205 instead of selecting it.
        click(page, R.id.tvSelectAction)
        tapRow(page.findViewById(R.id.rvDays), "Cara Lim")
        val cara = synchronized(backend.state()) { backend.state().sheet(3, 1).id }
        assertEquals(cara to 205, openedWeek())
    }

    @Test
    fun aFailedReminderHidesTheLoaderAndSaysSo() {
        val page = open()
        click(page, R.id.tvSelectAction)
        tapRow(page.findViewById(R.id.rvDays), "Cara Lim")
        // Only the next call made with the current token is refused, so the send fails. The loader
        // must still be hidden, the server's message shown, and no reminder stored.
        backend.forbidNextCall(ApplicationClass.instance!!.getAccessToken()!!)
        click(page, R.id.btnSendReminder)
        Host.settle()
        assertFalse(visible(page, R.id.llLoaderContainer))
        assertEquals("Not authorized for the action.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, reminders().size)
    }

    @Test
    fun userAndMonthFiltersNarrowWhatSelectAllSends() {
        // Reopening two more of user 2's weeks gives three rows: user 3's week one back and user
        // 2's weeks two and three back.
        synchronized(backend.state()) {
            backend.state().sheet(2, 2).status = BackendState.OPEN
            backend.state().sheet(2, 3).status = BackendState.OPEN
        }
        val page = open()
        assertEquals(3, page.list.size)

        // months by week start
        val month = format(weekStart(1), "MMMM yyyy")
        // Month options are built from each row's week start, with duplicates removed, after All.
        // For example, if the weeks two and three back start in the same month, that month appears
        // only once.
        val months = filter(page, R.id.llDateSelection, month)
        assertEquals(listOf("All") + listOf(1L, 2L, 3L).map { format(weekStart(it), "MMMM yyyy") }.distinct(), months)
        assertEquals(month, text(page, R.id.tvMonth))
        // Only rows whose week starts in the chosen month remain, so the count can be anywhere
        // from one to three depending on where month boundaries fall.
        assertEquals(listOf(1L, 2L, 3L).count { format(weekStart(it), "MMMM yyyy") == month }, page.list.size)
        // Passing null taps Reset, which brings the month label back to All before the user filter
        // is tried.
        filter(page, R.id.tvMonth, null)
        assertEquals("All", text(page, R.id.tvMonth))

        // The user filter lists All, then each user who has a row.
        assertEquals(listOf("All", "Ben Cruz", "Cara Lim"), filter(page, R.id.llUserSelection, "Ben Cruz"))
        assertEquals(2, page.list.size)
        click(page, R.id.tvSelectAction)
        // Select all covers only the rows that pass the user filter, so reminders go out just for
        // user 2's two weeks.
        click(page, R.id.llSelectAll)
        click(page, R.id.btnSendReminder)
        Host.settle()
        assertEquals(setOf(Triple(2, weekStart(2).toString(), 1), Triple(2, weekStart(3).toString(), 1)), reminders().toSet())
        // The size check catches duplicate reminders, which the set comparison above would hide.
        assertEquals(2, reminders().size)
    }
}

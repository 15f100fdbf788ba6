/*
 * Opens the My Timesheets list as user 2 and checks its rows, its status and month filters, and
 * opening one week. Rows are read as strings from the rvDays list. The assertions expect each row
 * to start with the week's date and end with "status | total". Expected counts and ids come from
 * backend.state(), read under its lock. The month test first makes sure the backend has a week
 * that spans two months and the week after it, then works out the expected rows with the same
 * start-or-end rule.
 */
package com.ralviria.time_card_android

import androidx.recyclerview.widget.RecyclerView
import com.ralviria.standin.backend.BackendState
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.controllers.timesheet.ActivityTimesheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** My Timesheets, as the dashboard tile opens it, for Ben (user 2). */
class TimesheetListTest : AppTest() {
    /**
     * Logs in and opens the list page in one step.
     */
    private fun open() = openAs("ben.cruz@example.com", "builder123", ActivityTimesheet::class.java)

    /**
     * An extension getter, so each use reads the rows the list shows at that moment, including
     * after a filter reloads it.
     */
    private val ActivityTimesheet.list get() = rows(findViewById<RecyclerView>(R.id.rvDays))

    @Test
    fun listsTheWeeksWithStatusAndTotalAndOpensOne() {
        val page = open()
        val list = page.list
        assertEquals(3, list.size)
        assertTrue(list[0], list[0].endsWith("Submitted | 40"))
        assertTrue(list[1], list[1].endsWith("Returned | 36"))
        assertTrue(list[2], list[2].endsWith("Approved | 40"))

        tapRow(page.findViewById(R.id.rvDays), "Returned")
        // Tapping the Returned row must open that sheet's id with activity type 203.
        val returned = synchronized(backend.state()) { backend.state().sheet(2, 2).id }
        assertEquals(returned to 203, openedWeek())
    }

    @Test
    fun statusFilterAsksTheServerAndResetShowsAll() {
        val page = open()
        // filter picks "Returned" and returns every choice it offered; the choices are checked in
        // their shown order.
        val statuses = filter(page, R.id.llStatusSelection, "Returned")
        assertEquals(listOf("All", "Open", "Submitted", "Approved", "Returned", "Overdue", "Posted"), statuses)
        assertEquals(1, page.list.size)
        assertTrue(page.list[0].endsWith("Returned | 36"))
        assertEquals("Returned", text(page, R.id.tvStatus))

        // A null choice on the status label is expected to bring back all three rows and the "All"
        // label.
        filter(page, R.id.tvStatus, null)
        assertEquals(3, page.list.size)
        assertEquals("All", text(page, R.id.tvStatus))
    }

    @Test
    fun monthFilterKeepsWeeksStartingOrEndingInTheMonthAcrossReloads() {
        // An older week that runs from one month into the next, and the week after it.
        var crossing = weekStart(4)
        // Steps back one week at a time until the week's first and seventh days fall in different
        // months. For example, a week starting on the 29th of one month ends on the 4th of the
        // next, so the loop stops there.
        while (crossing.month == crossing.plusDays(6).month) crossing = crossing.minusWeeks(1)
        synchronized(backend.state()) {
            for (start in listOf(crossing, crossing.plusWeeks(1)))
                // Only missing sheets are created, so existing data for those weeks is kept when
                // the test runs again.
                if (backend.state().sheetOf(2, start) == null) backend.state().createSheet(2, start)
        }
        // The month picked is the one in which the crossing week ends. That week starts in the
        // month before, so only the "starts or ends in the month" rule keeps it.
        val month = format(crossing.plusDays(6), "MMMM yyyy")
        val inMonth = synchronized(backend.state()) {
            // A sheet is counted if either its start or its end falls in the chosen month.
            backend.state().sheetsOf(2).filter { format(it.start, "MMMM yyyy") == month || format(it.end(), "MMMM yyyy") == month }
        }
        val crossingRow = format(crossing, "MMMM dd, yyyy")
        val page = open()

        val months = filter(page, R.id.llDateSelection, month)
        assertEquals("All", months[0])
        // No month is offered twice.
        assertEquals(months.distinct(), months)
        assertEquals(month, text(page, R.id.tvMonth))
        assertEquals(inMonth.size, page.list.size)
        assertTrue(page.list.toString(), page.list.any { it.startsWith(crossingRow) })

        // a status change reloads the list and keeps the month, with the same rule
        filter(page, R.id.llStatusSelection, "Overdue")
        assertTrue(page.list.toString(), page.list.any { it.startsWith(crossingRow) })
        // After the reload, every row left must be both in the month and Overdue with a zero
        // total.
        assertTrue(page.list.all { it.endsWith("Overdue | 0") })

        filter(page, R.id.tvMonth, null)
        assertEquals("All", text(page, R.id.tvMonth))
        // With the month cleared, the list must match every one of user 2's sheets that the
        // backend rates Overdue as of today.
        val overdue = synchronized(backend.state()) { backend.state().sheetsOf(2).count { BackendState.statusOf(it, LocalDate.now()) == "Overdue" } }
        assertEquals(overdue, page.list.size)
    }
}

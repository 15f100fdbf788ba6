/*
 * Tests the Week page. The page shows the week by day and by task in two tabs and opens Today from
 * a row in either list. It shows or hides its action buttons according to the sheet's status and
 * the page number it was opened with. Tests log in through SheetPageTest helpers, open a sheet
 * with openWeek(sheet(id), page), change or read backend data through state {}, and compare screen
 * text with stored values. The status case table also opens Today from each Week page, so both
 * screens are checked against the same expected row.
 */
package com.ralviria.time_card_android

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.today.DialogFragmentAddComment
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import org.junit.Assert.*
import org.junit.Test

class WeekTest : SheetPageTest() {
    private val ActivityWeek.days: RecyclerView get() = findViewById(R.id.rvDays)
    private val ActivityWeek.tasks: RecyclerView get() = findViewById(R.id.rvPerTask)
    /**
     * Tab 0 shows the by-day list and tab 1 the by-task list.
     */
    private fun ActivityWeek.tab(index: Int) = findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.select()

    @Test
    fun theOverviewsShowTheWeekByDayAndByTaskAndOpenTodayThere() {
        logIn("dan.uy")
        val week = openWeek(sheet(110), 207)
        assertEquals(days("EEEE"), week.days.rows(R.id.tvDay))
        assertEquals(days("MMMM dd, yyyy"), week.days.rows(R.id.tvDate))
        // Only day 2 has hours: Training's 2 plus Administration's 6 make 8.
        assertEquals(listOf("0", "0", "8", "0", "0", "0", "0"), week.days.rows(R.id.tvHour))
        // Reads each row's status indicator image; only today's row has the green circle.
        val green = week.days.marked(R.drawable.bg_circle_green_stroke_white) { it.findViewById<ImageView>(R.id.ivStatusIndicator).drawable }
        assertEquals(listOf(todayIndex), green)
        week.tab(1)
        assertTrue(week.shown(R.id.rvPerTask) && !week.shown(R.id.rvDays))
        assertEquals(listOf("Training", "Administration"), week.tasks.rows(R.id.tvProjectName))
        assertEquals(listOf("2", "6"), week.tasks.rows(R.id.etHours))

        // Setting Administration's day 3 to 1.5 and refreshing raises its total from 6 to 7.5 and
        // the week total from 8 to 9.5.
        state { it.sheet(110).tasks[1].hours[3] = 1.5 }
        week.pullToRefresh()
        assertEquals(listOf("2", "7.5"), week.tasks.rows(R.id.etHours))
        assertEquals("9.5", week.text(R.id.tvTotalWeekHour))

        week.tasks.row(1).performClick()
        // A task row opens Today; the expected day name is read from the intent's extra.
        assertEquals("Saturday", Host.follow()!!.intent.getStringExtra("key-selected-day"))
        week.tab(0)
        week.days.row(2).performClick()
        val today = Host.follow() as ActivityToday
        settle()
        val rows = today.findViewById<RecyclerView>(R.id.rvProjects)
        // Today opened from day 2 shows the same 2 and 6 hours and a total row of 8, and marks day
        // index 2.
        assertEquals(listOf("2", "6", "8"), listOf(R.id.etHours, R.id.etHours, R.id.tvTotalHour).mapIndexed { i, id -> rows.row(i).text(id) })
        assertEquals(listOf(2), today.findViewById<RecyclerView>(R.id.rvDays).marked(R.drawable.bg_gradient_yellow_15))
    }

    @Test
    fun aDayWithNoHoursRecordedCountsAsNone() {
        logIn("dan.uy")
        // A null day is shown and counted as 0, so the week total stays 8.
        state { it.sheet(110).tasks[1].hours[3] = null }
        val week = openWeek(sheet(110), 207)
        assertEquals(listOf("0", "0", "8", "0", "0", "0", "0"), week.days.rows(R.id.tvHour))
        assertEquals("8", week.text(R.id.tvTotalWeekHour))
    }

    @Test
    fun theActionsFollowTheStatusAndThePageOnWeekAndOnToday() {
        // Each case reads "id page: update approve remind edit". An entry holds the update
        // button's text or "approve", "remind" or "edit" when that control is shown, and "-" when
        // it is not.
        logIn("ana.reyes")
        // sheet page: update button, approval buttons, reminder, hours editable on Today
        val cases = listOf(
            "106 204: - approve - -", "104 204: Return - - -", "105 204: - - - -", "108 205: - - remind -",
            "103 203: Submit - - edit", "101 203: Return - - -", "102 208: Submit - - edit", "103 207: Submit - - edit",
        )
        for (case in cases) {
            // The sheet id and page come from the text before the colon.
            val (id, page) = case.substringBefore(":").split(" ").map { it.toInt() }
            val week = openWeek(sheet(id), page)
            week.days.row(0).performClick()
            val today = Host.follow() as ActivityToday
            settle()
            // The same expected row must hold on the Week page and on the Today page opened from
            // it. The edit column always comes from Today's first task row.
            for (screen in listOf(week, today)) {
                val shown = listOf(
                    if (screen.shown(R.id.btnUpdateStatus)) screen.text(R.id.btnUpdateStatus) else "-",
                    if (screen.shown(R.id.llApprovalAction)) "approve" else "-",
                    if (screen.shown(R.id.btnSendReminder)) "remind" else "-",
                    if (today.findViewById<RecyclerView>(R.id.rvProjects).row(0).findViewById<View>(R.id.etHours).isEnabled) "edit" else "-",
                )
                // The page's class name is the failure message. The whole row is compared as one
                // string, so a failure shows every column at once.
                assertEquals(screen.javaClass.simpleName, case, "$id $page: " + shown.joinToString(" "))
            }
        }
    }

    @Test
    fun anOwnerSubmitsAtTheRequiredHoursAndAFailedChangeKeepsTheOldStatus() {
        logIn("ben.cruz")
        // With day 6 at 7.5 the week is half an hour short, 39.5, so submitting is refused and the
        // sheet stays Returned.
        state { it.sheet(105).tasks[1].hours[6] = 7.5 }
        val week = openWeek(sheet(105), 203)
        week.click(R.id.btnUpdateStatus)
        assertEquals("Please complete atleast 40 hours", toast())
        assertEquals("Returned", state { it.sheet(105).status })

        // At 8.0 the total reaches 40 once the page refreshes.
        state { it.sheet(105).tasks[1].hours[6] = 8.0 }
        week.pullToRefresh()
        assertEquals("40", week.text(R.id.tvTotalWeekHour))
        // The backend refuses the next call made with this token. The status change fails, and
        // both the screen and the backend stay Returned.
        backend.forbidNextCall(app.getAccessToken())
        week.click(R.id.btnUpdateStatus)
        assertEquals("Returned", week.text(R.id.tvStatus))
        assertEquals("Returned", state { it.sheet(105).status })
        // A second click succeeds, so the failed attempt left the button usable.
        week.click(R.id.btnUpdateStatus)
        assertEquals("Submitted", state { it.sheet(105).status })
        assertEquals(listOf("Submitted", "Return"), listOf(week.text(R.id.tvStatus), week.text(R.id.btnUpdateStatus)))
    }

    @Test
    fun aSubmittedSheetIsReturnedOnlyWithAComment() {
        logIn("ben.cruz")
        val week = openWeek(sheet(106), 203)
        week.click(R.id.btnUpdateStatus)
        // An empty comment gets the notes error; the later non-empty one returns the sheet and is
        // stored as its last note.
        week.returnWith("")
        assertEquals(week.getString(R.string.error_please_add_notes), toast())
        week.returnWith("Forgot Friday")
        assertEquals("Returned", state { it.sheet(106).status })
        assertEquals("Forgot Friday", state { it.sheet(106).notes.last().comments })
        // A returned sheet offers Submit again.
        assertEquals(listOf("Returned", "Submit"), listOf(week.text(R.id.tvStatus), week.text(R.id.btnUpdateStatus)))
    }

    @Test
    fun anApproverApprovesFromForApprovalAndThePageCloses() {
        logIn("ana.reyes")
        val week = openWeek(sheet(106), 204)
        week.click(R.id.btnApprove)
        assertEquals("Approved", state { it.sheet(106).status })
        assertEquals("You have successfully Approved the timesheet!", dialogMessage())
        answer(BUTTON_POSITIVE)
        // Confirming the success message closes the page.
        assertTrue(week.isFinishing)
    }

    @Test
    fun aReminderGoesFromAllOverdue() {
        logIn("ana.reyes")
        openWeek(sheet(108), 205).click(R.id.btnSendReminder)
        assertEquals("Reminder successfully sent", toast())
        // Exactly one reminder is recorded, with sheet id, user id and sender as shown.
        assertEquals(listOf("108 3 1"), state { it.reminders.map { r -> "${r.sheetId} ${r.userId} ${r.sentBy}" } })
    }

    @Test
    fun thePreviousWeeksTasksAreCopiedIntoASheetWithoutTasks() {
        logIn("ben.cruz")
        // An empty sheet for this week is made first, so the copy fills an existing sheet that has
        // no tasks.
        val id = state { it.createSheet(2, weekStart).id }
        val week = openWeek(sheet(id), 203)
        week.click(R.id.btnCopyPrevious)
        assertEquals(listOf("Framing", "Demolition"), state { it.sheet(id).tasks.map { t -> t.def.name } })
        week.tab(1)
        assertEquals(listOf("Framing", "Demolition"), week.tasks.rows(R.id.tvProjectName))
        assertFalse(week.shown(R.id.btnCopyPrevious))
    }

    @Test
    fun commentCountsOfATaskAndOfTheSheetFollowTheirComments() {
        logIn("ben.cruz")
        val week = openWeek(sheet(105), 203)
        week.tab(1)
        week.tasks.row(1).findViewById<View>(R.id.llAddComment).performClick()
        settle()
        val notes = week.dialog<DialogFragmentAddComment>()
        assertEquals(listOf("Was this on Harbor Tower or Maple School?"), notes.items.rows(R.id.tvNote))
        notes.add("Harbor Tower.")
        notes.close()
        // The task's count rises to 2 while the sheet's stays 1, so task notes are counted apart
        // from sheet notes.
        assertEquals("2", week.tasks.row(1).text(R.id.tvCommentCount))
        assertEquals("1", week.text(R.id.tvCommentCount))
        week.click(R.id.llAddComment)
        week.dialog<DialogFragmentAddComment>().add("Resubmitting today")
        week.dialog<DialogFragmentAddComment>().close()
        // A note added from the sheet's own button raises only the sheet's count.
        assertEquals("2", week.text(R.id.tvCommentCount))
    }
}

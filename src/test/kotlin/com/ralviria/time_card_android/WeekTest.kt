package com.ralviria.time_card_android

import android.content.DialogInterface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.today.DialogFragmentAddComment
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.format.DateTimeFormatter
import java.util.Locale

class WeekTest : SheetPageTest() {
    private val ActivityWeek.days get() = findViewById<RecyclerView>(R.id.rvDays)
    private val ActivityWeek.tasks get() = findViewById<RecyclerView>(R.id.rvPerTask)
    private fun ActivityWeek.tab(index: Int) = findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.select()

    @Test
    fun theOverviewsShowTheWeekByDayAndByTaskAndOpenToday() {
        Host.logIn("dan.uy@example.com", "office789")
        val week = openWeek(sheet(110), 207)

        val dates = (0L..6L).map { weekStart.plusDays(it) }
        assertEquals(dates.map { it.format(DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)) }, week.days.rows(R.id.tvDay))
        assertEquals(dates.map { it.format(DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.ENGLISH)) }, week.days.rows(R.id.tvDate))
        assertEquals(listOf("0", "0", "8", "0", "0", "0", "0"), week.days.rows(R.id.tvHour))
        val green = dates.indices.filter {
            shadowOf(week.days.row(it).findViewById<android.widget.ImageView>(R.id.ivStatusIndicator).drawable).createdFromResId == R.drawable.bg_circle_green_stroke_white
        }
        assertEquals(listOf(dates.indexOf(java.time.LocalDate.now())), green)
        week.tab(1)
        assertTrue(week.shown(R.id.rvPerTask))
        assertFalse(week.shown(R.id.rvDays))
        assertEquals(listOf("Training", "Administration"), week.tasks.rows(R.id.tvProjectName))
        assertEquals(listOf("2", "6"), week.tasks.rows(R.id.etHours))

        state { it.sheet(110).tasks[1].hours[3] = 1.5 }
        week.pullToRefresh()
        assertEquals(listOf("2", "7.5"), week.tasks.rows(R.id.etHours))
        assertEquals("9.5", week.text(R.id.tvTotalWeekHour))

        week.tasks.row(1).performClick()
        val fromTask = Host.follow() as ActivityToday
        assertEquals("Saturday", fromTask.intent.getStringExtra("key-selected-day"))
        week.tab(0)
        week.days.row(2).performClick()
        val fromDay = Host.follow() as ActivityToday
        settle()
        val rows = fromDay.findViewById<RecyclerView>(R.id.rvProjects)
        assertEquals(listOf("2", "6"), (0..1).map { rows.row(it).text(R.id.etHours) })
        assertEquals("8", rows.row(2).text(R.id.tvTotalHour))
    }

    @Test
    fun theButtonsFollowTheStatusAndThePageOnWeekAndToday() {
        Host.logIn("ana.reyes@example.com", "approver123")
        // sheet, page -> update status button (or none), approval buttons, reminder button
        val cases = listOf(
            Triple(106, 204, "- approve -"), Triple(104, 204, "Return - -"), Triple(105, 204, "- - -"),
            Triple(108, 205, "- - remind"), Triple(103, 203, "Submit - -"), Triple(101, 203, "Return - -"),
            Triple(102, 208, "Submit - -"), Triple(103, 207, "Submit - -"),
        )
        for ((id, page, buttons) in cases) {
            val week = openWeek(sheet(id), page)
            week.days.row(0).performClick()
            val today = Host.follow()!!
            settle()
            for (screen in listOf(week, today)) {
                val shown = listOf(
                    if (screen.shown(R.id.btnUpdateStatus)) screen.text(R.id.btnUpdateStatus) else "-",
                    if (screen.shown(R.id.llApprovalAction)) "approve" else "-",
                    if (screen.shown(R.id.btnSendReminder)) "remind" else "-",
                ).joinToString(" ")
                assertEquals("sheet $id on page $page, ${screen.javaClass.simpleName}", buttons, shown)
            }
        }
    }

    @Test
    fun anOwnerSubmitsAtTheRequiredHoursAndAFailedChangeKeepsTheOldStatus() {
        Host.logIn("ben.cruz@example.com", "builder123")
        state { it.sheet(105).tasks[1].hours[6] = 7.5 }
        val week = openWeek(sheet(105), 203)
        week.click(R.id.btnUpdateStatus)
        assertEquals("Please complete atleast 40 hours", ShadowToast.getTextOfLatestToast())
        assertEquals("Returned", state { it.sheet(105).status })

        state { it.sheet(105).tasks[1].hours[6] = 8.0 }
        week.pullToRefresh()
        assertEquals("40", week.text(R.id.tvTotalWeekHour))
        backend.forbidNextCall(app.getAccessToken())
        week.click(R.id.btnUpdateStatus)
        assertEquals("Returned", week.text(R.id.tvStatus))
        assertEquals("Returned", state { it.sheet(105).status })

        week.click(R.id.btnUpdateStatus)
        assertEquals("Submitted", state { it.sheet(105).status })
        assertEquals("Submitted", week.text(R.id.tvStatus))
        assertEquals("Return", week.text(R.id.btnUpdateStatus))
    }

    @Test
    fun aSubmittedSheetIsReturnedOnlyWithAComment() {
        Host.logIn("ben.cruz@example.com", "builder123")
        val week = openWeek(sheet(106), 203)
        week.click(R.id.btnUpdateStatus)
        week.returnWith("")
        assertEquals(week.getString(R.string.error_please_add_notes), ShadowToast.getTextOfLatestToast())
        week.returnWith("Forgot Friday")
        assertEquals("Returned", state { it.sheet(106).status })
        assertEquals("Forgot Friday", state { it.sheet(106).notes.last().comments })
        assertEquals("Returned", week.text(R.id.tvStatus))
        assertEquals("Submit", week.text(R.id.btnUpdateStatus))
    }

    @Test
    fun anApproverApprovesFromForApprovalAndThePageCloses() {
        Host.logIn("ana.reyes@example.com", "approver123")
        val week = openWeek(sheet(106), 204)
        week.click(R.id.btnApprove)
        assertEquals("Approved", state { it.sheet(106).status })
        assertEquals("You have successfully Approved the timesheet!", dialogMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(week.isFinishing)
    }

    @Test
    fun aReminderGoesFromAllOverdue() {
        Host.logIn("ana.reyes@example.com", "approver123")
        val week = openWeek(sheet(108), 205)
        week.click(R.id.btnSendReminder)
        assertEquals(week.getString(R.string.successfully_sent_reminder), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("108 3 1"), state { it.reminders.map { r -> "${r.sheetId} ${r.userId} ${r.sentBy}" } })
    }

    @Test
    fun thePreviousWeeksTasksAreCopiedIntoASheetWithoutTasks() {
        Host.logIn("ben.cruz@example.com", "builder123")
        val id = state { it.createSheet(2, weekStart).id }
        val week = openWeek(sheet(id), 203)
        assertTrue(week.shown(R.id.btnCopyPrevious))
        week.click(R.id.btnCopyPrevious)
        assertEquals(week.getString(R.string.success_fully_copied_previous_task), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Framing", "Demolition"), state { it.sheet(id).tasks.map { t -> t.def.name } })
        week.tab(1)
        assertEquals(listOf("Framing", "Demolition"), week.tasks.rows(R.id.tvProjectName))
        assertFalse(week.shown(R.id.btnCopyPrevious))
    }

    @Test
    fun commentCountsOfTheSheetAndOfATaskFollowTheirComments() {
        Host.logIn("ben.cruz@example.com", "builder123")
        val week = openWeek(sheet(105), 203)
        week.tab(1)
        week.tasks.row(1).findViewById<View>(R.id.llAddComment).performClick()
        settle()
        val notes = week.dialog<DialogFragmentAddComment>()
        assertEquals(listOf("Was this on Harbor Tower or Maple School?"), notes.items.rows(R.id.tvNote))
        notes.add("Harbor Tower.")
        notes.close()
        assertEquals("2", week.tasks.row(1).text(R.id.tvCommentCount))
        assertEquals("1", week.text(R.id.tvCommentCount))
        week.click(R.id.llAddComment)
        week.dialog<DialogFragmentAddComment>().add("Resubmitting today")
        week.dialog<DialogFragmentAddComment>().close()
        assertEquals("2", week.text(R.id.tvCommentCount))
    }
}

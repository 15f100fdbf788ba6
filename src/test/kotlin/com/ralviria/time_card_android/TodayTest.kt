package com.ralviria.time_card_android

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmenSelectProject
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentSetupTaskSelection
import com.ralviria.time_card_android.controllers.today.DialogFragmentAddComment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class TodayTest : SheetPageTest() {
    private val ActivityToday.days get() = findViewById<RecyclerView>(R.id.rvDays)
    private val ActivityToday.tasks get() = findViewById<RecyclerView>(R.id.rvProjects)

    private fun ActivityToday.chooseDay(date: LocalDate) {
        days.row(date.toEpochDay().minus(weekStart.toEpochDay()).toInt()).performClick()
        settle()
    }

    @Test
    fun withoutASheetTodayShowsAPlaceholderWeekThatTakesNoComments() {
        Host.logIn("ben.cruz@example.com", "builder123")
        val today = openToday(null)

        assertEquals("Open", today.text(R.id.tvStatus))
        assertEquals("0", today.text(R.id.tvTotalWeekHour))
        val week = (0L..6L).map { weekStart.plusDays(it) }
        assertEquals(week.map { it.format(DateTimeFormatter.ofPattern("dd")) }, today.days.rows(R.id.tvDayNum))
        assertEquals(week.map { it.format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)).uppercase() }, today.days.rows(R.id.tvDay))
        val highlighted = week.indices.filter { shadowOf(today.days.row(it).background).createdFromResId == R.drawable.bg_gradient_yellow_15 }
        assertEquals(listOf(week.indexOf(LocalDate.now())), highlighted)
        assertEquals(listOf("0"), today.tasks.rows(R.id.tvTotalHour))
        assertTrue(today.shown(R.id.btnCopyPrevious))

        today.click(R.id.llAddComment)
        assertEquals(today.getString(R.string.error_adding_comment), dialogMessage())
    }

    @Test
    fun editedHoursAreSavedAndTheTotalsFollow() {
        Host.logIn("dan.uy@example.com", "office789")
        val today = openToday(sheet(110))

        today.chooseDay(weekStart.plusDays(2))
        assertEquals(listOf("Training", "Administration"), (0..1).map { today.tasks.row(it).text(R.id.tvProjectName) })
        assertEquals(listOf("2", "6"), (0..1).map { today.tasks.row(it).text(R.id.etHours) })
        assertEquals("8", today.tasks.row(2).text(R.id.tvTotalHour))

        today.chooseDay(weekStart)
        today.tasks.row(0).findViewById<EditText>(R.id.etHours).setText("3.5")
        settle()
        assertEquals(3.5, state { it.sheet(110).tasks[0].hours[0] }, 0.0)
        assertEquals("11.5", today.text(R.id.tvTotalWeekHour))
        assertEquals("3.5", today.tasks.row(2).text(R.id.tvTotalHour))
    }

    @Test
    fun chosenTasksAreSavedAtTheTopAndTheFirstSaveMakesTheSheet() {
        Host.logIn("ben.cruz@example.com", "builder123")
        val today = openToday(null)
        today.click(R.id.llAddTask)
        val selection = today.dialog<DialogFragmentSetupTaskSelection>()
        val projects = today.dialog<DialogFragmenSelectProject>().items
        assertEquals(listOf("All", "Harbor Tower", "Internal", "Maple School Renovation"), projects.rows(R.id.tvItemName))
        projects.row(1).performClick()
        settle()
        assertEquals("Harbor Tower", selection.requireView().text(R.id.tvProjectName))
        assertEquals(listOf("Electrical Rough-in", "Framing"), selection.items.rows(R.id.tvTaskName))
        selection.requireView().findViewById<View>(R.id.btnAddSelectedTask).performClick()
        assertEquals(today.getString(R.string.error_no_selected_task), ShadowToast.getTextOfLatestToast())

        selection.requireView().findViewById<EditText>(R.id.etSearch).setText("FRAM")
        assertEquals(listOf("Framing"), selection.items.rows(R.id.tvTaskName))
        selection.items.row(0).performClick()
        selection.requireView().findViewById<View>(R.id.btnAddSelectedTask).performClick()
        settle()
        assertEquals(listOf("Framing"), state { it.sheetOf(2, weekStart).tasks.map { t -> t.def.name } })
        assertEquals("Framing", today.tasks.row(0).text(R.id.tvProjectName))
        assertFalse(today.shown(R.id.btnCopyPrevious))

        // the next choice leaves out what the sheet has; the sheet now takes comments
        today.click(R.id.llAddTask)
        today.dialog<DialogFragmenSelectProject>().items.row(0).performClick()
        settle()
        assertEquals(listOf("Demolition", "Electrical Rough-in", "Training"), today.dialog<DialogFragmentSetupTaskSelection>().items.rows(R.id.tvTaskName))
        today.dialog<DialogFragmentSetupTaskSelection>().close()
        today.click(R.id.llAddComment)
        assertEquals(0, today.dialog<DialogFragmentAddComment>().items.adapter!!.itemCount)
    }

    @Test
    fun aSwipedTaskIsDeletedOnceConfirmedAndComesBackOnNoOrAFailedDelete() {
        Host.logIn("dan.uy@example.com", "office789")
        val today = openToday(sheet(110))

        today.tasks.swipe(1)
        assertEquals("Delete task \"Administration\"?", dialogMessage())
        assertEquals("2", today.text(R.id.tvTotalWeekHour))
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Administration", today.tasks.row(1).text(R.id.tvProjectName))
        assertEquals("8", today.text(R.id.tvTotalWeekHour))

        today.tasks.swipe(1)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Training"), state { it.sheet(110).tasks.map { t -> t.def.name } })
        assertEquals("You have successfully deleted Administration task!", dialogMessage())

        state { it.sheet(110).status = "Submitted" }
        today.tasks.swipe(0)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Timesheet is already Submitted", dialogMessage())
        assertEquals("Training", today.tasks.row(0).text(R.id.tvProjectName))
        assertEquals("2", today.text(R.id.tvTotalWeekHour))
    }

    @Test
    fun submittingNeedsTheRequiredHoursAndPullToRefreshBringsTheNewTotal() {
        Host.logIn("dan.uy@example.com", "office789")
        val today = openToday(sheet(110))
        today.click(R.id.btnUpdateStatus)
        assertEquals("Please complete atleast 40 hours", ShadowToast.getTextOfLatestToast())
        assertEquals("Open", state { it.sheet(110).status })

        state { for (day in 3..6) it.sheet(110).tasks[0].hours[day] = 8.0 }
        today.pullToRefresh()
        assertEquals("40", today.text(R.id.tvTotalWeekHour))
        today.click(R.id.btnUpdateStatus)
        assertEquals("Submitted", state { it.sheet(110).status })
        // the review request never completes here; the page goes on without it
        assertEquals("You have successfully Submitted the timesheet!", dialogMessage())
        assertEquals("Submitted", today.text(R.id.tvStatus))
        assertEquals("Return", today.text(R.id.btnUpdateStatus))
        assertFalse(today.shown(R.id.llAddTask))
        assertFalse(today.shown(R.id.llLoaderContainer))
    }

    @Test
    fun thePreviousWeeksTasksAreCopiedIntoAnEmptyWeek() {
        Host.logIn("ben.cruz@example.com", "builder123")
        val today = openToday(null)
        today.click(R.id.btnCopyPrevious)
        assertEquals(today.getString(R.string.success_fully_copied_previous_task), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Framing", "Demolition"), state { it.sheetOf(2, weekStart).tasks.map { t -> t.def.name } })
        assertEquals(listOf("Framing", "Demolition"), (0..1).map { today.tasks.row(it).text(R.id.tvProjectName) })
        assertFalse(today.shown(R.id.btnCopyPrevious))
    }

    @Test
    fun commentsOnTheSheetAndOnATaskAreListedAddedAndDeleted() {
        Host.logIn("ben.cruz@example.com", "builder123")
        openWeek(sheet(105), 203).findViewById<RecyclerView>(R.id.rvDays).row(0).performClick()
        val today = Host.follow() as ActivityToday
        settle()
        assertEquals("1", today.text(R.id.tvCommentCount))
        today.click(R.id.llAddComment)
        val notes = today.dialog<DialogFragmentAddComment>()
        assertEquals(listOf("Friday is short by four hours, please fix and resubmit."), notes.items.rows(R.id.tvNote))
        notes.add("Fixed.")
        notes.add("Typo")
        notes.items.swipe(2)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(3, notes.items.adapter!!.itemCount)
        notes.items.swipe(2)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Friday is short by four hours, please fix and resubmit.", "Fixed."),
            state { it.sheet(105).notes.filter { n -> n.childId == 0 }.map { n -> n.comments } })
        // only its writer deletes a note: the approver's comes back
        notes.items.swipe(0)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("Friday is short by four hours, please fix and resubmit.", "Fixed."), notes.items.rows(R.id.tvNote))
        notes.close()
        assertEquals("2", today.text(R.id.tvCommentCount))

        today.tasks.row(1).findViewById<View>(R.id.llAddComment).performClick()
        settle()
        val taskNotes = today.dialog<DialogFragmentAddComment>()
        assertEquals(listOf("Was this on Harbor Tower or Maple School?"), taskNotes.items.rows(R.id.tvNote))
        taskNotes.add("Harbor Tower.")
        taskNotes.close()
        assertEquals("2", today.tasks.row(1).text(R.id.tvCommentCount))
        assertEquals(2L, state { it.sheet(105).noteCount(it.sheet(105).tasks[1].id) })
    }

    @Test
    fun anApproverRejectsASubmittedSheetOnlyWithAComment() {
        Host.logIn("ana.reyes@example.com", "approver123")
        openWeek(sheet(107), 204).findViewById<RecyclerView>(R.id.rvDays).row(0).performClick()
        val today = Host.follow() as ActivityToday
        settle()
        assertTrue(today.shown(R.id.llApprovalAction))
        today.click(R.id.btnReject)
        today.returnWith(" ")
        assertEquals(today.getString(R.string.error_please_add_notes), ShadowToast.getTextOfLatestToast())
        assertEquals("Submitted", state { it.sheet(107).status })
        today.returnWith("Wrong project")
        assertEquals("Returned", state { it.sheet(107).status })
        assertEquals("Wrong project", state { it.sheet(107).notes.last().comments })
        assertEquals("You have successfully Returned the timesheet!", dialogMessage())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(today.isFinishing)
    }
}

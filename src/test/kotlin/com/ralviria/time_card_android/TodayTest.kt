/*
 * Tests the Today page, which shows one week's days as a strip and the chosen day's tasks with
 * editable hours. The page is opened directly with openToday or through the first day row of the
 * Week page. Helpers from SheetPageTest log users in, open pages, answer dialogs, and read or
 * change backend data through state {}, so a test can change stored sheets and then check both the
 * screen and the saved values. settle() is called after each step that reloads or saves, before
 * anything is read. The cases cover hour entry and totals, choosing tasks through the project and
 * task pickers, swipe-to-delete with confirmation, submitting and returning, copying the previous
 * week, and notes on the sheet or on one task.
 */
package com.ralviria.time_card_android

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmenSelectProject
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentSetupTaskSelection
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.today.DialogFragmentAddComment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class TodayTest : SheetPageTest() {
    private val ActivityToday.days: RecyclerView get() = findViewById(R.id.rvDays)
    private val ActivityToday.tasks: RecyclerView get() = findViewById(R.id.rvProjects)
    /**
     * Reads the hours text of the given task rows, in the order asked.
     */
    private fun ActivityToday.hours(vararg rows: Int) = rows.map { tasks.row(it).text(R.id.etHours) }
    private fun ActivityToday.names(vararg rows: Int) = rows.map { tasks.row(it).text(R.id.tvProjectName) }
    /**
     * Taps a day in the strip and settles, so the task list shows that day's hours before the next
     * read.
     */
    private fun ActivityToday.chooseDay(index: Int) = days.row(index).performClick().also { settle() }

    /** Today as the Week page opens it on its first day. */
    private fun todayFromWeek(id: Int, page: Int): ActivityToday {
        openWeek(sheet(id), page).findViewById<RecyclerView>(R.id.rvDays).row(0).performClick()
        // Settles after taking the new page so its loaded rows are there to read.
        return (Host.follow() as ActivityToday).also { settle() }
    }

    @Test
    fun withoutASheetTodayShowsAPlaceholderWeekThatTakesNoComments() {
        logIn("ben.cruz")
        val today = openToday(null)

        assertEquals("Open", today.text(R.id.tvStatus))
        assertEquals("0", today.text(R.id.tvTotalWeekHour))
        assertEquals(days("dd"), today.days.rows(R.id.tvDayNum))
        assertEquals(days("EEE").map { it.uppercase() }, today.days.rows(R.id.tvDay))
        // With no sheet, the strip marks only today's day.
        assertEquals(listOf(todayIndex), today.days.marked(R.drawable.bg_gradient_yellow_15))
        // With no tasks, the list holds only the day-total row, which reads 0.
        assertEquals(listOf("0"), today.tasks.rows(R.id.tvTotalHour))
        // The copy button is offered while the week has no tasks.
        assertTrue(today.shown(R.id.btnCopyPrevious))
        today.click(R.id.llAddComment)
        // With no sheet yet, adding a comment shows the error dialog instead of the notes list.
        assertEquals(today.getString(R.string.error_adding_comment), dialogMessage())
    }

    @Test
    fun theWeeksSheetIsFoundAndEditedHoursAreSavedWithTheTotals() {
        logIn("dan.uy")
        state { it.sheet(110).tasks[1].hours[3] = null } // a day with no hours recorded counts as none
        val today = openToday(null)
        // On day 2 the two tasks hold 2 and 6 hours, so the day-total row reads 8.
        today.chooseDay(2)
        assertEquals(listOf("Training", "Administration"), today.names(0, 1))
        assertEquals(listOf("2", "6"), today.hours(0, 1))
        assertEquals("8", today.tasks.row(2).text(R.id.tvTotalHour))

        today.chooseDay(0)
        // Day 0 had no hours before. Typing 3.5 saves it to the backend, lifts the week total from
        // 8 to 11.5, and sets day 0's total row to 3.5.
        today.tasks.row(0).findViewById<EditText>(R.id.etHours).setText("3.5")
        settle()
        assertEquals(3.5, state { it.sheet(110).tasks[0].hours[0] }, 0.0)
        assertEquals("11.5", today.text(R.id.tvTotalWeekHour))
        assertEquals("3.5", today.tasks.row(2).text(R.id.tvTotalHour))
    }

    @Test
    fun aLonePointTypedFirstInTheHoursIsNoHoursYet() {
        logIn("dan.uy")
        val today = openToday(null)
        today.chooseDay(2)
        val hours = today.tasks.row(0).findViewById<EditText>(R.id.etHours)
        // A lone point is saved as 0 hours, not refused.
        hours.setText(".")
        settle()
        assertEquals(0.0, state { it.sheet(110).tasks[0].hours[2] }, 0.0)
        // Once a digit follows, ".5" is saved as 0.5.
        hours.setText(".5")
        settle()
        assertEquals(0.5, state { it.sheet(110).tasks[0].hours[2] }, 0.0)
    }

    @Test
    fun chosenTasksAreSavedAtTheTopAndTheFirstSaveMakesTheSheet() {
        logIn("ben.cruz")
        val today = openToday(null)
        today.click(R.id.llAddTask)
        val selection = today.dialog<DialogFragmentSetupTaskSelection>()
        // The project picker opens on top of the task selection; its list begins with "All",
        // followed by the projects.
        val picker = today.dialog<DialogFragmenSelectProject>()
        assertEquals(listOf("All", "Harbor Tower", "Internal", "Maple School Renovation"), picker.items.rows(R.id.tvItemName))
        // The lowercase "harb" still finds "Harbor Tower", so the project search ignores case.
        picker.requireView().findViewById<EditText>(R.id.etSearch).setText("harb")
        assertEquals(listOf("Harbor Tower"), picker.items.rows(R.id.tvItemName))
        picker.items.row(0).performClick()
        settle()
        val view = selection.requireView()
        val add = view.findViewById<View>(R.id.btnAddSelectedTask)
        assertEquals("Harbor Tower", view.text(R.id.tvProjectName))
        assertEquals(listOf("Electrical Rough-in", "Framing"), selection.items.rows(R.id.tvTaskName))
        // Adding with no task picked shows a toast and saves nothing.
        add.performClick()
        assertEquals(today.getString(R.string.error_no_selected_task), toast())
        // The uppercase "FRAM" finds "Framing", so the task search ignores case as well.
        view.findViewById<EditText>(R.id.etSearch).setText("FRAM")
        assertEquals(listOf("Framing"), selection.items.rows(R.id.tvTaskName))
        selection.items.row(0).performClick()
        add.performClick()
        settle()
        // No sheet existed for this week before; the first save creates one that holds only
        // Framing.
        assertEquals(listOf("Framing"), state { it.sheetOf(2, weekStart).tasks.map { t -> t.def.name } })
        assertEquals(listOf("Framing"), today.names(0))
        // The copy button goes away once the week has a task.
        assertFalse(today.shown(R.id.btnCopyPrevious))

        // the sheet's tasks are left out of the next choice, and the sheet now takes comments
        today.click(R.id.llAddTask)
        today.dialog<DialogFragmenSelectProject>().items.row(0).performClick()
        settle()
        val again = today.dialog<DialogFragmentSetupTaskSelection>()
        // Framing, now on the sheet, is not offered again.
        assertEquals(listOf("Demolition", "Electrical Rough-in", "Training"), again.items.rows(R.id.tvTaskName))
        again.close()
        today.click(R.id.llAddComment)
        // The new sheet has no notes, so the notes dialog opens with an empty list instead of the
        // error shown before the sheet existed.
        assertEquals(0, today.dialog<DialogFragmentAddComment>().items.adapter!!.itemCount)
    }

    @Test
    fun aSwipedTaskIsDeletedOnceConfirmedAndComesBackOnNoOrAFailedDelete() {
        logIn("dan.uy")
        val today = openToday(sheet(110))
        // Swiping Administration asks for confirmation and takes its 6 hours out of the total at
        // once: 8 - 6 = 2.
        today.tasks.swipe(1)
        assertEquals("Delete task \"Administration\"?", dialogMessage())
        assertEquals("2", today.text(R.id.tvTotalWeekHour))
        // Answering No puts the row back, and the total returns to 8.
        answer(BUTTON_NEGATIVE)
        assertEquals(listOf("Training", "Administration"), today.names(0, 1))
        assertEquals("8", today.text(R.id.tvTotalWeekHour))

        today.tasks.swipe(1)
        // Answering Yes deletes the task on the backend.
        answer(BUTTON_POSITIVE)
        assertEquals(listOf("Training"), state { it.sheet(110).tasks.map { t -> t.def.name } })
        assertEquals("You have successfully deleted Administration task!", dialogMessage())

        // The sheet is marked Submitted on the backend so the next delete is refused. The page
        // shows the backend's message, keeps Training, and keeps the total at 2.
        state { it.sheet(110).status = "Submitted" }
        today.tasks.swipe(0)
        answer(BUTTON_POSITIVE)
        assertEquals("Timesheet is already Submitted", dialogMessage())
        assertEquals(listOf("Training"), today.names(0))
        assertEquals("2", today.text(R.id.tvTotalWeekHour))
    }

    @Test
    fun backOnTheDeleteConfirmationLeavesItWaitingForYesOrNo() {
        logIn("dan.uy")
        val today = openToday(sheet(110))
        today.tasks.swipe(1)
        // Pressing back does not dismiss the confirmation; it stays open until Yes or No is
        // chosen.
        ShadowDialog.getLatestDialog().onBackPressed()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun submittingNeedsTheRequiredHoursAndPullToRefreshBringsTheNewTotal() {
        logIn("dan.uy")
        val today = openToday(sheet(110))
        // Sheet 110 holds 8 hours, below the required 40, so submitting is refused with a toast
        // and the status stays Open.
        today.click(R.id.btnUpdateStatus)
        assertEquals("Please complete atleast 40 hours", toast())
        assertEquals("Open", state { it.sheet(110).status })

        // Adds 8 hours on each of days 3 to 6: 8 + 4 × 8 = 40.
        state { for (day in 3..6) it.sheet(110).tasks[0].hours[day] = 8.0 }
        // The page only shows the new total after a refresh reloads the sheet.
        today.pullToRefresh()
        assertEquals("40", today.text(R.id.tvTotalWeekHour))
        today.click(R.id.btnUpdateStatus)
        assertEquals("Submitted", state { it.sheet(110).status })
        // the in-app review request never completes here: the page goes on without it
        assertEquals("You have successfully Submitted the timesheet!", dialogMessage())
        assertEquals("Submitted", today.text(R.id.tvStatus))
        // After submitting, the update button offers Return and adding tasks is hidden.
        assertEquals("Return", today.text(R.id.btnUpdateStatus))
        assertFalse(today.shown(R.id.llAddTask))
    }

    @Test
    fun thePreviousWeeksTasksAreCopiedIntoAnEmptyWeek() {
        logIn("ben.cruz")
        val today = openToday(null)
        // Copying makes this week's sheet with the previous week's tasks in their order, then
        // hides the copy button.
        today.click(R.id.btnCopyPrevious)
        assertEquals(today.getString(R.string.success_fully_copied_previous_task), toast())
        assertEquals(listOf("Framing", "Demolition"), state { it.sheetOf(2, weekStart).tasks.map { t -> t.def.name } })
        assertEquals(listOf("Framing", "Demolition"), today.names(0, 1))
        assertFalse(today.shown(R.id.btnCopyPrevious))
    }

    @Test
    fun commentsOnTheSheetAndOnATaskAreListedAddedAndDeleted() {
        logIn("ben.cruz")
        val today = todayFromWeek(105, 203)
        val first = "Friday is short by four hours, please fix and resubmit."
        // The sheet starts with one note, the one listed first below.
        assertEquals("1", today.text(R.id.tvCommentCount))
        today.click(R.id.llAddComment)
        val notes = today.dialog<DialogFragmentAddComment>()
        assertEquals(listOf(first), notes.items.rows(R.id.tvNote))
        // Two notes are added, so the list holds three and swipe(2) targets "Typo".
        notes.add("Fixed.")
        notes.add("Typo")
        notes.items.swipe(2)
        // Answering No keeps all three notes.
        answer(BUTTON_NEGATIVE)
        assertEquals(3, notes.items.adapter!!.itemCount)
        notes.items.swipe(2)
        answer(BUTTON_POSITIVE)
        // Notes with childId 0 are the ones this dialog lists; after Yes, "Typo" is gone from the
        // backend.
        assertEquals(listOf(first, "Fixed."), state { it.sheet(105).notes.filter { n -> n.childId == 0 }.map { n -> n.comments } })
        // only its writer deletes a note: the approver's comes back
        notes.items.swipe(0)
        answer(BUTTON_POSITIVE)
        assertEquals(listOf(first, "Fixed."), notes.items.rows(R.id.tvNote))
        notes.close()
        // Closing the dialog updates the sheet's count to 2: the first note and "Fixed.".
        assertEquals("2", today.text(R.id.tvCommentCount))

        // Each task row has its own comment button, which opens only that task's notes.
        today.tasks.row(1).findViewById<View>(R.id.llAddComment).performClick()
        settle()
        val taskNotes = today.dialog<DialogFragmentAddComment>()
        assertEquals(listOf("Was this on Harbor Tower or Maple School?"), taskNotes.items.rows(R.id.tvNote))
        taskNotes.add("Harbor Tower.")
        taskNotes.close()
        // The task's count becomes 2: the question already there plus the answer.
        assertEquals("2", today.tasks.row(1).text(R.id.tvCommentCount))
    }

    @Test
    fun backOnANotesDeleteConfirmationLeavesItWaitingForYesOrNo() {
        logIn("ben.cruz")
        val today = todayFromWeek(105, 203)
        today.click(R.id.llAddComment)
        val notes = today.dialog<DialogFragmentAddComment>()
        notes.add("Typo")
        notes.items.swipe(1)
        // As on the task delete, back leaves the note's delete confirmation open.
        ShadowDialog.getLatestDialog().onBackPressed()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anApproverRejectsASubmittedSheetOnlyWithAComment() {
        logIn("ana.reyes")
        val today = todayFromWeek(107, 204)
        today.click(R.id.btnReject)
        // A comment made only of a space is refused with the notes error, and the sheet stays
        // Submitted.
        today.returnWith(" ")
        assertEquals(today.getString(R.string.error_please_add_notes), toast())
        assertEquals("Submitted", state { it.sheet(107).status })
        // A real comment returns the sheet and is stored as its last note.
        today.returnWith("Wrong project")
        assertEquals("Returned", state { it.sheet(107).status })
        assertEquals("Wrong project", state { it.sheet(107).notes.last().comments })
        assertEquals("You have successfully Returned the timesheet!", dialogMessage())
        answer(BUTTON_POSITIVE)
        // Confirming the success message closes the page.
        assertTrue(today.isFinishing)
    }
}

package com.ralviria.time_card_android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentAddNotes
import com.ralviria.time_card_android.controllers.today.DialogFragmentAddComment
import androidx.recyclerview.widget.RecyclerView
import com.ralviria.standin.backend.BackendState
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.models.Timesheet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.time.LocalDate

/**
 * Opens the Today and Week pages as their callers do, and reads and works their views.
 */
@Config(qualifiers = "w600dp-h1600dp")
abstract class SheetPageTest : AppTest() {
    protected val app get() = ApplicationClass.instance!!
    protected val weekStart: LocalDate = BackendState.weekStart(LocalDate.now())

    /** The sheet as the lists and the dashboard get it from the server. */
    protected fun sheet(id: Int): Timesheet = synchronized(backend.state()) {
        val s = backend.state().sheet(id)
        Timesheet().apply {
            this.id = s.id; user = s.userId; createdBy = s.userId
            start = s.start.toString(); end = s.end().toString(); total = s.total()
            status = BackendState.statusOf(s, LocalDate.now())
            numberOfComments = s.noteCount(0).toInt(); numberOfTaskComment = s.taskNoteCount().toInt()
            createdByName = backend.state().user(s.userId).fullName()
        }
    }

    protected fun <T> state(read: (BackendState) -> T): T = synchronized(backend.state()) { read(backend.state()) }

    /** The Dashboard's Today tile: its current sheet, if any, and page 206. */
    protected fun openToday(sheet: Timesheet?): ActivityToday {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityToday::class.java)
        if (sheet != null) intent.putExtra("key-timesheet-details", sheet)
        intent.putExtra("activity-type", 206)
        return Host.launch(ActivityToday::class.java, intent).also { settle() }
    }

    /** A list row, the Dashboard or a notification: the sheet and the page it was opened from. */
    protected fun openWeek(sheet: Timesheet?, page: Int): ActivityWeek {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityWeek::class.java)
        if (sheet != null) intent.putExtra("key-parcelable-timesheet", sheet)
        intent.putExtra("activity-type", page)
        return Host.launch(ActivityWeek::class.java, intent).also { settle() }
    }

    /** Lets replies arrive, then lets the clock run so layouts and animations finish. */
    protected fun settle() {
        Host.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        Host.settle()
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    protected fun Activity.click(id: Int) { findViewById<View>(id).performClick(); settle() }
    protected fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    protected fun RecyclerView.rows(id: Int) = (0 until adapter!!.itemCount).map { row(it).text(id) }

    /** Drags a row to the left across the list, as a finger does, for its ItemTouchHelper. */
    protected fun RecyclerView.swipe(position: Int) {
        val item = row(position)
        val y = item.top + item.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) = dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        send(MotionEvent.ACTION_DOWN, width - 10f)
        for (step in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            send(MotionEvent.ACTION_MOVE, width - 10f - step * width / 10f)
        }
        send(MotionEvent.ACTION_UP, -10f)
        settle()
    }

    /** What SwipeRefreshLayout calls when the list is pulled down. */
    protected fun Activity.pullToRefresh() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** The close (navigation) button of a full-screen dialog's toolbar. */
    protected fun Fragment.close() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle()
    }

    /** Types into the comments dialog and adds the comment. */
    protected fun DialogFragmentAddComment.add(comment: String) {
        requireView().findViewById<EditText>(R.id.etComment).setText(comment)
        requireView().findViewById<View>(R.id.btnAddComment).performClick()
        settle()
    }

    protected val Fragment.items get() = requireView().findViewById<RecyclerView>(R.id.rvItems)

    /** Types the return notes and sends them. */
    protected fun FragmentActivity.returnWith(notes: String) {
        val dialog = dialog<DialogFragmentAddNotes>().requireView()
        dialog.findViewById<EditText>(R.id.etMessage).setText(notes)
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        settle()
    }

    protected fun lastDialog(): Dialog = ShadowDialog.getLatestDialog()
    protected fun dialogMessage() = lastDialog().findViewById<TextView>(android.R.id.message).text.toString()
    protected fun answer(which: Int) {
        when (val d = lastDialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        }
        settle()
    }

    protected inline fun <reified T> FragmentActivity.dialog(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().last()
}

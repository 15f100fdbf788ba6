/*
 * Base for the Today and Week page tests, run on a tall screen configuration. Subclasses log in,
 * build a Timesheet from backend state with sheet, and open a page with openToday or openWeek.
 * They then drive the page through the view helpers, and each action ends in settle, so replies
 * arrive and the main looper runs animations and dialogs to completion. Backend state is read
 * through state, which holds the state's lock, and row helpers scroll before reading, so
 * off-screen positions are bound.
 */
package com.ralviria.time_card_android

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralviria.standin.backend.BackendState
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.business.ApplicationClass
import com.ralviria.time_card_android.controllers.commonViews.DialogFragmentAddNotes
import com.ralviria.time_card_android.controllers.today.ActivityToday
import com.ralviria.time_card_android.controllers.today.DialogFragmentAddComment
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.models.Timesheet
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Opens the Today and Week pages as their callers do, and reads and works their views. */
@Config(qualifiers = "w600dp-h1600dp")
abstract class SheetPageTest : AppTest() {
    protected val app get() = ApplicationClass.instance!!
    /**
     * Fixed when the test instance is created, so days and todayIndex keep using it even if the
     * date changes mid-test.
     */
    protected val weekStart: LocalDate = BackendState.weekStart(LocalDate.now())
    /** The week's days, Saturday to Friday, in the pattern; and where today is among them. */
    protected fun days(pattern: String) = (0L..6L).map { weekStart.plusDays(it).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH)) }
    /**
     * Days since the week start, from 0 to 6; for example, a Wednesday in a week starting Saturday
     * gives 4.
     */
    protected val todayIndex get() = (LocalDate.now().toEpochDay() - weekStart.toEpochDay()).toInt()

    /**
     * Password for each login name; logIn adds the mail domain to the name.
     */
    private val passwords = mapOf("ana.reyes" to "approver123", "ben.cruz" to "builder123", "dan.uy" to "office789")
    protected fun logIn(user: String) = Host.logIn("$user@example.com", passwords.getValue(user))
    /**
     * Runs the block while holding the backend state's lock, so it does not interleave with other
     * code using the same state.
     */
    protected fun <T> state(use: (BackendState) -> T): T = synchronized(backend.state()) { use(backend.state()) }

    /** The sheet as the lists and the Dashboard get it from the stand-in. */
    protected fun sheet(id: Int): Timesheet = state { st ->
        val s = st.sheet(id)
        // Status is computed by statusOf for today's date rather than copied from the stored
        // field.
        Timesheet().apply {
            this.id = s.id; user = s.userId; createdBy = s.userId; createdByName = st.user(s.userId).fullName()
            start = s.start.toString(); end = s.end().toString(); total = s.total()
            status = BackendState.statusOf(s, LocalDate.now())
            numberOfComments = s.noteCount(0).toInt(); numberOfTaskComment = s.taskNoteCount().toInt()
        }
    }

    /** The Dashboard's Today tile: its current sheet, when it has one, and page 206. */
    protected fun openToday(sheet: Timesheet?) = open(ActivityToday::class.java, "key-timesheet-details", sheet, 206)

    /** A list's row or a notification: the sheet and the page it came from. */
    protected fun openWeek(sheet: Timesheet, page: Int) = open(ActivityWeek::class.java, "key-parcelable-timesheet", sheet, page)

    private fun <T : Activity> open(cls: Class<T>, key: String, sheet: Timesheet?, page: Int): T {
        // activity-type is always set, but the sheet extra only when a sheet is given, so
        // openToday(null) opens Today without one.
        val intent = Intent(RuntimeEnvironment.getApplication(), cls).putExtra("activity-type", page)
        if (sheet != null) intent.putExtra(key, sheet)
        return Host.launch(cls, intent).also { settle() }
    }

    /** Lets the replies arrive and the clock run, so layouts, animations and dialogs finish. */
    protected fun settle() {
        // The first settle delivers pending replies, and then the looper is advanced by one
        // second.
        Host.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // A second settle handles any requests started by timers or animations that fired during
        // that second.
        Host.settle()
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Returns the result of performClick, after settling.
     */
    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { settle() }
    protected fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected val Fragment.items: RecyclerView get() = requireView().findViewById(R.id.rvItems)
    /**
     * Picks the most recently added fragment of the type, and throws if none is present.
     */
    protected inline fun <reified T> FragmentActivity.dialog(): T = supportFragmentManager.fragments.filterIsInstance<T>().last()

    protected fun RecyclerView.row(position: Int): View {
        // Scrolls and then idles 100 ms so the holder for that position is created and bound; the
        // !! fails if it still is not.
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    protected fun RecyclerView.rows(id: Int) = (0 until adapter!!.itemCount).map { row(it).text(id) }

    /** The rows whose background (or other drawable) is the given drawable resource. */
    protected fun RecyclerView.marked(res: Int, drawable: (View) -> Drawable = { it.background }) =
        (0 until adapter!!.itemCount).filter { shadowOf(drawable(row(it))).createdFromResId == res }

    /** Drags a row leftwards across the list, as a finger does, for its ItemTouchHelper. */
    protected fun RecyclerView.swipe(position: Int) {
        // The row's vertical centre, used for every event in the drag.
        val y = row(position).let { it.top + it.height / 2f }
        // All events share one down time, so together they form a single gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float) = dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        // Starts 10 px inside the right edge and moves a tenth of the width per step, with 10 ms
        // between moves. Step 10 lands at width − 10 − width = −10.
        send(MotionEvent.ACTION_DOWN, width - 10f)
        for (step in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            send(MotionEvent.ACTION_MOVE, width - 10f - step * width / 10f)
        }
        // The finger lifts past the left edge, and settle lets the swipe animation and its
        // callback finish.
        send(MotionEvent.ACTION_UP, -10f)
        settle()
    }

    /** What the SwipeRefreshLayout calls when the list is pulled down. */
    protected fun Activity.pullToRefresh() {
        // Reflection reaches the private listener field; refreshing is not switched on before the
        // call.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(findViewById(R.id.swipeRereshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** The close button of a full-screen dialog's toolbar. */
    protected fun Fragment.close() {
        // The close icon is taken to be the toolbar's first ImageButton child; first throws if
        // there is none.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle()
    }

    private fun Fragment.type(text: String, field: Int, button: Int) {
        // Fills the field and then presses the button, so the dialog reads the text at the moment
        // of the click.
        requireView().findViewById<EditText>(field).setText(text)
        requireView().findViewById<View>(button).performClick()
        settle()
    }

    protected fun DialogFragmentAddComment.add(comment: String) = type(comment, R.id.etComment, R.id.btnAddComment)
    /**
     * Works on the DialogFragmentAddNotes added most recently.
     */
    protected fun FragmentActivity.returnWith(notes: String) = dialog<DialogFragmentAddNotes>().type(notes, R.id.etMessage, R.id.btnSubmit)

    protected fun toast(): String = ShadowToast.getTextOfLatestToast()
    /**
     * Reads the platform message view of the most recent dialog.
     */
    protected fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    protected fun answer(which: Int) {
        // Framework and AppCompat alert dialogs are both handled. Any other dialog gets no click,
        // but the page is still settled.
        when (val d = ShadowDialog.getLatestDialog()) {
            is android.app.AlertDialog -> d.getButton(which).performClick()
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
        }
        settle()
    }
}

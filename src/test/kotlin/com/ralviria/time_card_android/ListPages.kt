package com.ralviria.time_card_android

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralviria.standin.backend.BackendState
import com.ralviria.standin.host.Host
import com.ralviria.time_card_android.controllers.week.ActivityWeek
import com.ralviria.time_card_android.models.Timesheet
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// What the list pages' tests share: reading rows as shown, tapping them, working the filter
// dialogs, and the seeded weeks (counted back from the current Saturday-to-Friday week).

/** Logs in, then opens the page as its dashboard tile does (a plain intent), once its list is in. */
fun <T : Activity> openAs(email: String, password: String, page: Class<T>): T {
    Host.logIn(email, password)
    // what the dashboard asked for on the way (the storage permission) is not the page's doing
    while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
    return Host.launch(page).also { Host.settle() }
}

fun weekStart(weeksAgo: Long): LocalDate = BackendState.weekStart(LocalDate.now()).minusWeeks(weeksAgo)

fun BackendState.sheet(user: Int, weeksAgo: Long): BackendState.Sheet = sheetOf(user, weekStart(weeksAgo))

fun format(date: LocalDate, pattern: String): String = date.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))

/** Each row's texts, joined, as the list shows them. */
fun rows(rv: RecyclerView): List<String> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 20000)
    return (0 until rv.childCount).map { texts(rv.getChildAt(it)) }
}

private fun texts(view: View): String = when (view) {
    is TextView -> view.text.toString().replace("\n", "")
    is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
    else -> ""
}

fun tapRow(rv: RecyclerView, text: String, exact: Boolean = false) {
    val shown = rows(rv)
    val i = shown.indexOfFirst { if (exact) it == text else it.contains(text) }
    check(i >= 0) { "no row $text in $shown" }
    rv.getChildAt(i).performClick()
    Host.waitUntil { true }
}

fun click(page: AppCompatActivity, id: Int) {
    page.findViewById<View>(id).performClick()
    Host.waitUntil { true }
}

fun text(page: AppCompatActivity, id: Int): String = page.findViewById<TextView>(id).text.toString()

fun visible(page: AppCompatActivity, id: Int): Boolean = page.findViewById<View>(id).visibility == View.VISIBLE

/** The dialog the page opened last, once its views are up. */
fun dialog(page: AppCompatActivity): View {
    var open: DialogFragment? = null
    Host.waitUntil {
        open = page.supportFragmentManager.fragments.lastOrNull { it is DialogFragment && it.isAdded && !it.isRemoving && it.view != null } as DialogFragment?
        open != null
    }
    return open!!.requireView()
}

fun options(dialog: View): List<String> = rows(dialog.findViewById(R.id.rvItems))

/** Opens a filter with the given view, searches, picks an option (null: Reset); gives the options it showed. */
fun filter(page: AppCompatActivity, opener: Int, option: String?, search: String? = null): List<String> {
    click(page, opener)
    val dialog = dialog(page)
    if (search != null) dialog.findViewById<EditText>(R.id.etSearch).setText(search)
    val shown = options(dialog)
    if (option == null) dialog.findViewById<View>(R.id.tvReset).performClick() else tapRow(dialog.findViewById(R.id.rvItems), option, true)
    Host.settle()
    return shown
}

fun pullToRefresh(layout: SwipeRefreshLayout) {
    // A pull ends, once the spinner has settled, in the listener the page set on the layout.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    layout.isRefreshing = true
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    Host.settle()
}

/** The week page the app asked to open: the sheet id and activity type it passes. */
fun openedWeek(): Pair<Int?, Int> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(ActivityWeek::class.java.name, intent.component!!.className)
    return intent.getParcelableExtra<Timesheet>("key-parcelable-timesheet")!!.id to intent.getIntExtra("activity-type", 0)
}

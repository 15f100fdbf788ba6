/*
 * Tests the My Overdue list for a single signed-in user. Each test first sets sheet statuses in
 * the shared backend state, opens the page through openAs, and then reads the rendered rows and
 * the empty notice. Rows are matched by their ending, status then hours, so the leading date text
 * never has to be rebuilt here.
 */
package com.ralviria.time_card_android

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralviria.standin.backend.BackendState
import com.ralviria.time_card_android.controllers.myOverdue.ActivityMyOverdue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** My Overdue, as the dashboard tile (or an overdue notification) opens it. */
class MyOverdueTest : AppTest() {
    /**
     * Measures and lays out the list again on every read, so each access shows the adapter's
     * current rows, for example after a refresh.
     */
    private val ActivityMyOverdue.list get() = rows(findViewById<RecyclerView>(R.id.rvDays))

    @Test
    fun listsOnlyOverdueAndReturnedWeeksAndOpensOne() {
        // Ben: submitted a week ago, returned two weeks ago, and (here) still open three weeks ago
        synchronized(backend.state()) { backend.state().sheet(2, 3).status = BackendState.OPEN }
        // The status edit above is made before the page loads, so the very first list fetch
        // already includes the reopened week.
        val page = openAs("ben.cruz@example.com", "builder123", ActivityMyOverdue::class.java)
        // User 2's still-open week from three weeks back is listed beside the returned one, and
        // the submitted week is not. That gives two rows, with Returned first.
        assertEquals(2, page.list.size)
        assertTrue(page.list[0], page.list[0].endsWith("Returned | 36"))
        assertTrue(page.list[1], page.list[1].endsWith("Overdue | 40"))
        assertFalse(visible(page, R.id.rlEmptyContainer))

        tapRow(page.findViewById(R.id.rvDays), "Returned")
        val returned = synchronized(backend.state()) { backend.state().sheet(2, 2).id }
        // Tapping the Returned row starts the week page with that sheet's id and activity type
        // 208.
        assertEquals(returned to 208, openedWeek())
    }

    @Test
    fun noWeeksShowTheNoticeAndAPullBringsNewOnes() {
        // Dan: a posted week and the current, open one
        val page = openAs("dan.uy@example.com", "office789", ActivityMyOverdue::class.java)
        assertEquals(0, page.list.size)
        assertTrue(visible(page, R.id.rlEmptyContainer))

        // A status change made after loading is not shown until the pull below reloads the list.
        synchronized(backend.state()) { backend.state().sheet(4, 1).status = BackendState.RETURNED }
        val layout = page.findViewById<SwipeRefreshLayout>(R.id.swipeRereshLayout)
        pullToRefresh(layout)
        assertEquals(1, page.list.size)
        assertTrue(page.list[0].endsWith("Returned | 40"))
        assertFalse(visible(page, R.id.rlEmptyContainer))
        // The page's reload has to switch off the spinner that pullToRefresh switched on.
        assertFalse(layout.isRefreshing)
    }
}

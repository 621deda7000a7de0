/*
 * Checks the history screen built from rows stored with storeRows. The tests cover which rows
 * reach which tab, tab titles and order, the empty state, the tab picked from the "source" extra,
 * and fragment arguments surviving recreation. Tabs are read through HistoryPagerAdapter, and each
 * page's paths come from its fragment's "param1" string list. Screens open either from the
 * launcher drawer via pickDrawerItem or directly with an intent.
 */
package com.ralnotor.history

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ralnotor.R
import com.ralnotor.database.entity.Transaction.Companion.METHOD_INTERNET
import com.ralnotor.database.entity.Transaction.Companion.METHOD_NEARBY
import com.ralnotor.database.entity.Transaction.Companion.METHOD_WEB
import com.ralnotor.database.entity.Transaction.Companion.TYPE_RECEIVE
import com.ralnotor.database.entity.Transaction.Companion.TYPE_SEND
import com.ralnotor.pickDrawerItem
import com.ralnotor.row
import com.ralnotor.storeRows
import com.ralnotor.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * As a getter, it reads the current test's application each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(intent: Intent): HistoryActivity =
        Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()

    private fun openFromDrawer(itemId: Int): HistoryActivity {
        // pickDrawerItem returns the launcher activity, and the intent it started is what opens
        // history.
        val home = pickDrawerItem(itemId)
        return open(shadowOf(home).nextStartedActivity)
    }

    /** Tab titles and each tab's paths, as the pager adapter gives them. */
    private fun tabs(history: HistoryActivity): List<Pair<CharSequence?, List<String>?>> {
        val pager = history.findViewById<ViewPager>(R.id.history_view_pager)
        // The adapter is set only after rows load, so the helper polls for it; an empty history
        // never sets one.
        waitFor { pager.adapter != null }
        val adapter = pager.adapter as HistoryPagerAdapter
        return (0 until adapter.count).map {
            adapter.getPageTitle(it) to adapter.getItem(it).arguments?.getStringArrayList("param1")
        }
    }

    @Test
    fun drawerHistoryShowsSentRowsInATabPerMethod() {
        // Sent history keeps only TYPE_SEND rows, so the received d.png is absent, and each method
        // gets its own tab: Nearby, Internet, and Computer for METHOD_WEB.
        storeRows(
            app,
            row(1, TYPE_SEND, "image/png", METHOD_NEARBY, "/sent/a.png"),
            row(2, TYPE_SEND, "image/png", METHOD_INTERNET, "https://files/b.png"),
            row(3, TYPE_SEND, "text/plain", METHOD_WEB, "/sent/c.txt"),
            row(4, TYPE_RECEIVE, "image/png", METHOD_NEARBY, "/received/d.png")
        )
        val history = openFromDrawer(R.id.nav_history)
        assertEquals(
            listOf(
                "Nearby" to listOf("/sent/a.png"),
                "Internet" to listOf("https://files/b.png"),
                "Computer" to listOf("/sent/c.txt")
            ),
            tabs(history)
        )
        assertEquals("Sent history", history.supportActionBar?.title)
    }

    @Test
    fun drawerReceiveHistoryWithNothingReceivedShowsTheEmptyText() {
        // Only a sent row exists, so received history finds nothing, shows the empty text and
        // leaves the pager without an adapter.
        storeRows(app, row(1, TYPE_SEND, "image/png", METHOD_NEARBY, "/sent/a.png"))
        val history = openFromDrawer(R.id.nav_receive_history)
        val empty = history.findViewById<TextView>(R.id.history_empty_text_view)
        waitFor { empty.visibility == View.VISIBLE }
        assertEquals("Received history", history.supportActionBar?.title)
        assertEquals(null, history.findViewById<ViewPager>(R.id.history_view_pager).adapter)
    }

    @Test
    fun rowsAreGroupedNewestFirstIncompleteOnesDroppedAndSourcePicksTheTab() {
        // The row with 5 is listed before the one with 1. Row 6 has no path and row 7 has no
        // method, and neither appears in any tab.
        storeRows(
            app,
            row(1, TYPE_RECEIVE, null, METHOD_NEARBY, "/old.bin"),
            row(5, TYPE_RECEIVE, null, METHOD_NEARBY, "/new.bin"),
            row(3, TYPE_RECEIVE, null, METHOD_INTERNET, "https://files/net.bin"),
            row(6, TYPE_RECEIVE, null, METHOD_NEARBY, null),
            row(7, TYPE_RECEIVE, null, null, "/no-method.bin")
        )
        // "receive" set to true selects received rows, and "source" METHOD_INTERNET selects the
        // Internet tab, which is index 1 after Nearby.
        val history = open(
            Intent(app, HistoryActivity::class.java).putExtra("receive", true).putExtra("source", METHOD_INTERNET)
        )
        assertEquals(
            listOf("Nearby" to listOf("/new.bin", "/old.bin"), "Internet" to listOf("https://files/net.bin")),
            tabs(history)
        )
        assertEquals(1, history.findViewById<ViewPager>(R.id.history_view_pager).currentItem)
    }

    @Test
    fun recreatedScreenKeepsItsTabsFiles() {
        storeRows(app, row(1, TYPE_SEND, "image/png", METHOD_NEARBY, "/sent/a.png"))
        // A bare Intent with no extras shows sent history, which holds this TYPE_SEND row.
        val controller = Robolectric.buildActivity(HistoryActivity::class.java, Intent()).setup()
        // Waiting for the adapter here ensures the page fragments exist before the activity is
        // recreated.
        tabs(controller.get())
        controller.recreate()
        // After recreation the fragment manager restores the fragments, and their arguments still
        // carry the paths.
        val restored = controller.get().supportFragmentManager.fragments.filterIsInstance<PlaceHolderFragment>()
        assertEquals(listOf(listOf("/sent/a.png")), restored.map { it.arguments?.getStringArrayList("param1") })
    }
}

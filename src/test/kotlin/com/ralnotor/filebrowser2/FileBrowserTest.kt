/*
 * Drives the file browser activity under Robolectric over media files written into a temporary
 * folder set up through useMediaStore. One test runs share-via end to end: the share activity
 * starts the browser for a result, one file is picked on each tab, and the result is fed back. The
 * others check that a tap toggles while a long press only adds, that a drop sends only when files
 * are picked, and that intent extras can set the tabs. shownRows and fileRow find rows by walking
 * the visible views.
 */
package com.ralnotor.filebrowser2

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ralnotor.R
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.filebrowser2.ui.main.FileType
import com.ralnotor.reverse_share.ReverseShareActivity
import com.ralnotor.useMediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import java.io.File
import java.time.Duration

/** Job 6, the file browser opened by Share via with no action, and its selection, drop and tab rules. */
@RunWith(RobolectricTestRunner::class)
class FileBrowserTest {

    /**
     * Holds the media files, and its root is handed to useMediaStore before each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun mediaStore() = useMediaStore(tmp.root)

    @Test
    fun picksAFileOfEachTabForShareVia() {
        // One file per tab, in tab order, so file i is picked on tab i. Each file's text is its
        // own path.
        val files = listOf("DCIM/p.jpg", "Movies/v.mp4", "Music/m.mp3", "Documents/d.pdf").map { path ->
            File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText(path) }
        }

        val share = Robolectric.buildActivity(
            ReverseShareActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ReverseShareActivity::class.java)
        ).setup().get()
        // The share activity starts the browser for a result, and that same intent builds the
        // browser here.
        val started = shadowOf(share).nextStartedActivityForResult
        val browser = Robolectric.buildActivity(ListActivity::class.java, started.intent).setup().get()
        idle()
        val tabs = browser.findViewById<TabLayout>(R.id.tabs)
        // The default tabs, with Photo selected at first.
        assertEquals(listOf("Photo", "Video", "Music", "Other"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(0, browser.findViewById<ViewPager>(R.id.view_pager).currentItem)
        files.forEachIndexed { tab, file ->
            tabs.getTabAt(tab)!!.select()
            idle()
            fileRow(browser, file.name).performClick()
        }
        // Picks made on different tabs all stay selected, so four picks show a count of 4.
        assertEquals(browser.getString(R.string.file_browser_share_area_count, 4), browser.shareAreaText.text.toString())
        // Clicking the share area returns the selection as the activity result.
        browser.shareArea.performClick()

        val result = shadowOf(browser)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("key.selected.list.type.filepath", result.resultIntent.getStringExtra("key.selected.list.type"))
        // Names and paths come back in pick order.
        assertEquals(
            files.map { it.name to it.path },
            result.resultIntent.getParcelableArrayListExtra<Sendable>("key.selected.list")!!.map { it.name to it.path })
        // Feeding the result to the share activity makes it show the plural count for 4 selected.
        shadowOf(share).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertEquals(
            share.resources.getQuantityString(R.plurals.send_urls_button_text, 4, 4),
            share.findViewById<TextView>(R.id.reverse_share_selected_count).text.toString())
    }

    @Test
    fun tapTogglesLongPressKeepsAndOnlyADropWithFilesSends() {
        val photo = File(tmp.root, "DCIM/p.jpg").apply { parentFile!!.mkdirs(); writeText("p") }
        val browser = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        idle()
        fileRow(browser, "p.jpg").performClick()
        // A second tap unselects, so nothing is picked and the hint comes back.
        fileRow(browser, "p.jpg").performClick()
        assertEquals(browser.getString(R.string.file_browser_share_area_hint), browser.shareAreaText.text.toString())
        // A click with nothing picked sends nothing.
        browser.shareArea.performClick()
        // A drag start switches the text to the drop prompt. A drop with nothing picked does
        // nothing, and the drag's end restores the hint.
        drag(browser, DragEvent.ACTION_DRAG_STARTED)
        assertEquals(browser.getString(R.string.file_browser_share_area_drop), browser.shareAreaText.text.toString())
        drag(browser, DragEvent.ACTION_DROP)
        drag(browser, DragEvent.ACTION_DRAG_ENDED)
        assertEquals(browser.getString(R.string.file_browser_share_area_hint), browser.shareAreaText.text.toString())
        assertFalse(browser.isFinishing)

        // A long press only adds, so two long presses leave one file picked.
        fileRow(browser, "p.jpg").performLongClick()
        fileRow(browser, "p.jpg").performLongClick()
        assertEquals(browser.getString(R.string.file_browser_share_area_count, 1), browser.shareAreaText.text.toString())
        drag(browser, DragEvent.ACTION_DRAG_STARTED)
        // With a file picked, the drop itself returns the result, without waiting for the drag to
        // end.
        drag(browser, DragEvent.ACTION_DROP)
        val result = shadowOf(browser)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(
            listOf(photo.path),
            result.resultIntent.getParcelableArrayListExtra<Sendable>("key.selected.list")!!.map { it.path })
    }

    @Test
    fun tabsFromExtrasAndOtherHoldsNoMedia() {
        File(tmp.root, "Music/m.mp3").apply { parentFile!!.mkdirs(); writeText("m") }
        File(tmp.root, "Documents/d.pdf").apply { parentFile!!.mkdirs(); writeText("d") }
        // Tabs can be given as two parallel extras: file types and their title string ids.
        val intent = Intent(RuntimeEnvironment.getApplication(), ListActivity::class.java)
            .putExtra("key.tab.type.list", arrayListOf(FileType.Other))
            .putExtra("key.tab.title.list", arrayListOf(R.string.tab_text_other))
        val browser = Robolectric.buildActivity(ListActivity::class.java, intent).setup().get()
        idle()
        val tabs = browser.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Other"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // The Other tab lists the pdf and not the mp3, so media files stay out of it.
        assertEquals(listOf("d.pdf"), shownRows(browser).map { it.findViewById<TextView>(R.id.file_name).text.toString() })
    }

    /**
     * A bare drag event carrying only its action, dispatched to the share area.
     */
    private fun drag(browser: ListActivity, action: Int) =
        browser.shareArea.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).build())

    /**
     * 100 ms of shadow time lets the tabs load their lists.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** The rows of the shown tab. */
fun shownRows(browser: ListActivity): List<View> {
    val rows = ArrayList<View>()
    // Depth-first walk that collects every view whose parent is a RecyclerView. It descends only
    // into groups that are shown, so rows on hidden pages are skipped.
    fun walk(view: View) {
        if (view.parent is RecyclerView) rows.add(view)
        if (view is ViewGroup && view.isShown) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    // The walk starts at the ViewPager, so only rows of its pages are collected.
    walk(browser.findViewById<ViewPager>(R.id.view_pager))
    return rows
}

/**
 * single fails the test unless exactly one shown row has this file name.
 */
fun fileRow(browser: ListActivity, name: String): View =
    shownRows(browser).single { it.findViewById<TextView>(R.id.file_name).text == name }

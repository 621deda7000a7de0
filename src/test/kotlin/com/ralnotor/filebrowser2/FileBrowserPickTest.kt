package com.ralnotor.filebrowser2

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ralnotor.R
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.reverse_share.ReverseShareActivity
import com.ralnotor.stubs.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Job 6: the file browser, opened by Share via with no action, returns the picked files there. */
@RunWith(RobolectricTestRunner::class)
class FileBrowserPickTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun picksAFileOfEachTabForShareVia() {
        System.setProperty("ralnotor.media.dir", tmp.root.path)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val files = listOf("DCIM/p.jpg", "Movies/v.mp4", "Music/m.mp3", "Documents/d.pdf").map { path ->
            File(tmp.root, path).apply { parentFile!!.mkdirs(); writeText(path) }
        }

        val share = Robolectric.buildActivity(
            ReverseShareActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ReverseShareActivity::class.java)
        ).setup().get()
        val started = shadowOf(share).nextStartedActivityForResult
        val browser = Robolectric.buildActivity(ListActivity::class.java, started.intent).setup().get()
        idle()
        val tabs = browser.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Photo", "Video", "Music", "Other"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(0, browser.findViewById<ViewPager>(R.id.view_pager).currentItem)
        files.forEachIndexed { tab, file ->
            tabs.getTabAt(tab)!!.select()
            idle()
            fileRow(browser, file.name).performClick()
        }
        assertEquals(browser.getString(R.string.file_browser_share_area_count, 4), browser.shareAreaText.text.toString())
        browser.shareArea.performClick()

        val result = shadowOf(browser)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("key.selected.list.type.filepath", result.resultIntent.getStringExtra("key.selected.list.type"))
        assertEquals(
            files.map { it.name to it.path },
            result.resultIntent.getParcelableArrayListExtra<Sendable>("key.selected.list")!!.map { it.name to it.path })
        shadowOf(share).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertEquals(
            share.resources.getQuantityString(R.plurals.send_urls_button_text, 4, 4),
            share.findViewById<TextView>(R.id.reverse_share_selected_count).text.toString())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** The rows of the shown tab. */
fun shownRows(browser: ListActivity): List<View> {
    val rows = ArrayList<View>()
    fun walk(view: View) {
        if (view.parent is RecyclerView) rows.add(view)
        if (view is ViewGroup && view.isShown) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(browser.findViewById<ViewPager>(R.id.view_pager))
    return rows
}

fun fileRow(browser: ListActivity, name: String): View =
    shownRows(browser).single { it.findViewById<TextView>(R.id.file_name).text == name }

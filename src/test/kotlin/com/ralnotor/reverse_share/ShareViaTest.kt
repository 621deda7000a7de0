/*
 * Checks ReverseShareActivity, the screen reached when other apps share files in or when it opens
 * with no action. Shared content URIs are copied into the cache directory, file URIs keep their
 * own paths, and the screen shows a count text and one list row per file. Each card starts a send
 * flow with the same "SelectedFiles" list. Without an action the screen opens the file browser and
 * lists what it returns.
 */
package com.ralnotor.reverse_share

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.R
import com.ralnotor.SharingAppProvider
import com.ralnotor.sharedUri
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.filebrowser2.ListActivity
import com.ralnotor.internet_send.InternetSendActivity
import com.ralnotor.web_share.WebShareActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareViaTest {
    @get:Rule val temp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun share(intent: Intent): ReverseShareActivity =
        Robolectric.buildActivity(ReverseShareActivity::class.java, intent).setup().get()

    /** The count text and the paths of the files the list shows. */
    private fun shown(activity: ReverseShareActivity): Pair<String, List<String>> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.reverse_share_selected_files_recycler_view)
        // Clicking the Nearby card is how the helper gets the screen's file list, from the
        // "SelectedFiles" extra of the intent it starts.
        val nearby = shadowOf(activity).apply { activity.findViewById<CardView>(R.id.reverse_share_nearby_card).performClick() }
        val files = nearby.nextStartedActivity.getParcelableArrayListExtra<Sendable>("SelectedFiles")!!
        // Every file must have exactly one row in the list.
        assertEquals(files.size, list.childCount)
        return activity.findViewById<TextView>(R.id.reverse_share_selected_count).text.toString() to files.map { it.path }
    }

    @Test
    fun sendMultipleListsContentAndFileUrisAndTheCardsOpenTheFlowsWithThem() {
        // SharingAppProvider serves files under the "test.files" authority, and sharedUri gives a
        // content URI for photo.jpg.
        Robolectric.setupContentProvider(SharingAppProvider::class.java, "test.files")
        val contentUri = sharedUri(temp.newFile("photo.jpg"))
        val note = temp.newFile("note.txt")
        val activity = share(
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(contentUri, Uri.fromFile(note)))
        )
        // The content URI's file is expected as a copy in the cache directory under its display
        // name, while the file URI keeps its own path.
        val paths = listOf(File(app.cacheDir, "photo.jpg").absolutePath, note.absolutePath)
        assertEquals("2 files selected" to paths, shown(activity))

        val cards = mapOf(
            R.id.reverse_share_web_share_card to WebShareActivity::class.java,
            R.id.reverse_share_nearby_card to ConnectionActivity::class.java,
            R.id.reverse_share_internet_share_card to InternetSendActivity::class.java
        )
        // Each card must start its own screen with the same paths, in the same order.
        for ((card, screen) in cards) {
            activity.findViewById<CardView>(card).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
            assertEquals(paths, started.getParcelableArrayListExtra<Sendable>("SelectedFiles")!!.map { it.path })
            // Nearby also gets the "path" extra "Nearby" and an isContentUri flag of false.
            if (screen == ConnectionActivity::class.java) {
                assertEquals("Nearby", started.getStringExtra("path"))
                assertEquals(false, started.getBooleanExtra("isContentUri", true))
            }
        }
    }

    @Test
    fun sendOneFile() {
        val note = temp.newFile("note.txt")
        // ACTION_SEND carries a single Uri in EXTRA_STREAM, not a list.
        val activity = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(note)))
        assertEquals("1 file selected" to listOf(note.absolutePath), shown(activity))
    }

    @Test
    fun withoutAnActionTheFileBrowserOpensAndItsFilesAreListed() {
        val activity = share(Intent())
        // With no action, the screen immediately starts ListActivity, marking the share-via screen
        // as its source.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(ListActivity::class.java.name, browser.component?.className)
        assertEquals("SHARE_VIA_SCREEN", browser.getStringExtra("key.source.screen"))
        val picked = arrayListOf(Sendable("a.png", temp.newFile("a.png").path), Sendable("b.txt", temp.newFile("b.txt").path))
        shadowOf(activity).receiveResult(
            browser, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("key.selected.list", picked)
                .putExtra("key.selected.list.type", "key.selected.list.type.filepath")
        )
        // Files from the browser use the "Send N files" wording instead of "N files selected".
        assertEquals("Send 2 files" to picked.map { it.path }, shown(activity))
    }
}

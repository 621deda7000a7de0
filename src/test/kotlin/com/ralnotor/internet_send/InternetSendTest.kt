/*
 * Runs the whole Internet upload flow from the launcher drawer under Robolectric. setUp points two
 * system properties at fresh temporary folders, one for stored uploads and one for the transaction
 * JSON that Send writes. pick() opens InternetSendActivity from the drawer and delivers a gallery
 * result carrying the given files. Tests then poll the toolbar title and row states, press Send or
 * Cancel, and read the shared link, the transaction file and the history database. The last test
 * hosts InternetSendFragment directly in the launcher activity.
 */
package com.ralnotor.internet_send

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.forgetStateOfEarlierTests
import com.ralnotor.gallery.GalleryActivity
import com.ralnotor.stubs.MediaStoreProvider
import com.ralnotor.waitFor
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import kotlin.concurrent.thread

/**
 * Job 7: from the launcher's drawer, Internet share uploads the picked files to the Firebase
 * Storage stand-in and Send shares one link to the Firestore stand-in's transaction.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h800dp")
class InternetSendTest {

    @get:Rule val tmp = TemporaryFolder()
    private lateinit var firestore: File

    @Before
    fun setUp() {
        forgetStateOfEarlierTests()
        // Both folders sit under the rule's folder, so each test starts with empty storage and
        // transaction directories.
        System.setProperty("ralnotor.storage.dir", tmp.newFolder("storage").path)
        firestore = tmp.newFolder("firestore")
        System.setProperty("ralnotor.firestore.dir", firestore.path)
        // The flow reads media, so storage read permission is granted and the media provider is
        // registered for the "media" authority.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    /** Launcher -> drawer -> Internet share -> the gallery picker answers with files. */
    private fun pick(vararg files: File): InternetSendActivity {
        val home = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        val menu = home.findViewById<NavigationView>(R.id.main_nav_view).menu
        // The item is handed straight to onNavigationItemSelected instead of being performed
        // through the menu.
        home.onNavigationItemSelected(menu.findItem(R.id.nav_internet_share))
        val activity = Robolectric.buildActivity(InternetSendActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        // InternetSendActivity starts the gallery picker for a result by itself, and that request
        // is checked to target GalleryActivity.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, picker.intent.component!!.className)
        val list = ArrayList(files.map { Sendable(it.name, it.absolutePath) })
        // The answer carries the same list and type extras that GalleryActivity returns.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra("key.selected.list", list)
            .putExtra("key.selected.list.type", "key.selected.list.type.filepath"))
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun title(activity: InternetSendActivity) = activity.supportActionBar!!.title.toString()

    /** Row i (0 is "add more") as (progress shown, status icon shown, icon). */
    private fun row(activity: InternetSendActivity, i: Int): Triple<Int, Boolean, Int?> {
        // i is an adapter position, so 1 is the first picked file.
        val view = activity.findViewById<RecyclerView>(R.id.internet_send_files_recycler_view)
            .findViewHolderForAdapterPosition(i)!!.itemView
        val bar = view.findViewById<ProgressBar>(R.id.fileProgress_wide)
        val status = view.findViewById<ImageView>(R.id.internet_send_status_text_view)
        // The drawable's resource id is reported only while the icon is visible.
        return Triple(if (bar.isIndeterminate) 0 else bar.progress, status.visibility == View.VISIBLE,
            shadowOf(status.drawable).createdFromResId.takeIf { status.visibility == View.VISIBLE })
    }

    @Test
    fun sendsTwoFilesOverTheInternet() {
        // The two files have different byte patterns, so each download is checked against the
        // content of its own file.
        val notes = tmp.newFile("notes.txt").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val song = tmp.newFile("song.mp3").apply { writeBytes(ByteArray(200_000) { (it / 3).toByte() }) }
        val activity = pick(notes, song)
        assertEquals("Uploading…", title(activity))

        waitFor(20) { title(activity) == "Uploaded" }
        // Both file rows end full with the success icon.
        for (i in 1..2) assertEquals(Triple(100, true, R.drawable.ic_success), row(activity, i))

        activity.findViewById<View>(R.id.internet_send_button).performClick()
        idle()
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser intent does.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val link = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link's last segment is the transaction id, which names its JSON file under
        // transactions.
        val id = link.substringAfterLast('/')
        assertEquals("https://links.example/receive/$id", link)
        val urls = JSONObject(File(firestore, "transactions/$id.json").readText()).getJSONArray("urls")
        // Entries are keyed by name, so the check does not depend on upload order.
        val byName = (0 until urls.length()).associate { urls.getJSONObject(it).let { u -> u.getString("name") to u.getString("url") } }
        assertEquals(setOf("notes.txt", "song.mp3"), byName.keys)
        // Each stored url downloads back to exactly the original bytes.
        assertArrayEquals(notes.readBytes(), URL(byName["notes.txt"]).readBytes())
        assertArrayEquals(song.readBytes(), URL(byName["song.mp3"]).readBytes())

        // History rows are written off the main thread.
        val dao = BharatshareDatabase(activity.applicationContext).transactionDao()
        var rows = emptyList<Transaction>()
        // Each poll reads the rows on a new thread and joins it before checking that both rows
        // exist.
        waitFor(20) { thread { rows = dao.getAll() }.join(); rows.size == 2 }
        // Each row stores the file's path as its data and records a send over the Internet method.
        assertEquals(setOf(notes.path, song.path), rows.map { it.data }.toSet())
        assertTrue(rows.all { it.type == Transaction.TYPE_SEND && it.method == Transaction.METHOD_INTERNET })
    }

    @Test
    fun cancelAndUnreadableFilesEndTheirRows() {
        // A pipe nobody writes to yet: its upload stays under way until cancel.
        val slow = File(tmp.root, "slow.txt")
        // mkfifo makes a named pipe; reading it blocks until some writer opens it.
        ProcessBuilder("mkfifo", slow.path).start().waitFor()
        // missing.txt is never created, so its upload ends in error at position 2.
        val missing = File(tmp.root, "missing.txt")
        val activity = pick(slow, missing)
        // runCatching covers polls made before row 2 is bound.
        waitFor(20) { runCatching { row(activity, 2).second }.getOrDefault(false) }
        assertEquals(Triple(100, true, R.drawable.ic_error), row(activity, 2))

        activity.findViewById<View>(R.id.internet_send_cancel_button).performClick()
        idle()
        // Cancel ends the still-blocked pipe row with ic_fail and changes the title.
        assertEquals(Triple(100, true, R.drawable.ic_fail), row(activity, 1))
        assertEquals("Upload canceled", title(activity))
        // Opening and closing the pipe for writing gives any blocked reader end of file, so no
        // upload thread is left waiting.
        FileOutputStream(slow).close()
    }

    @Test
    fun sendAfterALastFailedUploadStoresTheOtherLink() {
        val notes = tmp.newFile("notes.txt").apply { writeText("notes") }
        // A pipe whose stored copy can't be written: its upload fails once a writer opens it.
        val slow = File(tmp.root, "slow.txt")
        ProcessBuilder("mkfifo", slow.path).start().waitFor()
        // A directory sits where the pipe's stored copy would be written, so storing it fails.
        File(System.getProperty("ralnotor.storage.dir"), "Internet Send/slow.txt").mkdirs()
        val activity = pick(notes, slow)
        // The test waits until notes.txt at row 1 shows its icon before releasing the pipe.
        waitFor(20) { runCatching { row(activity, 1).second }.getOrDefault(false) }
        FileOutputStream(slow).close()
        // The title still reaches "Uploaded" though the last file failed.
        waitFor(20) { title(activity) == "Uploaded" }

        activity.findViewById<View>(R.id.internet_send_button).performClick()
        idle()
        val link = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val urls = JSONObject(File(firestore, "transactions/${link.substringAfterLast('/')}.json").readText()).getJSONArray("urls")
        // The transaction's first entry is notes.txt, the file that did upload.
        assertEquals("notes.txt", urls.getJSONObject(0).getString("name"))
    }

    @Test
    fun fragmentUploadsFilesGivenToIt() {
        val notes = tmp.newFile("notes.txt").apply { writeText("notes") }
        val home = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        // The fragment gets its files from newInstance, with no picker involved, and is added over
        // the launcher's content.
        val fragment = InternetSendFragment.newInstance(arrayListOf(Sendable(notes.name, notes.path)))
        home.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val toolbar = fragment.requireView().findViewById<Toolbar>(R.id.main_toolbar)
        assertEquals("Uploading…", toolbar.title.toString())
        waitFor(20) { toolbar.title.toString() == "Uploaded" }
    }
}

package com.ralnotor.connection

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.ralnotor.R
import com.ralnotor.connection.connectionchecklist.ConnectionCheckListFragment
import com.ralnotor.connection.receiver.ReceiverFragment
import com.ralnotor.connection.sender.SearchFragment
import com.ralnotor.connection.sendreceive.SendReceiveFragment
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.gallery.GalleryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/** Jobs 2-4 (name, Nearby send, Nearby receive), each run from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class NearbyJobsTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var controller: ActivityController<ConnectionActivity>
    private val activity get() = controller.get()

    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        controller = Robolectric.buildActivity(ConnectionActivity::class.java).setup()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    private fun clickDialogButton(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        idle()
    }

    private fun saveName() = Utility.saveName(Utility.getSharedPreference(activity), "Pixel")

    /** Waits for the history rows the app stores on a background thread. */
    private fun history(type: Int, count: Int): List<Transaction> {
        val dao = BharatshareDatabase(activity.applicationContext).transactionDao()
        repeat(100) {
            var rows = emptyList<Transaction>()
            thread { rows = dao.getAll().filter { it.type == type } }.join()
            if (rows.size >= count) return rows
            Thread.sleep(50)
        }
        fail("no history rows")
        return emptyList()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun nameThisDevice() {
        click(R.id.sendContainer)
        assertTrue(top() is ConnectionCheckListFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nameInputLayout).visibility)
        click(R.id.nameChangeDoneButton)
        assertEquals(
            activity.getString(R.string.name_empty_error_text),
            activity.findViewById<TextInputLayout>(R.id.nameInputLayout).error.toString()
        )
        activity.findViewById<TextView>(R.id.nameInputEditText).text = "Pixel"
        click(R.id.nameChangeDoneButton)
        assertEquals("Pixel", Utility.getSavedDeviceName(Utility.getSharedPreference(activity)))
        assertTrue(top() is SearchFragment)
        assertEquals("Pixel", text(R.id.senderEndpointNameTextView))

        // Back home, Receive goes straight on with the saved name.
        activity.onBackPressed()
        idle()
        clickDialogButton(android.R.id.button3)
        click(R.id.receiveContainer)
        assertTrue(top() is ReceiverFragment)
        assertEquals("Pixel", text(R.id.receiverEndpointNameTextView))
    }

    @Test
    fun sendFilesToNearbyDevice() {
        val inbox = tmp.newFolder("inbox")
        System.setProperty("ralnotor.nearby.inbox", inbox.path)
        System.setProperty("ralnotor.nearby.peerName", "Peer phone")
        saveName()
        click(R.id.sendContainer)
        val list = activity.findViewById<RecyclerView>(R.id.searchRecyclerView)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        clickDialogButton(android.R.id.button1)
        val send = top() as SendReceiveFragment
        assertEquals("Peer phone", text(R.id.connectedEndpointNameTextView))

        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, picker.intent.component!!.className)
        val files = listOf("a.txt" to "first file", "b.bin" to "second, longer file").map { (name, body) ->
            File(Environment.getExternalStorageDirectory(), name).apply { writeText(body) }
        }
        val result = Intent()
            .putParcelableArrayListExtra("key.selected.list", ArrayList(files.map { Sendable(it.name, it.absolutePath) }))
            .putExtra("key.selected.list.type", "key.selected.list.type.filepath")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        files.forEach { assertEquals(it.readText(), File(inbox, it.name).readText()) }
        assertEquals(listOf(true, true), send.sendingData.map { it.success })
        assertTrue(text(R.id.send_receive_trem_text_view).endsWith("seconds left"))
        val rows = history(Transaction.TYPE_SEND, 2)
        assertEquals(listOf(Transaction.METHOD_NEARBY, Transaction.METHOD_NEARBY), rows.map { it.method })
        assertEquals(files.map { it.length() }.toSet(), rows.map { it.fileSize }.toSet())
    }
}

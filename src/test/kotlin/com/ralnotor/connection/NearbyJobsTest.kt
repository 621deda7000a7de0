/*
 * Drives the connection activity under Robolectric through naming the device, sending to a nearby
 * peer, receiving from it, and the search list. Each test starts from a fresh activity built in
 * launch and torn down in close. The simulated peer is steered by system properties naming an
 * inbox folder, an outbox folder and a peer name, and close clears these. Flows advance by
 * clicking views or dialog buttons and then idling the main looper. Results are read from files,
 * the current fragment, recorded listener calls and the history database. Two tests feed fake
 * payloads straight into ReceiveWithProgressCallback to pin down the order of its listener calls.
 */
package com.ralnotor.connection

import com.ralnotor.forgetStateOfEarlierTests
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.PayloadTransferUpdate.Status.FAILURE
import com.google.android.gms.nearby.connection.PayloadTransferUpdate.Status.IN_PROGRESS
import com.google.android.gms.nearby.connection.PayloadTransferUpdate.Status.SUCCESS
import com.google.android.material.textfield.TextInputLayout
import com.ralnotor.R
import com.ralnotor.connection.connectionchecklist.ConnectionCheckListFragment
import com.ralnotor.connection.receiver.ReceiverFragment
import com.ralnotor.connection.sender.SearchFragment
import com.ralnotor.connection.sender.data.DeviceDetailData
import com.ralnotor.connection.sendreceive.SendReceiveFragment
import com.ralnotor.connection.taskselection.TaskSelectionFragment
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.gallery.GalleryActivity
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.concurrent.thread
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Jobs 2-4 (name, Nearby send, Nearby receive), each run from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class NearbyJobsTest {

    /**
     * Gives each test its own inbox and outbox folders, which are deleted after the test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Built in launch, and replaced in sendAskedByAnotherScreenOpensOnce by one built from an
     * intent. close tears down whichever controller is current.
     */
    private lateinit var controller: ActivityController<ConnectionActivity>
    /**
     * A getter rather than a stored value, so it always reads the activity the controller holds
     * now, also after recreate or replacement.
     */
    private val activity get() = controller.get()

    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions and Wi-Fi are set before the activity is built, so its setup already finds
        // them granted and on.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        // Runs before the activity is built so the new activity does not pick up leftovers of
        // earlier tests.
        forgetStateOfEarlierTests()
        controller = Robolectric.buildActivity(ConnectionActivity::class.java).setup()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
        // System properties are process-wide, so every nearby property a test may set is cleared
        // here to keep it from leaking into the next test.
        listOf("inbox", "outbox", "peerName").forEach { System.clearProperty("ralnotor.nearby.$it") }
    }

    /**
     * Runs the main looper tasks due within the next 20 ms of shadow time, letting posted UI work
     * and short delays finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Clicks a button of the latest dialog by view id, such as android.R.id.button1 for positive
     * or button3 for neutral. It then idles so the click's effects land.
     */
    private fun clickDialogButton(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        idle()
    }

    /**
     * Stores "Pixel" as the device name, so Send and Receive do not stop at the name prompt.
     */
    private fun saveName() = Utility.saveName(Utility.getSharedPreference(activity), "Pixel")

    /** Records each progress call as "name(args)", leaving out Uris. */
    private fun recorder(calls: MutableList<String>) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(IProgressUpdateListener::class.java)
    ) { _, method, args ->
        calls += "${method.name}(${args.filter { it !is Uri }.joinToString()})"
        // Each call is only recorded. Uri arguments are left out, so a call shows up as, for
        // example, receiveFinished(11, <path>/one.txt, one.txt).
        null
    } as IProgressUpdateListener

    /** Waits for the Nearby history rows of a type, which the app stores on a background thread. */
    private fun history(type: Int, count: Int): List<Transaction> {
        // Opens the database on the application context to read the history rows the app wrote.
        val dao = BharatshareDatabase(activity.applicationContext).transactionDao()
        // Polls up to 100 times, 50 ms apart, so for about five seconds in all before failing.
        repeat(100) {
            var rows = emptyList<Transaction>()
            // The query runs on its own thread, and join makes the rows assigned there visible to
            // this thread.
            thread { rows = dao.getAll().filter { it.type == type && it.method == Transaction.METHOD_NEARBY } }.join()
            // At least count rather than exactly count, so extra rows of the same type do not fail
            // the wait.
            if (rows.size >= count) return rows
            Thread.sleep(50)
        }
        // fail throws, so the return after it only satisfies the declared return type.
        fail("no history rows")
        return emptyList()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * The fragment now in the activity's container, that is, the current screen.
     */
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun nameThisDevice() {
        // With no saved name, Send first shows the checklist with the name field visible.
        click(R.id.sendContainer)
        assertTrue(top() is ConnectionCheckListFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nameInputLayout).visibility)
        // Done with an empty field sets the empty-name error on the layout and stays on the
        // checklist.
        click(R.id.nameChangeDoneButton)
        assertEquals(
            activity.getString(R.string.name_empty_error_text),
            activity.findViewById<TextInputLayout>(R.id.nameInputLayout).error.toString()
        )
        activity.findViewById<TextView>(R.id.nameInputEditText).text = "Pixel"
        // A valid name is saved to shared preferences and the flow moves on to search. Search
        // shows that name as the local endpoint.
        click(R.id.nameChangeDoneButton)
        assertEquals("Pixel", Utility.getSavedDeviceName(Utility.getSharedPreference(activity)))
        assertTrue(top() is SearchFragment)
        assertEquals("Pixel", text(R.id.senderEndpointNameTextView))

        // Back home, Receive goes straight on with the saved name.
        activity.onBackPressed()
        idle()
        // Leaving search raises a dialog whose neutral button returns home. From home, the saved
        // name lets Receive skip the prompt.
        clickDialogButton(android.R.id.button3)
        click(R.id.receiveContainer)
        assertTrue(top() is ReceiverFragment)
        assertEquals("Pixel", text(R.id.receiverEndpointNameTextView))
    }

    @Test
    fun sendFilesToNearbyDevice() {
        val inbox = tmp.newFolder("inbox")
        // The received copies are expected in this folder, and the test reads them back at the
        // end. peerName sets the name the connected peer reports.
        System.setProperty("ralnotor.nearby.inbox", inbox.path)
        System.setProperty("ralnotor.nearby.peerName", "Peer phone")
        saveName()
        click(R.id.sendContainer)
        val list = activity.findViewById<RecyclerView>(R.id.searchRecyclerView)
        // Row 0 is the discovered peer. Clicking it raises a connect dialog, which button1
        // confirms.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        clickDialogButton(android.R.id.button1)
        val send = top() as SendReceiveFragment
        assertEquals("Peer phone", text(R.id.connectedEndpointNameTextView))

        // Once connected, the gallery is started for a result. The test answers that result in the
        // user's place.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GalleryActivity::class.java.name, picker.intent.component!!.className)
        val files = listOf("a.txt" to "first file", "b.bin" to "second, longer file").map { (name, body) ->
            File(Environment.getExternalStorageDirectory(), name).apply { writeText(body) }
        }
        // The result carries the chosen files as Sendable entries plus a type tag saying they are
        // file paths. These are the same extras the file browser returns.
        val result = Intent()
            .putParcelableArrayListExtra("key.selected.list", ArrayList(files.map { Sendable(it.name, it.absolutePath) }))
            .putExtra("key.selected.list.type", "key.selected.list.type.filepath")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        // A full second of shadow time lets both transfers and their progress updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        files.forEach { assertEquals(it.readText(), File(inbox, it.name).readText()) }
        // One success flag per sent file, in order.
        assertEquals(listOf(true, true), send.sendingData.map { it.success })
        // Only the suffix is checked, since the number of seconds shown depends on timing.
        assertTrue(text(R.id.send_receive_trem_text_view).endsWith("seconds left"))
        // Sizes are compared as sets, because the history rows may come back in any order.
        assertEquals(files.map { it.length() }.toSet(), history(Transaction.TYPE_SEND, 2).map { it.fileSize }.toSet())
    }

    @Test
    fun receiveFilesFromNearbyDevice() {
        val outbox = tmp.newFolder("outbox")
        val sent = listOf("c.txt" to "third file", "d.pdf" to "fourth, longer file").map { (name, body) ->
            File(outbox, name).apply { writeText(body) }
        }
        // The files in this folder are what the simulated peer sends once receiving is accepted.
        System.setProperty("ralnotor.nearby.outbox", outbox.path)
        saveName()
        val calls = ArrayList<String>()
        // The recorder is added before Receive is clicked, so no progress call is missed.
        activity.payloadCallback.addProgressUpdateListener(recorder(calls))
        click(R.id.receiveContainer)
        // No further idling follows, so both files are expected in place once the dialog click's
        // idle returns.
        clickDialogButton(android.R.id.button1)
        val receive = top() as SendReceiveFragment

        sent.forEach { assertEquals(it.readText(), File(Constants.RECEIVE_PATH, it.name).readText()) }
        assertEquals(listOf(true, true), receive.receivingData.map { it.success })
        // allSuccess fires once for this receive batch, with false. The callback test below shows
        // false after a receive batch and true after a send batch.
        assertEquals(listOf("allSuccess(false)"), calls.filter { it.startsWith("allSuccess") })
        assertEquals(sent.map { it.length() }.toSet(), history(Transaction.TYPE_RECEIVE, 2).map { it.fileSize }.toSet())
        // Every received file must have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(sent.map { File(Constants.RECEIVE_PATH, it.name).path }))

        // Back while connected asks first; Disconnect leaves, and the peer may ask anew.
        activity.onBackPressed()
        idle()
        // Kept so the back prompt can be told apart from the dialog shown after leaving.
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.file_screen_backpress_message), ask.findViewById<TextView>(android.R.id.message).text)
        clickDialogButton(android.R.id.button1)
        assertTrue(top() is ReceiverFragment)
        // After Disconnect, a new dialog is showing that is not the back prompt: the receiver
        // screen is ready for another request.
        assertTrue(ShadowDialog.getLatestDialog() !== ask && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun receiveCallbackPairsNamesWithFilesAndCountsBatches() {
        val calls = ArrayList<String>()
        // The callback is driven directly with fake payloads, with no screen flow involved.
        val callback = ReceiveWithProgressCallback(activity).apply { addProgressUpdateListener(recorder(calls)) }
        fun bytes(text: String) = callback.bytes(text)
        fun file(id: Long, body: String) = callback.file(id, body)
        fun update(id: Long, status: Int, total: Long, done: Long) = callback.update(id, status, total, done)

        // "files:2" opens a batch of two, and "id:name" pairs a payload id with its file name.
        bytes("files:2")
        bytes("11:one.txt")
        file(11, "0123456789")
        // 5 of 10 bytes reports 50 percent. receivingFileAdded fires on this first update because
        // the name is already known.
        update(11, IN_PROGRESS, 10, 5)
        // Completion reports progress 100, sendSuccess, and receiveFinished with the file moved
        // under RECEIVE_PATH.
        update(11, SUCCESS, 10, 10)
        // The second file completes before its name arrives.
        file(12, "abcd")
        // Completing without a name gives sendSuccess(12). That is the second success, so it
        // closes the batch of two with allSuccess(false). receivingFileAdded and receiveFinished
        // for 12 wait for the name.
        update(12, SUCCESS, 4, 4)
        // The listener sees dir/two.txt, but the file lands under RECEIVE_PATH as two.txt, without
        // the directory part.
        bytes("12:dir/two.txt")
        // A sent file ends its own batch.
        callback.sendPayload(21, Uri.parse("content://x/s.txt"), "s.txt", 8)
        update(21, SUCCESS, 8, 8)

        val path = Constants.RECEIVE_PATH
        // The exact order of every listener call, including the late-name case where both success
        // calls come before receivingFileAdded(12).
        assertEquals(listOf(
            "receivingFileAdded(11, one.txt, 50)", "receiveProgressUpdate(11, 100)", "sendSuccess(11)",
            "receiveFinished(11, $path/one.txt, one.txt)", "sendSuccess(12)", "allSuccess(false)",
            "receivingFileAdded(12, dir/two.txt, 100)", "receiveFinished(12, $path/two.txt, two.txt)",
            "sendingFileAdded(21, s.txt, 0)", "sendProgressUpdate(21, 100)", "sendSuccess(21)", "allSuccess(true)"
        ), calls)
        // The bytes of the unnamed file are kept until the name arrives, and then stored under the
        // base name.
        assertEquals("abcd", File(path, "two.txt").readText())
    }

    @Test
    fun searchListAddsFoundAndDropsLostDevices() {
        saveName()
        click(R.id.sendContainer)
        val search = top() as SearchFragment
        // Entries that are not devices, meaning the trailing loader row, are shown as "loader".
        fun rows() = search.adapter.data.map { (it as? DeviceDetailData)?.endPointId ?: "loader" }
        // PEER is found as soon as search opens, and the loader row stays last.
        assertEquals(listOf("PEER", "loader"), rows())
        // Losing an endpoint that is not in the list leaves the list unchanged.
        activity.endpointDiscoveryCallback.onEndpointLost("OTHER")
        assertEquals(listOf("PEER", "loader"), rows())
        activity.endpointDiscoveryCallback.onEndpointLost("PEER")
        assertEquals(listOf("loader"), rows())
    }

    /**
     * A bytes payload from PEER holding the text's bytes.
     */
    private fun ReceiveWithProgressCallback.bytes(text: String) = onPayloadReceived("PEER", Payload.fromBytes(text.toByteArray()))

    /** A received file payload; with no body, one whose file is not at hand. */
    private fun ReceiveWithProgressCallback.file(id: Long, body: String?) = onPayloadReceived(
        "PEER", Payload(id, Payload.Type.FILE, null, null, body?.let { tmp.newFile().apply { writeText(it) } })
    )

    /**
     * A transfer update from PEER with a status and total and transferred byte counts.
     */
    private fun ReceiveWithProgressCallback.update(id: Long, status: Int, total: Long, done: Long) =
        onPayloadTransferUpdate("PEER", PayloadTransferUpdate(id, status, total, done))

    @Test
    fun receiveEmptyFile() {
        val outbox = tmp.newFolder("outbox")
        // The outbox file is empty. Naming it after the temporary folder makes the name unique to
        // this run, so it cannot clash with an earlier received file.
        File(outbox, "${tmp.root.name}.txt").createNewFile()
        System.setProperty("ralnotor.nearby.outbox", outbox.path)
        saveName()
        click(R.id.receiveContainer)
        clickDialogButton(android.R.id.button1)
        // Zero bytes still produce a file and one success.
        assertTrue(File(Constants.RECEIVE_PATH, "${tmp.root.name}.txt").exists())
        assertEquals(listOf(true), (top() as SendReceiveFragment).receivingData.map { it.success })
    }

    @Test
    fun receiveCallbackReportsFailuresAndKeepsExistingFiles() {
        val calls = ArrayList<String>()
        val callback = ReceiveWithProgressCallback(activity).apply { addProgressUpdateListener(recorder(calls)) }
        val name = "${tmp.root.name}.txt"
        // A file with the incoming name already sits in the receive folder.
        val mine = File(Constants.RECEIVE_PATH, name).apply { parentFile!!.mkdirs(); writeText("mine") }
        callback.bytes("31:$name")
        callback.file(31, "theirs")
        callback.update(31, SUCCESS, 6, 6)
        // The incoming copy gets " (1)" before the extension, so x.txt becomes x (1).txt, and the
        // existing file keeps its content.
        val copy = File(Constants.RECEIVE_PATH, "${mine.nameWithoutExtension} (1).txt")
        assertEquals("mine" to "theirs", mine.readText() to copy.readText())
        assertEquals("receiveFinished(31, ${copy.path}, ${copy.name})", calls.last())

        // A file that cannot be moved into place, and a send that fails, are failures.
        callback.file(41, null)
        // Neither this success nor the name that follows leads to receiveFinished(41). Only
        // sendFailure(41) is reported.
        callback.update(41, SUCCESS, 4, 4)
        callback.bytes("41:gone.txt")
        callback.sendPayload(51, Uri.parse("content://x/s.txt"), "s.txt", 8)
        // A FAILURE update on an outgoing payload reports sendFailure(51).
        callback.update(51, FAILURE, 8, 0)
        assertEquals(listOf("sendFailure(41)", "sendFailure(51)"), calls.filter { it.startsWith("sendFailure") })
        assertTrue(calls.none { it.startsWith("receiveFinished(41") })
    }

    @Test
    fun transferScreenStaysOnRotation() {
        val outbox = tmp.newFolder("outbox")
        File(outbox, "e.txt").writeText("e")
        System.setProperty("ralnotor.nearby.outbox", outbox.path)
        saveName()
        click(R.id.receiveContainer)
        clickDialogButton(android.R.id.button1)
        // recreate destroys and rebuilds the activity as a rotation would. The transfer screen
        // must still be on top afterwards.
        controller.recreate()
        idle()
        assertTrue(top() is SendReceiveFragment)
    }

    @Test
    fun sendAskedByAnotherScreenOpensOnce() {
        saveName()
        // The default activity is torn down so that a new one can be built from an intent, as
        // another screen would send it.
        controller.pause().stop().destroy()
        // The "Nearby" path extra with a plain path, not a content Uri, asks the activity to open
        // straight at search.
        val intent = Intent().putExtra("path", "Nearby").putExtra("isContentUri", false)
        controller = Robolectric.buildActivity(ConnectionActivity::class.java, intent).setup()
        idle()
        assertTrue(top() is SearchFragment)
        activity.onBackPressed()
        idle()
        // Back and the neutral button lead to task selection rather than reopening search, so the
        // request is served only once.
        clickDialogButton(android.R.id.button3)
        assertTrue(top() is TaskSelectionFragment)
    }

    @Test
    fun sendOpensWithoutWifiService() {
        saveName()
        // With the Wi-Fi system service removed, Send must still reach search.
        Shadow.extract<ShadowContextImpl>(activity.application.baseContext).removeSystemService(Context.WIFI_SERVICE)
        click(R.id.sendContainer)
        assertTrue(top() is SearchFragment)
    }

    @Test
    fun failedConnectionRequestReturnsToSearch() {
        saveName()
        click(R.id.sendContainer)
        val search = top() as SearchFragment
        // A second endpoint is found and takes the first row.
        activity.endpointDiscoveryCallback.onEndpointFound("OTHER", DiscoveredEndpointInfo("Gone"))
        val other = search.adapter.data.first() as DeviceDetailData
        // Asking OTHER to connect fails. The waiting overlay hides and OTHER is dropped, leaving
        // PEER and the loader.
        other.onClickAction(other)
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.waitingContainer).visibility)
        assertEquals(listOf("PEER", "loader"), search.adapter.data.map { (it as? DeviceDetailData)?.endPointId ?: "loader" })
    }
}

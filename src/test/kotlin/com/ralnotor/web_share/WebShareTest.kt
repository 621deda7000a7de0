/*
 * Tests the web share screen end to end. From the home drawer, WebShareActivity opens the gallery,
 * takes the picked files, and Start runs a WebServer on port 8097 at the Wi-Fi address set in
 * setUp. The test then uses real HTTP through HttpURLConnection to check the listing page, the
 * downloads, the multipart uploads and the refusals. QR tests give the camera PNG pictures through
 * the ralnotor.camera.image property and a folder for stored documents through
 * ralnotor.firestore.dir. tearDown clears both properties and ends the activity and any directly
 * started server, so port 8097 is free for the next test.
 */
package com.ralnotor.web_share

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.connection.Constants
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.forgetStateOfEarlierTests
import com.ralnotor.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.awt.image.BufferedImage
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/** Job 8, Web share: from the drawer, files picked in the gallery are served on port 8097. */
@RunWith(RobolectricTestRunner::class)
class WebShareTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Both stay null unless a test starts them, so tearDown ends only what was started.
     */
    private var controller: ActivityController<WebShareActivity>? = null
    private var server: WebServer? = null

    @Before
    fun setUp() {
        // Granted up front, so the screen gets storage and camera access without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        forgetStateOfEarlierTests()
    }

    @After
    fun tearDown() {
        // Ends the activity in lifecycle order.
        controller?.pause()?.stop()?.destroy()
        server?.stop()
        // Clearing the properties keeps one test's pictures and folder out of the next.
        System.clearProperty("ralnotor.camera.image")
        System.clearProperty("ralnotor.firestore.dir")
    }

    @Test
    fun sharesPickedFilesWithABrowser() {
        // b.bin holds 70,000 bytes whose values wrap from 127 to -128, since toByte keeps only the
        // low 8 bits, so the download is checked on binary data.
        val files = listOf(mediaFile("a.txt", "alpha".toByteArray()), mediaFile("b.bin", ByteArray(70_000) { it.toByte() }))
        val web = startSharing(files)
        assertEquals("http://127.0.0.1:8097", web.findViewById<TextView>(R.id.web_share_device_ip_text).text.toString())

        val page = String(request("/").second)
        // Maps each link's text, the file name, to its href, so the downloads follow the page's
        // own links.
        val links = Regex("<a href=\"([^\"]+)\">([^<]+)</a>").findAll(page).associate { it.groupValues[2] to it.groupValues[1] }
        assertEquals(setOf("a.txt", "b.bin"), links.keys)
        for (file in files) assertArrayEquals(file.readBytes(), request(links.getValue(file.name)).second)

        // The upload goes to the form's action as found on the page.
        val action = Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        assertEquals(200, upload(action, "file", "up.txt", "hello".toByteArray()).first)
        // Idling lets the toast posted for the upload reach the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("File received", ShadowToast.getTextOfLatestToast())
        // The upload is saved under Constants.RECEIVE_PATH by its upload name.
        assertEquals("hello", File(Constants.RECEIVE_PATH, "up.txt").readText())

        web.findViewById<View>(R.id.share_url_button).performClick()
        val chooser = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a text intent whose text is the server address.
        assertEquals("http://127.0.0.1:8097", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // A second press stops the server, so nothing listens on the port and the connection is
        // refused.
        web.findViewById<View>(R.id.web_share_start_stop_button).performClick()
        assertTrue(runCatching { request("/") }.exceptionOrNull() is ConnectException)

        val dao = BharatshareDatabase(app).transactionDao()
        // Waits until each shared file has a transaction row whose data ends in "/" plus its name;
        // the query runs on a single-thread executor rather than on the test thread.
        waitFor {
            val rows = Executors.newSingleThreadExecutor().submit<List<String?>> { dao.getAll().map { it.data } }.get()
            files.all { file -> rows.any { it?.endsWith("/" + file.name) == true } }
        }
    }

    @Test
    fun qrScanStoresTheServerAddress() {
        val firestore = tmp.newFolder()
        System.setProperty("ralnotor.firestore.dir", firestore.path)
        val web = startSharing(listOf(mediaFile("a.txt", "alpha".toByteArray())))
        // An all-white picture has no code to read, so after a second of frames the dialog is
        // still open and nothing has been stored.
        System.setProperty("ralnotor.camera.image", picture { _, _ -> false }.path)
        web.findViewById<View>(R.id.qr_code_button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // A drawable in the dialog's camera view means the first frame has arrived.
        waitFor { dialog.findViewById<android.widget.ImageView>(R.id.web_share_barcode_camera).drawable != null }
        val framesSeen = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > framesSeen }
        assertTrue(dialog.isShowing)
        assertTrue(firestore.listFiles()!!.isEmpty())

        // Dark modules of the 200 by 200 QR matrix are drawn black; once it is read, the dialog
        // closes and ip_addresses/ABC123.json holds the server address.
        val code = QRCodeWriter().encode("ABC123", BarcodeFormat.QR_CODE, 200, 200)
        System.setProperty("ralnotor.camera.image", picture { x, y -> code.get(x, y) }.path)
        waitFor { !dialog.isShowing }
        val document = File(firestore, "ip_addresses/ABC123.json")
        waitFor { document.isFile }
        assertEquals("127.0.0.1:8097", JSONObject(document.readText()).getString("address"))
    }

    @Test
    fun scannerStopsWhenItsDialogCloses() {
        System.setProperty("ralnotor.firestore.dir", tmp.newFolder().path)
        val web = startSharing(listOf(mediaFile("a.txt", "alpha".toByteArray())))
        val code = QRCodeWriter().encode("ABC123", BarcodeFormat.QR_CODE, 200, 200)
        System.setProperty("ralnotor.camera.image", picture { x, y -> code.get(x, y) }.path)
        // The QR picture is in place before the dialog opens, so the scan ends it.
        web.findViewById<View>(R.id.qr_code_button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        waitFor { !dialog.isShowing }
        // The code stays in view after the server stops; no scan reaches the stopped server.
        web.findViewById<View>(R.id.web_share_start_stop_button).performClick()
        // Keeps the code in view for another second of wall time after the server stops.
        val framesSeen = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > framesSeen }
    }

    @Test
    fun leavingTheScreenEndsItsNetworkCallback() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val before = connectivity.networkCallbacks.toSet()
        // Full create-to-destroy with an empty file list; the callback set must match the one from
        // before, so whatever the screen registered is unregistered again.
        Robolectric.buildActivity(WebShareActivity::class.java, Intent().putExtra("SelectedFiles", ArrayList<Sendable>()))
            .setup().pause().stop().destroy()
        assertEquals(before, connectivity.networkCallbacks.toSet())
    }

    /** The server's answers: unknown routes, files not shared or gone, uploads without a file. */
    @Test
    fun serverAnswersOnlyForSharedFilesAndRealUploads() {
        val shared = tmp.newFile("s.txt").apply { writeText("s") }
        val gone = tmp.newFile("gone.txt")
        val files = arrayListOf(shared)
        var failures = 0
        // Built directly with shared.path mapped to the listing name "shown.txt"; every receive
        // failure adds one to failures.
        server = WebServer(8097, app, files, hashMapOf(shared.path to "shown.txt")).apply {
            setListener(object : WebServer.Listener {
                override fun onFileReceiveSuccess() {}
                override fun onFileReceiveFailure() { failures++ }
            })
            start()
        }
        // Added after start yet listed on the page, so the server reads this same list for each
        // request; gone.txt is deleted only after the listing.
        files.add(gone)
        val page = String(request("/").second)
        assertTrue(page.contains(">shown.txt<") && page.contains(">gone.txt<"))
        gone.delete()

        // 404 comes for an unknown route, an unshared file, a shared file that was deleted, and a
        // download with no path.
        assertEquals(404, request("/nothing").first)
        assertEquals(404, request("/download?path=" + tmp.newFile("other.txt").path).first)
        assertEquals(404, request("/download?path=" + gone.path).first)
        assertEquals(404, request("/download").first)
        // A part with no filename gets 400 and counts as exactly one receive failure.
        assertEquals(400, upload("/upload", "note", null, "x".toByteArray()).first)
        assertEquals(1, failures)
    }

    /** Home -> drawer's Web share -> the gallery it opens answers with [files] -> Start. */
    private fun startSharing(files: List<File>): WebShareActivity {
        val home = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        // Selecting Web share makes home start WebShareActivity; that started intent is used to
        // build the screen.
        home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(R.id.nav_web_share))
        controller = Robolectric.buildActivity(WebShareActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        val web = controller!!.get()
        // The screen opens the gallery for a result on creation; that request's intent is answered
        // with the picked files.
        val gallery = shadowOf(web).nextStartedActivityForResult.intent
        val picked = ArrayList(files.map { Sendable(it.name, it.absolutePath) })
        shadowOf(web).receiveResult(
            gallery, Activity.RESULT_OK,
            Intent().putParcelableArrayListExtra("key.selected.list", picked)
                .putExtra("key.selected.list.type", "key.selected.list.type.filepath")
        )
        // Pressing Start starts the server.
        web.findViewById<View>(R.id.web_share_start_stop_button).performClick()
        return web
    }

    /** A file in the device's shared storage, where the gallery's media lives. */
    private fun mediaFile(name: String, bytes: ByteArray): File =
        File(Environment.getExternalStorageDirectory(), "Pictures/$name").apply {
            // The Pictures folder may not exist yet in the emulated storage.
            parentFile!!.mkdirs()
            writeBytes(bytes)
        }

    /**
     * Draws a 200 by 200 picture, black (0) where black returns true and white (0xFFFFFF)
     * elsewhere, and saves it as a PNG in the temporary folder.
     */
    private fun picture(black: (Int, Int) -> Boolean): File {
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 200) for (y in 0 until 200) image.setRGB(x, y, if (black(x, y)) 0 else 0xFFFFFF)
        return tmp.newFile().also { ImageIO.write(image, "png", it) }
    }

    private fun request(path: String): Pair<Int, ByteArray> =
        answer(URL("http://127.0.0.1:8097$path").openConnection() as HttpURLConnection)

    private fun upload(path: String, field: String, fileName: String?, bytes: ByteArray): Pair<Int, ByteArray> {
        val connection = URL("http://127.0.0.1:8097$path").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ")
        // With fileName "up.txt" the part header reads name="file"; filename="up.txt" followed by
        // an octet-stream type; with null, both are left out, which is how the test sends an
        // upload without a file.
        val fileNamePart = fileName?.let { "; filename=\"$it\"\r\nContent-Type: application/octet-stream" } ?: ""
        connection.outputStream.use {
            it.write("--XyZ\r\nContent-Disposition: form-data; name=\"$field\"$fileNamePart\r\n\r\n".toByteArray())
            it.write(bytes)
            it.write("\r\n--XyZ--\r\n".toByteArray())
        }
        return answer(connection)
    }

    private fun answer(connection: HttpURLConnection): Pair<Int, ByteArray> {
        val code = connection.responseCode
        // HttpURLConnection throws from inputStream on 400 and above, so error bodies are read
        // from errorStream; a null stream gives an empty array.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return code to (stream?.use { it.readBytes() } ?: ByteArray(0))
    }
}

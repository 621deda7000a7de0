package com.ralnotor.cloudinary

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.cloudinary.android.MediaManager
import com.ralnotor.cloudinary.listener.CloudinaryFolderUploadListener
import com.ralnotor.cloudinary.listener.CloudinaryUploadListener
import com.ralnotor.stubs.CloudinaryServer
import com.ralnotor.waitFor
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.URL

/**
 * CloudinaryClient's uploads through the served SDK (run by WorkManager) to the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CloudinaryClientTest {

    companion object {
        /**
         * Shared by every test in the class; its upload prefix is also published as a system
         * property.
         */
        private val server = CloudinaryServer()

        @BeforeClass @JvmStatic fun startServer() {
            server.start()
            System.setProperty("ralnotor.cloudinary.uploadPrefix", server.uploadPrefix)
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @get:Rule val tmp = TemporaryFolder()
    private lateinit var store: File
    /**
     * Callbacks in arrival order; a run of consecutive progress updates is recorded once.
     */
    private val events = ArrayList<String>()
    private val results = ArrayList<Map<Any?, Any?>>()
    private val client = CloudinaryClient()

    @Before
    fun setUp() {
        // The test later reads the stored upload from this folder by its public id.
        store = tmp.newFolder("cloudinary")
        System.setProperty("ralnotor.cloudinary.dir", store.path)
        // An earlier test class in this JVM may have started the app (and MediaManager) first.
        MediaManager.get().cloudinary.config.uploadPrefix = server.uploadPrefix
        // The uploads wait for a validated network, as on a device that is online.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        client.setListener(object : CloudinaryUploadListener {
            override fun onUploadStarted(id: String) { events.add("started") }
            override fun onUploadSuccess(id: String, result: Map<Any?, Any?>) { events.add("success"); results.add(result) }
            override fun onUploadFailed(id: String, code: Int?, description: String) { events.add("failed: $description") }
            override fun onUploadProgressUpdate(id: String, percentage: Int) {
                // events.last() throws on an empty list, so this relies on onUploadStarted being
                // recorded first.
                if (events.last() != "progress") events.add("progress")
            }
        })
        // Folder uploads report through this second listener into the same events and results
        // lists.
        client.setProfilePhotoUploadListener(object : CloudinaryFolderUploadListener {
            override fun onUploadSuccess(id: String, result: Map<Any?, Any?>) { events.add("success"); results.add(result) }
            override fun onUploadFailed(id: String, message: String) { events.add("failed: $message") }
        })
    }

    /**
     * Fills the file with a repeating pattern, for example byte 3 is 21, so byte comparisons catch
     * reordering or truncation.
     */
    private fun file(name: String, size: Int) =
        tmp.newFile(name).apply { writeBytes(ByteArray(size) { (it * 7).toByte() }) }

    /**
     * Ends on the first success or failure event; an upload that never ends fails after 30
     * seconds.
     */
    private fun waitForEnd() = waitFor(30) { events.any { it == "success" || it.startsWith("failed") } }

    @Test
    fun uploadsAFileAndAFileToAFolder() {
        val photo = file("cat.jpg", 300_000)
        client.uploadPhoto(photo.path)
        waitForEnd()
        // Progress appears once, however many updates arrive.
        assertEquals(listOf("started", "progress", "success"), events)
        // The returned url is fetched and must give back exactly the uploaded bytes.
        assertArrayEquals(photo.readBytes(), URL(results[0]["url"] as String).readBytes())

        // Cleared so the folder upload is checked alone; results keeps its first entry, hence
        // index 1 below.
        events.clear()
        client.uploadPhotoToFolder(RuntimeEnvironment.getApplication(), photo.path, "users", "42")
        waitForEnd()
        // The folder listener has no start or progress callbacks.
        assertEquals(listOf("success"), events)
        val publicId = results[1]["public_id"] as String
        // The public id must begin with the donotdelete prefix, then the folder and the id given.
        assertTrue(publicId, publicId.startsWith("donotdelete/users/42/"))
        // The server stores the file under its public id plus .jpg.
        assertArrayEquals(photo.readBytes(), File(store, "$publicId.jpg").readBytes())
    }
}

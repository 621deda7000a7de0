package com.ralnotor.cloudinary

import android.os.Looper
import com.ralnotor.cloudinary.listener.CloudinaryUploadListener
import com.ralnotor.stubs.CloudinaryServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CloudinaryClientTest {

    companion object {
        private val server = CloudinaryServer()

        @BeforeClass @JvmStatic fun startServer() {
            androidx.work.Logger.setLogger(androidx.work.Logger.LogcatLogger(android.util.Log.VERBOSE))
            server.start()
            System.setProperty("ralnotor.cloudinary.uploadPrefix", server.uploadPrefix)
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @get:Rule val tmp = TemporaryFolder()

    private val events = ArrayList<String>()
    private var result: Map<Any?, Any?>? = null

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun uploadPhoto() {
        System.setProperty("ralnotor.cloudinary.dir", tmp.newFolder("cloud").path)
        val file = tmp.newFile("cat.jpg").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val client = CloudinaryClient()
        client.setListener(object : CloudinaryUploadListener {
            override fun onUploadStarted(id: String) { events.add("started") }
            override fun onUploadSuccess(id: String, result: Map<Any?, Any?>) { events.add("success"); this@CloudinaryClientTest.result = result }
            override fun onUploadFailed(id: String, code: Int?, description: String) { events.add("failed $description") }
            override fun onUploadProgressUpdate(id: String, percentage: Int) { events.add("progress") }
        })
        println("PN=" + android.app.Application.getProcessName() + " AI=" + org.robolectric.RuntimeEnvironment.getApplication().applicationInfo.processName)
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val rid = client.uploadPhoto(file.path)
        println("RID=$rid")
        waitFor { result != null || events.any { it.startsWith("failed") } }
        println(androidx.work.WorkManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(rid).get())
        println(events)
        println(result)
        assertEquals(file.readBytes().toList(), URL(result!!["url"] as String).readBytes().toList())
    }
}

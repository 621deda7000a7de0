/*
 * Checks Storage uploads against a local folder named by a system property. It expects progress
 * events as percentages followed by a success carrying the stored copy's url. This is checked for
 * a 200,000-byte file and for an empty one.
 */
package com.ralnotor.firebase

import android.net.Uri
import com.ralnotor.firebase.cloud_storage.Storage
import com.ralnotor.firebase.cloud_storage.UploadTaskListener
import com.ralnotor.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import java.util.UUID

/** Storage's progress (percent of the true byte counts) and its success callback. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun reportsProgressThenTheStoredCopysUrl() {
        val bucket = tmp.newFolder("storage")
        // Uploads are stored under the folder named by this property.
        System.setProperty("ralnotor.storage.dir", bucket.path)
        val file = tmp.newFile("notes.txt").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        val events = ArrayList<String>()
        var stored: String? = null
        val storage = Storage(object : UploadTaskListener {
            override fun onUploadSuccess(id: UUID, url: String, name: String) { events.add("success $name"); stored = url }
            override fun onUploadFailed(id: UUID, message: String) { events.add("failed") }
            override fun onUploadCanceled(id: UUID) { events.add("canceled") }
            // Every callback appends to events, so the test sees both order and count.
            override fun onProgressUpdate(id: UUID, progress: Int) { events.add("$progress") }
        })
        storage.upload(file.path, "notes.txt")
        // Waits until the success callback has set the url.
        waitFor(20) { stored != null }
        // 64 KiB blocks of 200,000 bytes.
        assertEquals(listOf("0", "32", "65", "98", "100", "success notes.txt"), events)
        // The url opens the stored copy, which must equal the source byte for byte.
        assertArrayEquals(file.readBytes(), URL(stored).readBytes())
        // The copy sits in an "Internet Send" folder under the storage folder, with the given
        // name.
        assertEquals(File(bucket, "Internet Send/notes.txt").path, Uri.parse(stored).path)
    }

    @Test
    fun uploadsAnEmptyFile() {
        System.setProperty("ralnotor.storage.dir", tmp.newFolder("storage").path)
        val events = ArrayList<String>()
        Storage(object : UploadTaskListener {
            override fun onUploadSuccess(id: UUID, url: String, name: String) { events.add("success") }
            override fun onUploadFailed(id: UUID, message: String) { events.add("failed") }
            override fun onUploadCanceled(id: UUID) { events.add("canceled") }
            override fun onProgressUpdate(id: UUID, progress: Int) { events.add("$progress") }
        }).upload(tmp.newFile("empty.txt").path, "empty.txt")
        // Waits past the opening 0. An empty file reports 0 and then success, with nothing in
        // between.
        waitFor(20) { events.isNotEmpty() && events.last() != "0" }
        assertEquals(listOf("0", "success"), events)
    }
}

/*
 * Tests FileUtils.getPath. File URIs, and content URIs whose data column names a readable file,
 * give back that file's own path with nothing copied. A content URI without a readable file is
 * copied into the app cache under its name. SharingAppProvider is registered under "test.files"
 * before each test so that sharedUri's URIs resolve.
 */
package com.ralnotor.utils

import android.net.Uri
import com.ralnotor.SharingAppProvider
import com.ralnotor.sharedUri
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileUtilsTest {
    @get:Rule val temp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun provider() { Robolectric.setupContentProvider(SharingAppProvider::class.java, "test.files") }

    @Test
    fun fileUrisAndReadableDataColumnsGiveTheFileItself() {
        val file = temp.newFile("song.mp3")
        assertEquals(file.path, FileUtils(app).getPath(Uri.fromFile(file)))
        assertEquals(file.path, FileUtils(app).getPath(sharedUri(temp.newFile("other"), dataColumn = file.path)))
        // An empty cache proves that neither lookup copied anything.
        assertEquals(emptyList<String>(), app.cacheDir.list()!!.toList())
    }

    @Test
    fun contentUriWithoutAReadableFileIsCopiedIntoTheCacheUnderItsName() {
        val shared = temp.newFile("report.pdf").apply { writeText("pdf bytes") }
        val unreadable = File(temp.root, "private/report.pdf").path
        // The URI with no data column and the one whose data column names a missing file both take
        // the copy path.
        for (uri in listOf(sharedUri(shared), sharedUri(shared, dataColumn = unreadable))) {
            val path = FileUtils(app).getPath(uri)
            assertEquals(File(app.cacheDir, "report.pdf").path, path)
            assertEquals("pdf bytes", File(path).readText())
        }
    }
}

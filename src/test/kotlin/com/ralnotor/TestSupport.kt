package com.ralnotor

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.os.Looper
import androidx.core.content.FileProvider
import com.google.android.material.navigation.NavigationView
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import com.ralnotor.stubs.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

/** Starts the launcher activity and picks the drawer item [itemId] as the user does. */
fun pickDrawerItem(itemId: Int): ConnectionActivity {
    val activity = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
    val menu = activity.findViewById<NavigationView>(R.id.main_nav_view).menu
    activity.onNavigationItemSelected(menu.findItem(itemId))
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** The MediaStore stand-in over [dir], registered as a device has MediaStore, with storage readable. */
fun useMediaStore(dir: File) {
    System.setProperty("ralnotor.media.dir", dir.path)
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
}

/** Rows stored through the app's own DAO, off the main thread as Room requires. */
fun storeRows(context: Context, vararg rows: Transaction) {
    forgetStateOfEarlierTests()
    thread { BharatshareDatabase(context).transactionDao().insertAll(*rows) }.join()
}

fun row(date: Long, type: Int, mimeType: String?, method: Int?, data: String?) =
    Transaction(0, 10L, date.toString(), type, mimeType, method, data)

/**
 * FileProvider's storage roots and the database object outlive a test's application in the JVM;
 * each Robolectric test has new folders and starts from an empty database file.
 */
fun forgetStateOfEarlierTests() {
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    BharatshareDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

/**
 * Waits for work done off the main thread (GlobalScope, uploads, servers), running what it posts
 * to the main thread; fails after [seconds].
 */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Another app's provider, as share intents reach this app: content://test.files/<file path> opens
 * that file under its name; with ?data=<path> it also names a file in the _data column, as
 * MediaStore does.
 */
class SharingAppProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA))
            .apply { addRow(arrayOf(File(uri.path!!).name, uri.getQueryParameter("data"))) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

fun sharedUri(file: File, dataColumn: String? = null): Uri = Uri.Builder().scheme("content")
    .authority("test.files").path(file.path).apply { dataColumn?.let { appendQueryParameter("data", it) } }.build()

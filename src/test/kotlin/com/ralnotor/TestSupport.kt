package com.ralnotor

import android.content.Context
import android.os.Looper
import com.google.android.material.navigation.NavigationView
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.database.BharatshareDatabase
import com.ralnotor.database.entity.Transaction
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Starts the launcher activity and picks the drawer item [itemId] as the user does. */
fun pickDrawerItem(itemId: Int): ConnectionActivity {
    val activity = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
    val menu = activity.findViewById<NavigationView>(R.id.main_nav_view).menu
    activity.onNavigationItemSelected(menu.findItem(itemId))
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** Rows stored through the app's own DAO, off the main thread as Room requires. */
fun storeRows(context: Context, vararg rows: Transaction) {
    // The database object outlives a test's application; each test starts from an empty file.
    BharatshareDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    thread { BharatshareDatabase(context).transactionDao().insertAll(*rows) }.join()
}

fun row(date: Long, type: Int, mimeType: String?, method: Int?, data: String?) =
    Transaction(0, 10L, date.toString(), type, mimeType, method, data)

/** Waits for work the screens start on GlobalScope, running what it posts to the main thread. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

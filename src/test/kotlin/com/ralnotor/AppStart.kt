package com.ralnotor

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.stubs.MediaStoreProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: runs the launcher activity with Robolectric as the host, the MediaStore
 * stand-in registered as a device has it, and prints the views the home screen shows: Send,
 * Receive, the share-app heart, the ad image and the drawer toggle.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val activity = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        printShown(activity.window.decorView, "")
        for (id in listOf(R.id.sendContainer, R.id.receiveContainer, R.id.heart, R.id.adView, R.id.main_drawer_toggle)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }
    }

    private fun printShown(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printShown(view.getChildAt(i), "$indent  ")
    }
}

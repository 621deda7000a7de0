package com.ralnotor.review

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.google.android.gms.nearby.Nearby
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Sends [count] files to the Nearby stand-in peer from the send screen, as the gallery returns them. */
fun sendBatch(activity: ConnectionActivity, count: Int) {
    Nearby.getConnectionsClient(activity).apply {
        requestConnection("me", "PEER", activity.connectionLifecycleCallback)
        acceptConnection("PEER", activity.payloadCallback)
    }
    activity.openSendReceiveFragment("PEER", "Peer", "flow.type.send", false)
    shadowOf(Looper.getMainLooper()).idle()
    val files = ArrayList((1..count).map { i ->
        File(activity.cacheDir, "f$i.txt").apply { writeText("file $i") }.let { Sendable(it.name, it.path) }
    })
    val picker = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
        .putParcelableArrayListExtra("key.selected.list", files)
        .putExtra("key.selected.list.type", "key.selected.list.type.filepath"))
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun home() = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()

    private fun sheet(activity: ConnectionActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<ReviewDialogFragment>().firstOrNull()

    @Test
    fun backOnHomeShowsReviewAndRateOpensStoreOnce() {
        val activity = home()
        activity.onBackPressed()
        looper.idle()
        val view = sheet(activity)!!.requireView()
        assertFalse(activity.isFinishing)
        view.findViewById<View>(R.id.review_dialog_like_button).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.review_dialog_option_container).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.review_dialog_positive_container).visibility)
        view.findViewById<View>(R.id.rate_us_text).performClick()
        looper.idle()
        assertEquals("market://details?id=com.ralnotor", shadowOf(activity).nextStartedActivity.dataString)
        assertNull(sheet(activity))
        // Never again, even after the 4-day gap: back now leaves.
        looper.idleFor(Duration.ofDays(5))
        activity.onBackPressed()
        looper.idle()
        assertNull(sheet(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dislikeSwitchesPanel() {
        val activity = home()
        activity.onBackPressed()
        looper.idle()
        val view = sheet(activity)!!.requireView()
        view.findViewById<View>(R.id.review_dialog_dislike_button).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.review_dialog_negative_container).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.review_dialog_option_container).visibility)
    }

    @Test
    fun secondSuccessfulBatchShowsReviewAfterTenSeconds() {
        val activity = home()
        sendBatch(activity, 1)
        looper.idleFor(Duration.ofSeconds(11))
        assertNull(sheet(activity)) // the first success only counts
        sendBatch(activity, 1)
        looper.idleFor(Duration.ofSeconds(9))
        assertNull(sheet(activity))
        looper.idleFor(Duration.ofSeconds(2))
        assertNotNull(sheet(activity))
    }
}

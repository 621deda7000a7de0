/*
 * Drives the in-app review prompt through the home ConnectionActivity under Robolectric. Back
 * presses and finished Nearby batches reach Review, which may attach a ReviewDialogFragment sheet,
 * and the tests press its buttons and read the counters and flags it keeps in
 * SharedPreferenceManager. sendBatch runs one complete send batch. Timed cases move the main
 * looper's clock across Review's delay rather than sleeping. Time since the last prompt is faked
 * by writing an older timestamp under KEY_LAST_POPUP_SHOWN_DATE.
 */
package com.ralnotor.review

import com.ralnotor.forgetStateOfEarlierTests
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.ralnotor.R
import com.ralnotor.SharedPreferenceManager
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
    // Runs before the connection is made, so the batch starts clean and nothing set up below is
    // cleared.
    forgetStateOfEarlierTests()
    // Connects through the activity's own lifecycle and payload callbacks, so the activity gets
    // the connection and payload events itself; the request must come before the accept.
    Nearby.getConnectionsClient(activity).apply {
        requestConnection("me", "PEER", activity.connectionLifecycleCallback)
        acceptConnection("PEER", activity.payloadCallback)
    }
    // Idling afterwards lets the fragment transaction and its launch of the file picker run before
    // the picker is looked up below.
    activity.openSendReceiveFragment("PEER", "Peer", "flow.type.send", false)
    shadowOf(Looper.getMainLooper()).idle()
    // For count 2 this writes f1.txt ("file 1") and f2.txt ("file 2") into the cache; the
    // ArrayList is what putParcelableArrayListExtra takes.
    val files = ArrayList((1..count).map { i ->
        File(activity.cacheDir, "f$i.txt").apply { writeText("file $i") }.let { Sendable(it.name, it.path) }
    })
    // The picker's own intent is handed back to receiveResult so the result is routed to the
    // request that started it.
    val picker = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent()
        .putParcelableArrayListExtra("key.selected.list", files)
        .putExtra("key.selected.list.type", "key.selected.list.type.filepath"))
    // Idling runs the result handling and the send on the main looper before the helper returns.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun home() = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()

    /**
     * Null when no review fragment is attached, which the tests read as "sheet not shown".
     */
    private fun sheet(activity: ConnectionActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<ReviewDialogFragment>().firstOrNull()

    /**
     * For 5 days this stores now minus 432,000,000 ms, as a string.
     */
    private fun daysSinceShown(activity: ConnectionActivity, days: Long) = SharedPreferenceManager(activity)
        .putString(Review.KEY_LAST_POPUP_SHOWN_DATE, (System.currentTimeMillis() - Duration.ofDays(days).toMillis()).toString())

    @Test
    fun backOnHomeShowsReviewAndRateOpensStoreOnce() {
        val activity = home()
        // On home the back press shows the sheet instead of finishing, as the isFinishing check
        // below confirms.
        activity.onBackPressed()
        looper.idle()
        val view = sheet(activity)!!.requireView()
        assertFalse(activity.isFinishing)
        // Liking hides the option buttons and shows the positive container.
        view.findViewById<View>(R.id.review_dialog_like_button).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.review_dialog_option_container).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.review_dialog_positive_container).visibility)
        // Rating opens the store page and dismisses the sheet.
        view.findViewById<View>(R.id.rate_us_text).performClick()
        looper.idle()
        assertEquals("market://details?id=com.ralnotor", shadowOf(activity).nextStartedActivity.dataString)
        assertNull(sheet(activity))
        // Never again, even after the 4-day gap: back now leaves.
        daysSinceShown(activity, 5)
        // Five days is past the gap, so only the never-show state can keep the sheet away here.
        activity.onBackPressed()
        looper.idle()
        assertNull(sheet(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateWithNoStoreAppStillNeverShowsAgain() {
        val activity = home()
        // With activity checking on, a store intent that no app resolves fails to start; the
        // never-show flag is still stored and the sheet still closes.
        shadowOf(activity.application).checkActivities(true)
        activity.onBackPressed()
        looper.idle()
        sheet(activity)!!.requireView().findViewById<View>(R.id.rate_us_text).performClick()
        looper.idle()
        assertNull(sheet(activity))
        assertTrue(SharedPreferenceManager(activity).getBoolean(Review.KEY_SHOULD_NEVER_SHOW_REVIEW))
    }

    @Test
    fun sheetIsShownAgainAfterRecreation() {
        val controller = Robolectric.buildActivity(ConnectionActivity::class.java).setup()
        controller.get().onBackPressed()
        looper.idle()
        // After recreation the fragment manager restores the sheet into the new activity instance.
        controller.recreate()
        assertNotNull(sheet(controller.get()))
    }

    @Test
    fun secondSuccessfulBatchShowsReviewAfterTenSeconds() {
        val activity = home()
        sendBatch(activity, 1)
        // Going 11 seconds past the first success shows that it only counts and never shows the
        // sheet.
        looper.idleFor(Duration.ofSeconds(11))
        assertNull(sheet(activity)) // the first success only counts
        sendBatch(activity, 1)
        // Nine seconds after the second success the sheet is still hidden; two more seconds (11 in
        // total) pass the 10-second delay.
        looper.idleFor(Duration.ofSeconds(9))
        assertNull(sheet(activity))
        looper.idleFor(Duration.ofSeconds(2))
        assertNotNull(sheet(activity))
    }

    @Test
    fun exitCancelResetsCountersAndFourDayGapHolds() {
        val activity = home()
        val prefs = SharedPreferenceManager(activity)
        // AppExit returns true, and the sheet is present after idling without moving the clock.
        val review = Review(activity, activity.supportFragmentManager, 1000)
        assertTrue(review.event(Type.AppExit))
        looper.idle()
        // Setting the success count to 3 before cancelling makes the 0 asserted below a result of
        // the cancel.
        prefs.putInteger(Review.KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT, 3)
        sheet(activity)!!.dialog!!.cancel()
        looper.idle()
        assertEquals(0, prefs.getInteger(Review.KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT))
        // Right after the cancel AppExit is refused, and the refusal is counted as one close.
        assertFalse(review.event(Type.AppExit))
        assertEquals(1, prefs.getInteger(Review.KEY_CURRENT_CONSECUTIVE_CLOSE_COUNT))
        // A timestamp exactly four days old already passes the gap, so AppExit is accepted again.
        daysSinceShown(activity, 4)
        assertTrue(review.event(Type.AppExit))
    }

    @Test
    fun interruptedSuccessWaitsAgainAndDislikeResets() {
        val activity = home()
        val prefs = SharedPreferenceManager(activity)
        // The 10_000 given here matches the 10-second wait that later shows the sheet.
        val review = Review(activity, activity.supportFragmentManager, 10_000)
        prefs.putInteger(Review.KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT, 0)
        // With the count at 0, a receive success is accepted and the sheet becomes due after the
        // delay.
        assertTrue(review.event(Type.AllReceiveSuccess))
        looper.idleFor(Duration.ofSeconds(5))
        // Interrupting at 5 of the 10 seconds drops the pending sheet; 10 more seconds still show
        // nothing.
        review.interrupted()
        looper.idleFor(Duration.ofSeconds(10))
        assertNull(sheet(activity))
        // A later send success starts a full new 10-second wait.
        assertTrue(review.event(Type.AllSendSuccess))
        looper.idleFor(Duration.ofSeconds(10))
        assertTrue(review.isShowing())
        val view = sheet(activity)!!.requireView()
        // Disliking swaps in the negative container; isShowing turns false, the success count goes
        // back to 0, and the next success is refused.
        view.findViewById<View>(R.id.review_dialog_dislike_button).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.review_dialog_option_container).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.review_dialog_negative_container).visibility)
        assertFalse(review.isShowing())
        assertEquals(0, prefs.getInteger(Review.KEY_CURRENT_CONSECUTIVE_SUCCESS_COUNT))
        assertFalse(review.event(Type.AllSendSuccess))
    }
}

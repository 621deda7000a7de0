/*
 * Checks the rewards screen opened from the drawer. Stored transactions are counted per kind
 * (photo, video, audio, other) by MIME type, and each kind is shown as "n of 10000 items" with a
 * progress bar, plus one overall level. One test goes through the database and waits for the
 * fragment's asynchronous read. Another leaves the screen before that read ends and collects any
 * exception thrown on any thread. The last test calls setupDataTransferStatus directly, to reach
 * the 10000 caps without storing tens of thousands of rows.
 */
package com.ralnotor.rewards

import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.database.entity.Transaction
import com.ralnotor.forgetStateOfEarlierTests
import com.ralnotor.database.entity.Transaction.Companion.METHOD_NEARBY
import com.ralnotor.database.entity.Transaction.Companion.TYPE_RECEIVE
import com.ralnotor.database.entity.Transaction.Companion.TYPE_SEND
import com.ralnotor.pickDrawerItem
import com.ralnotor.row
import com.ralnotor.storeRows
import com.ralnotor.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardsTest {

    private fun openRewards(): RewardsFragment {
        val home = pickDrawerItem(R.id.rewards)
        // The cast throws if the fragment was added under another tag or is of another type.
        return home.supportFragmentManager.findFragmentByTag("RewardsFragment") as RewardsFragment
    }

    private fun RewardsFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun RewardsFragment.bar(id: Int) = requireView().findViewById<ProgressBar>(id)

    @Test
    fun drawerRewardsCountsStoredTransfersPerKind() {
        // Counts expected: photo 2 (jpeg sent, png received, so receives count too), video 1,
        // audio 1, other 2 (the pdf and the row with no MIME type).
        storeRows(
            RuntimeEnvironment.getApplication(),
            row(1, TYPE_SEND, "image/jpeg", METHOD_NEARBY, "/a.jpg"),
            row(2, TYPE_RECEIVE, "image/png", METHOD_NEARBY, "/b.png"),
            row(3, TYPE_SEND, "video/mp4", METHOD_NEARBY, "/c.mp4"),
            row(4, TYPE_SEND, "audio/mpeg", METHOD_NEARBY, "/d.mp3"),
            row(5, TYPE_SEND, "application/pdf", METHOD_NEARBY, "/e.pdf"),
            row(6, TYPE_SEND, null, METHOD_NEARBY, "/f")
        )
        val rewards = openRewards()
        // The counts arrive after a background read, so the test waits until the other count stops
        // being "0".
        waitFor { rewards.text(R.id.rewards_other_count_text) != "0" }
        assertEquals("2 of 10000 items", rewards.text(R.id.rewards_photo_count_text))
        assertEquals("1 of 10000 items", rewards.text(R.id.rewards_video_count_text))
        assertEquals("1 of 10000 items", rewards.text(R.id.rewards_audio_count_text))
        assertEquals("2 of 10000 items", rewards.text(R.id.rewards_other_count_text))
        // The bar's progress is the raw count and its max the 10000 cap.
        assertEquals(2, rewards.bar(R.id.rewards_photo_progress).progress)
        assertEquals(10000, rewards.bar(R.id.rewards_photo_progress).max)
        assertEquals("Ignorant", rewards.text(R.id.rewards_total_level))
    }

    @Test
    fun leavingBeforeTheReadEndsThrowsNothing() {
        storeRows(RuntimeEnvironment.getApplication(), row(1, TYPE_SEND, "image/jpeg", METHOD_NEARBY, "/a.jpg"))
        // Exceptions from any thread go to this list through the default handler; the app's
        // handler is put back in finally.
        val thrown = ArrayList<Throwable>()
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            val home = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
            // The item is selected directly and back is pressed at once, so the read can end after
            // the fragment is gone.
            home.onNavigationItemSelected(home.findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(R.id.rewards))
            home.supportFragmentManager.executePendingTransactions()
            home.onBackPressed()
            home.supportFragmentManager.executePendingTransactions()
            // Fifty rounds of a 20 ms sleep plus an idle give the read about a second to finish
            // and post its results to the main looper.
            repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(appHandler)
            forgetStateOfEarlierTests() // later tests start from an empty database
        }
        // An empty list means nothing failed on any thread.
        assertEquals(listOf<Throwable>(), thrown)
    }

    @Test
    fun levelTurnsPowerUserOnlyWhenEveryKindIsFullAndAFullKindStopsCounting() {
        // Storing no rows leaves the database empty, so the screen starts with no counts.
        storeRows(RuntimeEnvironment.getApplication())
        val rewards = openRewards()
        // Each call makes count identical send rows; size defaults to 1, and null is used for rows
        // that have no size.
        fun rows(mimeType: String?, count: Int, size: Long? = 1L) =
            List(count) { Transaction(0, size, "1", TYPE_SEND, mimeType, METHOD_NEARBY, "/x") }
        // Photo, video and audio each reach 10000, while other shows 9999: its five rows with a
        // null size are not counted, so the level stays Ignorant.
        rewards.setupDataTransferStatus(
            rows("image/png", 10000) + rows("video/mp4", 10000) + rows("audio/ogg", 10000) +
                rows("text/plain", 9999) + rows("text/plain", 5, size = null)
        )
        assertEquals("9999 of 10000 items", rewards.text(R.id.rewards_other_count_text))
        assertEquals("Ignorant", rewards.text(R.id.rewards_total_level))

        // Counts carry over from the previous call: the null-MIME row takes other from 9999 to
        // 10000 and makes every kind full. Photo, already full, stays at 10000 and its bar is
        // hidden, while other, just filled, keeps its bar.
        rewards.setupDataTransferStatus(rows(null, 1) + rows("image/png", 1))
        assertEquals("Power user", rewards.text(R.id.rewards_total_level))
        assertEquals("10000 of 10000 items", rewards.text(R.id.rewards_photo_count_text))
        assertEquals(View.GONE, rewards.bar(R.id.rewards_photo_progress).visibility)
        assertEquals(View.VISIBLE, rewards.bar(R.id.rewards_other_progress).visibility)
    }
}

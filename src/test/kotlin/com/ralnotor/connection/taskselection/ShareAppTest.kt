/*
 * Checks that the heart button on the launcher screen shares the app. It must start a chooser
 * wrapping a plain-text SEND intent whose text begins with the app's slogan.
 */
package com.ralnotor.connection.taskselection

import android.content.Intent
import android.view.View
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareAppTest {
    @Test
    fun heartOpensChooserWithShareText() {
        val activity = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.heart).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent in EXTRA_INTENT. If it is missing, the !!
        // fails the test.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Say YES to Indian Apps."))
    }
}

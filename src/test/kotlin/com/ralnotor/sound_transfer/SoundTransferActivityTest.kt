/*
 * Builds SoundTransferActivity and passes when at least one view shows the sound transfer title
 * and every view carrying that text is a TextView that is on screen.
 */
package com.ralnotor.sound_transfer

import android.widget.TextView
import com.ralnotor.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundTransferActivityTest {
    @Test
    fun showsItsLayout() {
        val activity = Robolectric.buildActivity(SoundTransferActivity::class.java).setup().get()
        val title = activity.getString(R.string.sound_transfer_title)
        val shown = ArrayList<android.view.View>()
        // FIND_VIEWS_WITH_TEXT gathers every view under the decor view whose text contains the
        // title, ignoring case.
        activity.window.decorView.findViewsWithText(shown, title, android.view.View.FIND_VIEWS_WITH_TEXT)
        assertTrue(shown.isNotEmpty() && shown.all { it is TextView && it.isShown })
    }
}

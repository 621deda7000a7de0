/*
 * Checks the phone number prompt. After sendBatch sends 100 files, the prompt appears inside the
 * SendReceiveFragment screen. Its okay button enables only for a valid number, and the number is
 * saved with a +91 prefix. A separate test checks that shouldShowPhoneNumberDialog turns false
 * after two showings.
 */
package com.ralnotor.phoneNumberDialogue

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.connection.UserPreference
import com.ralnotor.review.sendBatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneNumberDialogueTest {
    /**
     * As a getter, it gives the current main looper's shadow on each use.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun home() = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()

    @Test
    fun hundredSentFilesAskForPhoneNumber() {
        val activity = home()
        sendBatch(activity, 100)
        val screen = activity.supportFragmentManager.findFragmentByTag("SendReceiveFragment")!!
        // The prompt lives in the child fragment manager of the send/receive screen, not the
        // activity's.
        val dialog = screen.childFragmentManager.findFragmentByTag(PhoneNumberDialogue.TAG) as PhoneNumberDialogue
        val view = dialog.requireView()
        val okay = view.findViewById<View>(R.id.okay)
        val field = view.findViewById<EditText>(R.id.phone_number)
        assertFalse(okay.isEnabled)
        // Letters keep okay disabled.
        field.setText("98765 abc")
        assertFalse(okay.isEnabled)
        // Ten digits, even with a space, enable okay.
        field.setText("98765 43210")
        assertTrue(okay.isEnabled)
        okay.performClick()
        looper.idle()
        // The saved number drops the space and adds "+91": "98765 43210" becomes "+919876543210".
        assertEquals("+919876543210", UserPreference.getUserInfo(UserPreference.KEY_USER_PHONE))
        // Pressing okay also dismisses the prompt.
        assertNull(screen.childFragmentManager.findFragmentByTag(PhoneNumberDialogue.TAG))
    }

    @Test
    fun shownAtMostTwice() {
        val activity = home()
        // Each pass checks that the prompt is still allowed and then shows it once.
        repeat(2) {
            assertTrue(PhoneNumberDialogue.shouldShowPhoneNumberDialog(activity))
            PhoneNumberDialogue.showPopup(activity,
                PhoneNumberDialogue.getPhoneNumberDialogueInstance("test"), activity.supportFragmentManager)
            looper.idle()
        }
        // After two showings the prompt is no longer allowed.
        assertFalse(PhoneNumberDialogue.shouldShowPhoneNumberDialog(activity))
    }
}

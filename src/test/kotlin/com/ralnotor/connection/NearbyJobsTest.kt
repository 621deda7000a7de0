package com.ralnotor.connection

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.ralnotor.R
import com.ralnotor.connection.connectionchecklist.ConnectionCheckListFragment
import com.ralnotor.connection.receiver.ReceiverFragment
import com.ralnotor.connection.sender.SearchFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 2-4 (name, Nearby send, Nearby receive), each run from the launcher activity. */
@RunWith(RobolectricTestRunner::class)
class NearbyJobsTest {

    private lateinit var controller: ActivityController<ConnectionActivity>
    private val activity get() = controller.get()

    @Before
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        controller = Robolectric.buildActivity(ConnectionActivity::class.java).setup()
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun nameThisDevice() {
        click(R.id.sendContainer)
        assertTrue(top() is ConnectionCheckListFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nameInputLayout).visibility)
        click(R.id.nameChangeDoneButton)
        assertEquals(
            activity.getString(R.string.name_empty_error_text),
            activity.findViewById<TextInputLayout>(R.id.nameInputLayout).error.toString()
        )
        activity.findViewById<TextView>(R.id.nameInputEditText).text = "Pixel"
        click(R.id.nameChangeDoneButton)
        assertEquals("Pixel", Utility.getSavedDeviceName(Utility.getSharedPreference(activity)))
        assertTrue(top() is SearchFragment)
        assertEquals("Pixel", text(R.id.senderEndpointNameTextView))

        // Back home, Receive goes straight on with the saved name.
        activity.onBackPressed()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button3).performClick()
        idle()
        click(R.id.receiveContainer)
        assertTrue(top() is ReceiverFragment)
        assertEquals("Pixel", text(R.id.receiverEndpointNameTextView))
    }
}

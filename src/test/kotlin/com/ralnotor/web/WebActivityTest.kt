/*
 * Opens a page through WebActivity.startWebPage from home, then starts WebActivity with the intent
 * that home launched. The test checks that the URL is loaded and that back moves through the
 * WebView's history before it leaves.
 */
package com.ralnotor.web

import android.webkit.WebView
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @Test
    fun opensPageAndBackWalksHistoryThenLeaves() {
        val home = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        WebActivity.startWebPage(home, "https://example.org/a")
        val intent = shadowOf(home).nextStartedActivity
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        assertEquals("https://example.org/a", web.lastLoadedUrl)
        // With two entries pushed, the first back press calls goBack on the WebView and the
        // activity stays; the second finishes it.
        web.pushEntryToHistory("https://example.org/a")
        web.pushEntryToHistory("https://example.org/b")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}

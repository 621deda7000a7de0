/*
 * Checks the drawer's outside links under Robolectric: the Pro version page's reach-us button and
 * the four social items each start a VIEW intent. The url and bound package of the social items
 * depend on which apps the shadow package manager reports as installed. The same helper therefore
 * runs both before and after packages are installed.
 */
package com.ralnotor.connection

import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.ralnotor.R
import com.ralnotor.pickDrawerItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerLinksTest {

    /** The view intent each social item starts: its data and the package it is bound to. */
    private fun socialIntents(): List<Pair<String, String?>> =
        listOf(R.id.instagram, R.id.facebook, R.id.twitter, R.id.whatsapp).map {
            // pickDrawerItem yields an activity, and its shadow hands back the intent the picked
            // item started. A missing data string fails the test through the !!.
            val started: Intent = shadowOf(pickDrawerItem(it)).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            started.dataString!! to started.`package`
        }

    @Test
    fun proVersionPageReachUsOpensTheWhatsappLink() {
        val home = pickDrawerItem(R.id.pro_version)
        // The Pro page is found by its fragment tag. requireView throws if that fragment has no
        // view yet.
        val page = home.supportFragmentManager.findFragmentByTag("ProFragment")!!.requireView()
        assertEquals("Pro version", page.findViewById<Toolbar>(R.id.main_toolbar).title)
        page.findViewById<Button>(R.id.pro_version_reach_us_button).performClick()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://chat.whatsapp.com/ExampleInviteCode", started.dataString)
    }

    @Test
    fun socialItemsOpenTheWebPagesWhenTheAppsAreMissing() {
        assertEquals(
            listOf(
                "https://www.instagram.com/sampleapp" to null,
                "https://www.facebook.com/sampleapp" to null,
                "https://twitter.com/sampleapp" to null,
                "https://chat.whatsapp.com/INVITE_CODE" to null
            ),
            socialIntents()
        )
    }

    @Test
    fun socialItemsOpenTheInstalledApps() {
        // Installing packages on the shadow package manager is what makes the items switch their
        // targets.
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        listOf("com.instagram.android", "com.facebook.katana", "com.twitter.android")
            .forEach { packages.installPackage(PackageInfo().apply { packageName = it }) }
        // Instagram keeps its web url but is now bound to its package. Facebook and Twitter switch
        // to app schemes with no package. WhatsApp is unchanged, as no WhatsApp package was
        // installed.
        assertEquals(
            listOf(
                "https://www.instagram.com/sampleapp" to "com.instagram.android",
                "fb://profile/sampleapp" to null,
                "twitter://user?user_id=0000000000000000000" to null,
                "https://chat.whatsapp.com/INVITE_CODE" to null
            ),
            socialIntents()
        )
    }
}

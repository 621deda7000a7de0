package com.ralnotor.gallery

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.android.material.navigation.NavigationView
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.internet_send.InternetSendActivity
import com.ralnotor.stubs.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Job 5: the gallery picker, reached from the drawer's Internet share. */
@RunWith(RobolectricTestRunner::class)
class GalleryPickTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun picksMediaFromInternetShare() {
        System.setProperty("ralnotor.media.dir", tmp.root.path)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val a = media("Camera/a.jpg", 3)
        val b = media("Camera/b.jpg", 2)
        media("Screens/c.png", 1)
        val home = Robolectric.buildActivity(ConnectionActivity::class.java).setup().get()
        home.findViewById<NavigationView>(R.id.main_nav_view).menu
            .performIdentifierAction(R.id.nav_internet_share, 0)
        val send = Robolectric.buildActivity(InternetSendActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(send).nextStartedActivity)
            .setup().get()
        idle()

        val side = gallery.sideSelectorRecyclerView
        assertEquals(
            listOf("All Photos", "All Videos", "All Audios", "Camera", "Screens"),
            (0 until side.adapter!!.itemCount).map { gallery.sideSelectorItemList[it].title })
        sideItem(gallery, "Camera").performClick()
        idle()
        assertEquals("Camera" to "2 Files", gallery.screenTitleTextView.text.toString() to gallery.screenSubtitleTextView.text.toString())

        val grid = gallery.gridRecyclerView
        grid.getChildAt(0).performClick()
        grid.getChildAt(1).performClick()
        assertEquals("2" to "2", gallery.selectedFileCount.text.toString() to gallery.shadowView.countText.text.toString())
        grid.getChildAt(1).performClick()
        assertEquals("1" to "1", gallery.selectedFileCount.text.toString() to gallery.shadowView.countText.text.toString())
        gallery.clearSelectionButton.performClick()
        assertEquals(View.GONE, gallery.selectedConterContainer.visibility)
        assertEquals(View.GONE, grid.getChildAt(0).findViewById<View>(R.id.checkedImage).visibility)

        grid.getChildAt(1).performClick()
        grid.getChildAt(0).performClick()
        gallery.bottombar.performClick()
        val result = shadowOf(gallery)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals("key.selected.list.type.filepath", result.resultIntent.getStringExtra("key.selected.list.type"))
        assertEquals(
            listOf(b.name to b.path, a.name to a.path),
            result.resultIntent.getParcelableArrayListExtra<Sendable>("key.selected.list")!!.map { it.name to it.path })
    }

    private fun media(path: String, minutes: Long) = File(tmp.root, path).apply {
        parentFile!!.mkdirs()
        writeText(path)
        setLastModified(minutes * 60_000)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun sideItem(gallery: GalleryActivity, title: String): View {
        val index = gallery.sideSelectorItemList.indexOfFirst { it.title == title }
        gallery.sideSelectorRecyclerView.scrollToPosition(index)
        idle()
        return gallery.sideSelectorRecyclerView.findViewHolderForAdapterPosition(index)!!.itemView
    }
}

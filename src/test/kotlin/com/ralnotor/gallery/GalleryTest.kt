/*
 * Runs the gallery picker under Robolectric against a media store that reads a temporary folder.
 * Each file made by media() gets a modification time in minutes, and that time fixes its place in
 * newest-first order. Some tests reach the picker from the launcher drawer through the Internet
 * share screen. Others launch it directly, then read its side list, grid, counters and result
 * intent. The rest call GalleryViewModel directly to check folder grouping, media types and which
 * thread runs the folder query. Every test relies on the @Before hook pointing the media store at
 * the folder before any file is written.
 */
package com.ralnotor.gallery

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import android.view.DragEvent
import android.view.View
import com.google.android.material.navigation.NavigationView
import com.ralnotor.R
import com.ralnotor.connection.ConnectionActivity
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.gallery.model.MediaGalleryItem
import com.ralnotor.gallery.sideselector.model.DisplayedCollection
import com.ralnotor.internet_send.InternetSendActivity
import com.ralnotor.stubs.MediaStoreProvider
import com.ralnotor.useMediaStore
import com.ralnotor.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import java.io.File
import java.time.Duration

/** Job 5, the gallery picker reached from the drawer's Internet share, and the rules it rests on: MediaStore paging, folder grouping, selection. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun mediaStore() = useMediaStore(tmp.root)

    @Test
    fun picksMediaFromInternetShare() {
        // At 3 minutes, a is the newest Camera file, so it sits at grid child 0 and b at child 1.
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
        val side = gallery.sideSelectorRecyclerView
        // Folders load asynchronously, so the test polls until there are five entries: the three
        // fixed "All" collections plus one each for Camera and Screens.
        waitFor { side.adapter!!.itemCount == 5 }

        assertEquals(
            listOf("All Photos", "All Videos", "All Audios", "Camera", "Screens"),
            (0 until side.adapter!!.itemCount).map { gallery.sideSelectorItemList[it].title })
        sideItem(gallery, "Camera").performClick()
        idle()
        // Camera holds only a and b, so its subtitle counts 2; the Screens file is left out.
        assertEquals("Camera" to "2 Files", gallery.screenTitleTextView.text.toString() to gallery.screenSubtitleTextView.text.toString())

        val grid = gallery.gridRecyclerView
        grid.getChildAt(0).performClick()
        grid.getChildAt(1).performClick()
        // The header counter and the drag shadow's counter move together, and tapping a selected
        // item again removes it.
        assertEquals("2" to "2", gallery.selectedFileCount.text.toString() to gallery.shadowView.countText.text.toString())
        grid.getChildAt(1).performClick()
        assertEquals("1" to "1", gallery.selectedFileCount.text.toString() to gallery.shadowView.countText.text.toString())
        gallery.clearSelectionButton.performClick()
        assertEquals(View.GONE, gallery.selectedCounterContainer.visibility)
        // Clearing hides both the counter bar and the check mark on each item.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById<View>(R.id.checkedImage).visibility)

        // b is picked before a, and the result below keeps that order (b, a) even though the grid
        // shows a first.
        grid.getChildAt(1).performClick()
        grid.getChildAt(0).performClick()
        gallery.bottombar.performClick()
        val result = shadowOf(gallery)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The type extra tells the receiver that the list holds file paths.
        assertEquals("key.selected.list.type.filepath", result.resultIntent.getStringExtra("key.selected.list.type"))
        assertEquals(
            listOf(b.name to b.path, a.name to a.path),
            result.resultIntent.getParcelableArrayListExtra<Sendable>("key.selected.list")!!.map { it.name to it.path })
    }

    @Test
    fun pagesTwentyAtATimeNewestFirstUntilAnEmptyPage() {
        // Times run from 1 to 25 minutes, so p25 is newest and reversed() gives the expected
        // display order.
        val files = (1..25).map { media("Pics/p$it.jpg", it.toLong()) }
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        idle()
        val shown = gallery.galleryPaths()
        // The first page holds the 20 newest files: p25 down to p6.
        assertEquals(files.reversed().take(20).map { it.path }, shown)
        val grid = gallery.gridRecyclerView
        // The first scroll loads the last 5 files. The second asks for one more page, which comes
        // back empty, and that marks the collection as ended.
        repeat(2) { grid.scrollToPosition(grid.adapter!!.itemCount - 1); idle() }
        assertEquals(files.reversed().map { it.path }, gallery.galleryPaths())
        // The subtitle counts every loaded file, here all 25.
        assertEquals("25 Files", gallery.screenSubtitleTextView.text.toString())
        val allPhotos = gallery.mediaCollectionToSideSelectorItem.keys.first { it.name == "All Photos" }
        assertTrue(DisplayedCollection.get(allPhotos).reachedEnd)
    }

    @Test
    fun groupsBucketsOfTheSameNameIntoOneCollection() {
        // The two folders share the name Camera under different parents, so they merge into one
        // collection that carries two bucket ids.
        val a = media("DCIM/Camera/a.jpg", 3)
        val b = media("sd/Camera/b.mp4", 2)
        media("Music/c.mp3", 1)
        val viewModel = GalleryViewModel()
        viewModel.queryFolders(RuntimeEnvironment.getApplication())
        val collections = viewModel.mediaMaster.collectionList
        waitFor { collections.size == 2 }
        assertEquals(listOf("Camera", "Music"), collections.map { it.name })
        assertEquals(2, collections[0].bucketIdList.size)
        val items = viewModel.populateItemsInCollection(
            RuntimeEnvironment.getApplication(), collections[0].bucketIdList, GalleryViewModel.MEDIA_TYPE_ALL
        )
        // The numbers are MediaStore media types: 1 for the jpg image and 3 for the mp4 video. a
        // comes first because it is newer.
        assertEquals(listOf(a.path to 1, b.path to 3), items.map { it.address to it.type })
    }

    @Test
    fun foldersAreReadOffTheMainThread() {
        media("Camera/a.jpg", 1)
        // Registering this provider for the "media" authority sends the view model's media queries
        // through it, so it can record the thread each query runs on.
        val mediaStore = Robolectric.setupContentProvider(MainThreadNotingMediaStore::class.java, "media")
        val viewModel = GalleryViewModel()
        viewModel.queryFolders(RuntimeEnvironment.getApplication())
        waitFor { viewModel.mediaMaster.collectionList.size == 1 }
        // The flag would be true if any query had run on the main looper's thread.
        assertFalse(mediaStore.queriedOnMain)
    }

    @Test
    fun longPressKeepsSelectionAcrossFoldersAndDropSendsExistingFiles() {
        val a = media("Camera/a.jpg", 3)
        val b = media("Camera/b.jpg", 2)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        idle()
        val grid = gallery.gridRecyclerView
        // A second long press on the same item leaves it selected, so the count stays 1.
        grid.getChildAt(0).performLongClick()
        grid.getChildAt(0).performLongClick()
        assertEquals("1", gallery.selectedFileCount.text.toString())
        grid.getChildAt(1).performClick()
        sideItem(gallery, "Camera").performClick()
        // Moving to Camera and back to All Photos keeps the selection, and the check mark is drawn
        // again.
        sideItem(gallery, "All Photos").performClick()
        idle()
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById<View>(R.id.checkedImage).visibility)
        assertEquals("2 Files Selected", "${gallery.selectedFileCount.text} ${gallery.selectedFileCountDescription.text}")

        // b is deleted after being selected, and the result below lists only a. Files no longer on
        // disk are left out when the drop happens.
        b.delete()
        // When a drag starts, the bottom bar shows the drop hint text.
        gallery.bottombar.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build())
        assertEquals(gallery.getString(R.string.long_click_direction2), gallery.dropDirection.text.toString())
        gallery.bottombar.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build())
        val result = shadowOf(gallery)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(
            listOf(a.path),
            result.resultIntent.getParcelableArrayListExtra<Sendable>("key.selected.list")!!.map { it.path })
    }

    @Test
    fun emptySelectionSendsNothingAndBackReturnsNothing() {
        media("Camera/a.jpg", 1)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        idle()
        // Selecting and then clearing leaves an empty selection.
        gallery.gridRecyclerView.getChildAt(0).performClick()
        gallery.clearSelectionButton.performClick()
        // With nothing selected, the bottom bar does not finish the picker.
        gallery.bottombar.performClick()
        assertFalse(gallery.isFinishing)
        gallery.onBackPressedDispatcher.onBackPressed()
        assertTrue(gallery.isFinishing)
        // Going back finishes with RESULT_CANCELED and no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).resultCode)
        assertNull(shadowOf(gallery).resultIntent)
    }

    /**
     * Every grid item is cast to MediaGalleryItem, so any other item type would throw here.
     */
    private fun GalleryActivity.galleryPaths() = gridItemList.map { (it as MediaGalleryItem).address }

    /**
     * The file's own path is written as its content so it is not empty. lastModified is minutes
     * times 60,000 ms, so 3 gives 180,000 ms after the epoch.
     */
    private fun media(path: String, minutes: Long) = File(tmp.root, path).apply {
        parentFile!!.mkdirs()
        writeText(path)
        setLastModified(minutes * 60_000)
    }

    /**
     * idleFor runs main-looper tasks that are due now or within the next 100 ms, including short
     * delayed posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The helper waits for the title to appear, then scrolls to it so its view holder is bound;
     * findViewHolderForAdapterPosition would return null for an unbound row.
     */
    private fun sideItem(gallery: GalleryActivity, title: String): View {
        waitFor { gallery.sideSelectorItemList.any { it.title == title } }
        val index = gallery.sideSelectorItemList.indexOfFirst { it.title == title }
        gallery.sideSelectorRecyclerView.scrollToPosition(index)
        idle()
        return gallery.sideSelectorRecyclerView.findViewHolderForAdapterPosition(index)!!.itemView
    }
}

/** The MediaStore stand-in, noting whether it was queried on the main thread. */
class MainThreadNotingMediaStore : ContentProvider() {
    /**
     * Queries are passed to MediaStoreProvider; this class only watches which thread makes them.
     */
    private val mediaStore = MediaStoreProvider()
    var queriedOnMain = false
    override fun onCreate() = true
    /**
     * The flag is ORed, so once any query has run on the main thread it stays true.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        mediaStore.query(uri, p, s, a, o).also { queriedOnMain = queriedOnMain || Looper.getMainLooper().isCurrentThread }
    /**
     * No write operation changes anything: inserts return null and deletes and updates report 0
     * rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

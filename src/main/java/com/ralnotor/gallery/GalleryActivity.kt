/*
 * Lets the user browse media collections in a side list, view one collection's files in a
 * three-column grid, pick files, and hand their paths back to the calling screen. onCreate adds
 * three custom collections and asks the view model for folders. Each collection then gets a side
 * entry and observers that append loaded pages to its mediaList, and to the grid when it is the
 * one on screen. Selection lives in selectedFileList and is mirrored in the wrapper states, the
 * shadow view and the counter bar. A tap on the bottom bar or a drop onto it puts the existing
 * selected files into the result intent and finishes; initViews must run before populateUi, and
 * both before any collection is added.
 */
package com.ralnotor.gallery

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.util.TypedValue
import android.view.DragEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.MimeTypeMap
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.gallery.grid.GalleryItemAdapter
import com.ralnotor.gallery.model.AudioGalleryItem
import com.ralnotor.gallery.model.Draggable
import com.ralnotor.gallery.model.FileItem
import com.ralnotor.gallery.model.GalleryItem
import com.ralnotor.gallery.model.MediaGalleryItem
import com.ralnotor.gallery.model.PhotoGalleryItem
import com.ralnotor.gallery.model.SelectableItem
import com.ralnotor.gallery.model.VideoGalleryItem
import com.ralnotor.gallery.sideselector.SideSelectorAdapter
import com.ralnotor.gallery.sideselector.model.DisplayedCollection
import com.ralnotor.gallery.sideselector.model.SideSelectorItem
import com.ralnotor.gallery.storage.MediaCollection
import com.ralnotor.gallery.storage.MediaCollection.Type
import com.ralnotor.gallery.view.DragShadowBuilder
import com.ralnotor.gallery.view.ShadowView
import java.io.File

/**
 * Screen state (lists, maps, selection) lives in this activity; the view model holds the
 * collection list, the paging live data and which collection is selected.
 */
class GalleryActivity : AppCompatActivity() {
    /**
     * Assigned by initializeViewModel, which onCreate calls before any other method that reads it.
     */
    private lateinit var galleryViewModel: GalleryViewModel
    /**
     * These view fields are bound in initViews; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sideSelectorRecyclerView: RecyclerView
    lateinit var screenTitleTextView: TextView
    lateinit var screenSubtitleTextView: TextView
    lateinit var gridRecyclerView: RecyclerView
    lateinit var shadowView: ShadowView
    lateinit var selectedCounterContainer: View
    lateinit var selectedFileCount: TextView
    lateinit var selectedFileCountDescription: TextView
    lateinit var clearSelectionButton: View
    lateinit var dropDirection: TextView
    lateinit var bottombar: View

    /**
     * Backing list handed to sideSelectorAdapter; each add or change below is followed by a notify
     * call with the matching index.
     */
    val sideSelectorItemList: ArrayList<SideSelectorItem> = ArrayList<SideSelectorItem>()
    /**
     * Used twice: to skip collections that already have a side entry when mediaCollectionLoaded
     * fires, and to find the previously selected entry when switching collections.
     */
    val mediaCollectionToSideSelectorItem =
        HashMap<MediaCollection, SideSelectorItem>()
    var sideSelectorAdapter: SideSelectorAdapter =
        SideSelectorAdapter(sideSelectorItemList)

    /**
     * Each grid rebuild makes a new wrapper per file, so the entry for a file is overwritten with
     * the newest one.
     */
    var fileItemToGalleryItem = HashMap<FileItem, MediaGalleryItem>()
    /**
     * Grid contents: rebuilt whole by displayCollection and appended to when a page of the
     * selected collection arrives.
     */
    val gridItemList: ArrayList<GalleryItem> = ArrayList<GalleryItem>()
    val gridItemAdapter: GalleryItemAdapter =
        GalleryItemAdapter(gridItemList)

    /**
     * Selected files in the order picked, kept across collection switches. A file is only added
     * when its wrapper is not Selected, so it appears once while wrapper states stay in sync.
     * Feeds the counter, the drag payload and sendFiles.
     */
    val selectedFileList: ArrayList<FileItem> = ArrayList<FileItem>()
    /**
     * Reported with every analytics event here; keeps "Not_Set" unless the launching intent
     * carries "key.source.screen".
     */
    var sourceScreen: String = "Not_Set"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        initializeViewModel()
        initViews()
        populateUi()
        addCustomMediaCollections()
        // Runs after the custom collections are registered; the loop below sees whatever
        // collectionList holds at this point.
        galleryViewModel.queryFolders(this)
        // Only the entry at index 0 is displayed right away. Later collections arriving through
        // mediaCollectionLoaded are added unselected. This loop needs the GridLayoutManager that
        // populateUi installs, so populateUi must run first.
        galleryViewModel.mediaMaster.collectionList.forEachIndexed { index, item ->
            populateDataInSideSelector(index == 0, item)
        }

        // Posts made together reach the observer as the last one, so each adds every collection
        // not yet shown.
        galleryViewModel.mediaCollectionLoaded.observe(this, {
            // The whole list is scanned on each post; containsKey stops a collection from getting
            // a second side entry.
            galleryViewModel.mediaMaster.collectionList.forEach {
                if (!mediaCollectionToSideSelectorItem.containsKey(it)) populateDataInSideSelector(false, it)
            }
        })

        intent.extras?.let {
            sourceScreen = it.getString("key.source.screen", sourceScreen) ?: sourceScreen
        }
    }

    /**
     * Each collection is registered and given its live data before onCreate's loop reads
     * loadedMediaList and endReached for it. The three are added in the order photos, videos,
     * audios.
     */
    private fun addCustomMediaCollections() {
        val allPhotos = MediaCollection("All Photos", type = Type.Image)
        galleryViewModel.mediaMaster.addMediaCollection(allPhotos)
        galleryViewModel.initializeLiveDataForMediaCollection(allPhotos)

        val allVideos = MediaCollection("All Videos", type = Type.Video)
        galleryViewModel.mediaMaster.addMediaCollection(allVideos)
        galleryViewModel.initializeLiveDataForMediaCollection(allVideos)

        val allAudios = MediaCollection("All Audios", type = Type.Audio)
        galleryViewModel.mediaMaster.addMediaCollection(allAudios)
        galleryViewModel.initializeLiveDataForMediaCollection(allAudios)
    }

    /**
     * ViewModelProvider keeps one instance per activity scope, so the view model outlives
     * configuration changes while this activity's own lists do not.
     */
    private fun initializeViewModel() {
        galleryViewModel = ViewModelProvider(this).get(GalleryViewModel::class.java)
    }

    /**
     * Must precede populateUi, which installs adapters and listeners on these views.
     */
    private fun initViews() {
        sideSelectorRecyclerView = findViewById(R.id.sideSelectorRecyclerView)
        screenTitleTextView = findViewById(R.id.collectionTitle)
        screenSubtitleTextView = findViewById(R.id.collectionSubtitle)
        gridRecyclerView = findViewById(R.id.gridRecyclerView)
        shadowView = findViewById(R.id.shadowView)
        selectedCounterContainer = findViewById(R.id.selected_counter_container)
        selectedFileCount = findViewById(R.id.selected_file_count)
        selectedFileCountDescription = findViewById(R.id.selected_file_count_detail)
        clearSelectionButton = findViewById(R.id.clear_all)
        dropDirection = findViewById(R.id.dropDirection)
        bottombar = findViewById(R.id.bottombar)
    }

    /**
     * Adds a side entry for one collection, wires its paging observers and, when isFirst, puts it
     * on screen. Every caller passes isFirst explicitly.
     */
    private fun populateDataInSideSelector(
        isFirst: Boolean = true,
        mediaCollection: MediaCollection,
    ) {
        // The icon is the first already-loaded file, or null for an empty collection; the page
        // observer fills it in later.
        val sideSelectorItem = SideSelectorItem(
            mediaCollection.mediaList.firstOrNull()?.address, mediaCollection.name,
            SideSelectorItem.State.UnIntiated
        ) {
            // The click looks the collection up by the entry's title rather than using the
            // captured mediaCollection, so two collections with the same name reach whichever
            // getCollectionByName returns.
            galleryViewModel.mediaMaster.getCollectionByName(it.title)?.let { collection ->
                displayCollection(DisplayedCollection.get(collection), it)
            }
            Analytics.trackEvent(
                EventNames.EVENT_FILE_BROWSER_MEDIA_COLLECTION_CLICKED,
                HashMap<String, Any>().apply {
                    put(
                        EventNames.PARAMETER_MEDIA_COLLECTION_NAME,
                        mediaCollection.name ?: "/"
                    )
                })
        }

        // Add, map and notify together so the list, the lookup map and the adapter stay
        // consistent.
        sideSelectorItemList.add(sideSelectorItem)
        mediaCollectionToSideSelectorItem[mediaCollection] = sideSelectorItem
        sideSelectorAdapter.notifyItemInserted(sideSelectorItemList.size - 1)
        // For the first collection the grid is shown and the current last visible position is
        // passed to the view model. Before the first layout, findLastVisibleItemPosition returns
        // RecyclerView.NO_POSITION (-1).
        if (isFirst) {
            displayCollection(DisplayedCollection.get(mediaCollection), sideSelectorItem)
            val layoutManager = gridRecyclerView.layoutManager as GridLayoutManager
            galleryViewModel.updateLastVisiblePosition(
                this,
                layoutManager.findLastVisibleItemPosition()
            )
        }

        // Each emitted page is appended to the collection's own mediaList, which therefore
        // accumulates all pages seen so far.
        galleryViewModel.loadedMediaList[mediaCollection]?.observe(this, { fileList ->
            mediaCollection.mediaList.addAll(fileList)
            // First page loaded: use its first file as the collection icon
            if (mediaCollection.mediaList.size == fileList.size) {
                // The icon payload only rebinds the icon of that one row.
                mediaCollectionToSideSelectorItem[mediaCollection]?.let {
                    val indexOf = sideSelectorItemList.indexOf(it)
                    it.imagePath = fileList.first().address
                    if (indexOf != -1) {
                        sideSelectorAdapter.notifyItemChanged(
                            indexOf,
                            SideSelectorItem.DirtyBit.IconPath
                        )
                    }
                }
            }
            // Pages for collections not on screen only grow their mediaList; they reach the grid
            // when displayCollection rebuilds it.
            if (galleryViewModel.selectedCollection == DisplayedCollection.get(mediaCollection)) {
                // Example: the grid holds 30 items and a page of 20 arrives, so rows 30 to 49 are
                // inserted and the subtitle becomes "50 Files".
                val positionStart = gridItemList.size
                fileList.forEach {
                    gridItemList.add(getMediaGalleryItem(it))
                }
                gridItemAdapter.notifyItemRangeInserted(positionStart, fileList.size)
                val size = gridItemList.size
                screenSubtitleTextView.text = "$size " + if (size == 1) "File" else "Files"
            }
        })

        // Requested only after the page observer above is attached.
        galleryViewModel.populateCollection(this, mediaCollection)
        // Only ever sets reachedEnd to true; nothing in this class resets it.
        galleryViewModel.endReached[mediaCollection]?.observe(this, {
            DisplayedCollection.get(mediaCollection).reachedEnd = true
        })
    }

    /**
     * Does nothing if the collection is already selected. Otherwise it swaps the Selected state
     * between side entries, updates the title and subtitle, and rebuilds the grid from every file
     * loaded so far.
     */
    private fun displayCollection(
        newCollection: DisplayedCollection,
        sideSelectionItem: SideSelectorItem,
    ) {
        if (galleryViewModel.selectedCollection != newCollection) {

            if (galleryViewModel.selectedCollection != null) {
                val selectedCollection = galleryViewModel.selectedCollection
                // The old entry is found through the map using the selected wrapper's
                // mediaCollection; a missing entry leaves indexOf at -1 and skips the update.
                val oldSelectedCollectionItem = mediaCollectionToSideSelectorItem.get(
                    selectedCollection?.mediaCollection
                )

                val indexOf = sideSelectorItemList.indexOf(oldSelectedCollectionItem)
                if (indexOf != -1) {
                    sideSelectorItemList[indexOf].state = SideSelectorItem.State.UnSelected
                    sideSelectorAdapter.notifyItemChanged(indexOf, SideSelectorItem.DirtyBit.State)
                }
            }

            val indexOf = sideSelectorItemList.indexOf(sideSelectionItem)
            if (indexOf != -1) {
                sideSelectorItemList[indexOf].state = SideSelectorItem.State.Selected
                sideSelectorAdapter.notifyItemChanged(indexOf, SideSelectorItem.DirtyBit.State)
                // Title and subtitle change only when the new side entry is in the list.
                screenTitleTextView.text =
                    newCollection.mediaCollection.name ?: "/"
                val size = newCollection.mediaCollection.mediaList.size
                screenSubtitleTextView.text = "$size " + if (size == 1) "File" else "Files"
            }

            // Set before the rebuild so that pages arriving afterwards pass the selectedCollection
            // check in the page observer and are appended.
            galleryViewModel.selectedCollection = newCollection
            // The rebuild creates fresh wrappers through getMediaGalleryItem, which restores
            // Selected for files still in selectedFileList.
            gridItemList.clear()
            newCollection.mediaCollection.mediaList.forEach {
                gridItemList.add(getMediaGalleryItem(it))
            }
            gridItemAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Sets up both lists, the paging scroll hook and the drag-and-drop target; it must run before
     * any side entry is added, since those read the grid's GridLayoutManager.
     */
    private fun populateUi() {
        sideSelectorRecyclerView.layoutManager = LinearLayoutManager(this)
        sideSelectorRecyclerView.adapter = sideSelectorAdapter
        gridRecyclerView.layoutManager = GridLayoutManager(this, 3)
        gridRecyclerView.addItemDecoration(GridSpacingItemDecoration(3, 0, false))
        gridRecyclerView.adapter = gridItemAdapter
        // Every scroll callback reports the last visible grid position to the view model.
        gridRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                galleryViewModel.updateLastVisiblePosition(
                    this@GalleryActivity,
                    layoutManager.findLastVisibleItemPosition()
                )
            }
        })

        // Scales the hint from 1 to 1.5 and back. With REVERSE, each pass takes the set's 400 ms
        // duration, and it repeats until end() is called.
        val scaleX: ObjectAnimator =
            ObjectAnimator.ofFloat(dropDirection, View.SCALE_X, 1f, 1.5f)
        scaleX.repeatCount = ValueAnimator.INFINITE
        scaleX.repeatMode = ValueAnimator.REVERSE

        val scaleY: ObjectAnimator =
            ObjectAnimator.ofFloat(dropDirection, View.SCALE_Y, 1f, 1.5f)
        scaleY.repeatCount = ValueAnimator.INFINITE
        scaleY.repeatMode = ValueAnimator.REVERSE

        val pulse = AnimatorSet()
        pulse.playTogether(scaleX, scaleY)
        pulse.interpolator = AccelerateDecelerateInterpolator()
        pulse.duration = 400

        // The bottom bar is the drop target: pulse the hint while dragging, send on drop
        bottombar.setOnDragListener(object : View.OnDragListener {
            // Returning true for every event, including ACTION_DRAG_STARTED, keeps the bar
            // receiving the rest of the drag, which is needed to get ACTION_DROP.
            override fun onDrag(v: View?, event: DragEvent?): Boolean {
                event?.let {
                    if (event.action == DragEvent.ACTION_DRAG_STARTED) {
                        dropDirection.text = resources.getText(R.string.long_click_direction2)
                        dropDirection.setTypeface(null, Typeface.BOLD)
                        dropDirection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)

                        pulse.start()
                    } else if (event.action == DragEvent.ACTION_DRAG_ENDED) {
                        // After end(), the scale is set back to 1 explicitly, so the hint returns
                        // to normal size whatever value the infinite animation stopped at.
                        pulse.end()
                        dropDirection.text = resources.getText(R.string.long_click_direction1)
                        dropDirection.setTypeface(null, Typeface.NORMAL)
                        dropDirection.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                        dropDirection.scaleX = 1f
                        dropDirection.scaleY = 1f
                    } else if (event.action == DragEvent.ACTION_DROP) {
                        // The drop sends the current selectedFileList; the ClipData payload of the
                        // event is not read.
                        sendFiles()
                    }
                }
                return true
            }
        })
    }

    /**
     * Puts each selected file that still exists on disk into the result and finishes. Example: 3
     * selected, 1 since deleted, gives 2 Sendables and a file count of 2. With nothing selected
     * the result is still RESULT_OK with an empty list.
     */
    private fun sendFiles() {
        val list = ArrayList<Sendable>()
        selectedFileList.forEach {
            val file = File(it.address)
            if (file.exists()) {
                list.add(Sendable(file.name, it.address))
            }
        }

        val intent = Intent()
        // These extra keys and the "filepath" type value are what the caller reads from the
        // result.
        intent.putParcelableArrayListExtra("key.selected.list", list)
            .putExtra("key.selected.list.type", "key.selected.list.type.filepath")
        setResult(RESULT_OK, intent)

        Analytics.trackEvent(
            EventNames.EVENT_FILE_BROWSER_ITEMS_DROPPED_FOR_SENDING,
            HashMap<String, Any>().apply {
                put(EventNames.PARAMETER_SOURCE_NAME, sourceScreen)
                put(EventNames.PARAMETER_FILE_COUNT, list.size)
            })
        finish()
    }

    /**
     * Wraps a FileItem in the wrapper class for its MediaStore media type and attaches tap,
     * long-press and drag handlers that close over both objects. It also links the file back to
     * the wrapper and restores the Selected state.
     */
    private fun getMediaGalleryItem(fileItem: FileItem): MediaGalleryItem {
        // 1 = image, 2 = audio, 3 = video; anything else is shown as a photo
        val mediaGalleryItem = when (fileItem.type) {
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE -> {
                PhotoGalleryItem(fileItem.address)
            }
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO -> {
                AudioGalleryItem(fileItem.address)
            }
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO -> {
                VideoGalleryItem(fileItem.address)
            }
            else -> {
                PhotoGalleryItem(fileItem.address)
            }
        }

        // Back reference overwritten on every rebuild, so clearSelection reaches the wrapper
        // currently in the grid.
        fileItem.mediaGalleryItem = mediaGalleryItem
        // A tap toggles selection; Pressed and Uninitiated count as not selected. Each branch
        // updates the wrapper, its grid row, the list, the counter, the shadow and analytics in
        // that order.
        mediaGalleryItem.onClickAction = {
            when (mediaGalleryItem.state) {
                SelectableItem.State.Uninitiated, SelectableItem.State.UnSelected, SelectableItem.State.Pressed -> {
                    mediaGalleryItem.state = SelectableItem.State.Selected
                    // indexOf is -1 when this wrapper is no longer in the grid, and the row update
                    // is skipped.
                    val indexOf = gridItemList.indexOf(mediaGalleryItem)
                    if (indexOf != -1) {
                        gridItemAdapter.notifyItemChanged(
                            indexOf, SelectableItem.DirtyBit.State
                        )
                    }
                    selectedFileList.add(fileItem)
                    selectedFileCountChanged()
                    shadowView.addFile(fileItem.address)
                    sendFileSelectionUnselectionEvent(fileItem.address)
                }
                SelectableItem.State.Selected -> {
                    mediaGalleryItem.state = SelectableItem.State.UnSelected
                    val indexOf = gridItemList.indexOf(mediaGalleryItem)
                    if (indexOf != -1) {
                        gridItemAdapter.notifyItemChanged(
                            indexOf, SelectableItem.DirtyBit.State
                        )
                    }
                    // Removed by FileItem equality, since the wrapper may be a newer one than at
                    // selection time.
                    selectedFileList.remove(fileItem)
                    selectedFileCountChanged()
                    shadowView.removeFile(fileItem.address)
                    sendFileSelectionUnselectionEvent(fileItem.address, false)
                }
            }
        }

        // A long press selects the item if needed, then runs the callback it is given. Unlike a
        // tap, it sends no selection event. For an already selected file it calls
        // shadowView.addFile again.
        mediaGalleryItem.onLongClickAction = {
            when (mediaGalleryItem.state) {
                SelectableItem.State.Uninitiated, SelectableItem.State.UnSelected, SelectableItem.State.Pressed -> {
                    mediaGalleryItem.state = SelectableItem.State.Selected
                    val indexOf = gridItemList.indexOf(mediaGalleryItem)
                    if (indexOf != -1) {
                        gridItemAdapter.notifyItemChanged(
                            indexOf, SelectableItem.DirtyBit.State
                        )
                    }
                    selectedFileList.add(fileItem)
                    selectedFileCountChanged()
                    shadowView.addFile(fileItem.address)
                    it.invoke()
                }
                SelectableItem.State.Selected -> {
                    shadowView.addFile(fileItem.address)
                    it.invoke()
                }
            }
        }

        // Drag payload carries the paths of all selected files
        mediaGalleryItem.startDrag = { _, _ ->
            val listOfSelectedItems = ArrayList<String>(selectedFileList.size)
            selectedFileList.forEach { listOfSelectedItems.add(it.address) }
            val pathArray = listOfSelectedItems.toTypedArray()
            val intent = Intent()
            intent.putExtra(Draggable.CONTENT_FILES_PATH_ARRAY, pathArray)
            val data =
                ClipData.newIntent(Draggable.CONTENT_LABEL, intent)
            Pair(data, DragShadowBuilder(shadowView))
        }

        // The grid rebuild in displayCollection creates a new wrapper for every file, so a file's Selected
        // state is restored here from selectedFileList. This is what keeps selections across
        // collection switches.
        if (selectedFileList.contains(fileItem)) {
            // Set directly with no notify call, since the item is created before the adapter is
            // told about it.
            mediaGalleryItem.state = SelectableItem.State.Selected
        }
        // Registered only after all handlers and the state are set.
        fileItemToGalleryItem[fileItem] = mediaGalleryItem
        return mediaGalleryItem
    }

    /**
     * Sends a select or unselect event with the source screen. Mime type and size are added only
     * if the file exists. The extension is the text after the last dot, so a name with no dot
     * passes the whole path. An unknown type is sent as "-".
     */
    private fun sendFileSelectionUnselectionEvent(address: String, isSelection: Boolean = true) {
        HashMap<String, Any>()
            .apply {
                put(
                    EventNames.PARAMETER_SOURCE_NAME,
                    sourceScreen
                )
                val file = File(address)
                if (file.exists()) {
                    val mimeTypeFromExtension = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                            address.substringAfterLast(".")
                        )
                    put(
                        EventNames.PARAMETER_FILE_MIME_TYPE,
                        mimeTypeFromExtension ?: "-"
                    )
                    put(EventNames.PARAMETER_FILE_SIZE, file.length())
                }
            }.apply {
                // Both events carry the same map built above; only the event name depends on
                // isSelection.
                if (isSelection) {
                    Analytics.trackEvent(
                        EventNames.EVENT_FILE_BROWSER_FILE_SELECTED,
                        this
                    )
                } else {
                    Analytics.trackEvent(
                        EventNames.EVENT_FILE_BROWSER_FILE_UNSELECTED,
                        this
                    )
                }
            }
    }

    /**
     * Refreshes the counter bar and rebinds listeners on every change. Example: 1 gives "1" and
     * "File Selected", 2 gives "Files Selected". At zero the bar is hidden and the bottom bar gets
     * an empty listener, so a tap does nothing.
     */
    private fun selectedFileCountChanged() {
        if (selectedFileList.size > 0) {
            selectedCounterContainer.visibility = View.VISIBLE
            selectedFileCount.text = selectedFileList.size.toString()
            selectedFileCountDescription.text =
                if (selectedFileList.size > 1) "Files Selected" else "File Selected"

            clearSelectionButton.setOnClickListener {
                clearSelection()
            }
            bottombar.setOnClickListener {
                sendFiles()
            }
        } else {
            selectedCounterContainer.visibility = View.GONE
            bottombar.setOnClickListener {

            }
        }
    }

    /**
     * Unselects the wrapper reachable from each selected file's back reference and updates its row
     * if it is in the grid. The list is cleared only after the loop, since changing it inside
     * forEach would throw ConcurrentModificationException. The counter and shadow are then reset.
     */
    private fun clearSelection() {
        selectedFileList.forEach {
            val mediaGalleryItem = it.mediaGalleryItem
            mediaGalleryItem?.let {
                mediaGalleryItem.state = SelectableItem.State.UnSelected
                val indexOf = gridItemList.indexOf(mediaGalleryItem)

                if (indexOf != -1) {
                    gridItemAdapter.notifyItemChanged(
                        indexOf,
                        SelectableItem.DirtyBit.State
                    )
                }
            }
        }
        selectedFileList.clear();
        selectedFileCountChanged()
        shadowView.clearAllFiles()
    }

    /**
     * Stops the screen-time event started in onResume, so each visible period is timed separately.
     */
    override fun onPause() {
        super.onPause()
        Analytics.stopTimeEvent(EventNames.TIME_EVENT_FILE_BROWSER_SCREEN_TIME)
    }

    override fun onResume() {
        super.onResume()
        Analytics.startTimeEvent(EventNames.TIME_EVENT_FILE_BROWSER_SCREEN_TIME)
    }
}

/*
 * Hosts the file browser's tabbed pager and keeps one selection shared by all tabs, which report
 * taps and long presses through ContainerInterface. A tap toggles an item into or out of
 * selectedList, and a long press starts a platform drag carrying that selection. The share area
 * reacts to the drag through DragEventListener, and a tap on it or a drop onto it sends. Sending
 * turns the selection into Sendable objects and returns them as the activity result, marked as
 * file paths. It then logs an analytics event with the source screen and file count, and finishes.
 */
package com.ralnotor.filebrowser2

import android.content.ClipData
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ralnotor.R
import com.ralnotor.analytics.Analytics
import com.ralnotor.analytics.EventNames
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.filebrowser2.ui.main.FileType
import com.ralnotor.filebrowser2.ui.main.SectionsPagerAdapter
import com.ralnotor.filebrowser2.ui.main.TAB_TITLES
import com.ralnotor.filebrowser2.ui.main.TAB_TYPES
import com.ralnotor.filebrowser2.ui.main.model.AdItem
import com.ralnotor.filebrowser2.ui.main.model.Displayable

/**
 * The file browser: a tab per file type; tap selects, a long press drags the selection; the
 * share area (tap or drop) returns the selected files.
 */
class ListActivity : AppCompatActivity(), ContainerInterface,
    DragEventListener.DragDropListener, DragEventListener.ShareDragDropListener {

    /**
     * Assigned in onCreate; the drag callbacks and updateShareArea assume onCreate ran first.
     */
    lateinit var shareArea: View
    lateinit var shareAreaText: TextView

    /**
     * Keeps insertion order, so files are sent in the order they were picked; remove drops the
     * first element equal to the item.
     */
    val selectedList = ArrayList<Displayable>()
    /**
     * Reported with each send event; stays "Not_Set" when the caller passes no key.source.screen
     * extra.
     */
    var sourceScreen: String = "Not_Set"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        sourceScreen = intent.getStringExtra("key.source.screen") ?: sourceScreen
        // A caller may pass its own tab types and titles; either list, if missing or not an
        // ArrayList, falls back on its own to the defaults, so the two arrays must line up index
        // by index.
        @Suppress("UNCHECKED_CAST")
        val tabTypes = intent.getSerializableExtra("key.tab.type.list") as? ArrayList<FileType>
        @Suppress("UNCHECKED_CAST")
        val tabTitles = intent.getSerializableExtra("key.tab.title.list") as? ArrayList<Int>

        val sectionsPagerAdapter = SectionsPagerAdapter(
            this,
            supportFragmentManager,
            tabTypes?.toTypedArray() ?: TAB_TYPES,
            tabTitles?.toTypedArray() ?: TAB_TITLES
        )
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.setupWithViewPager(viewPager)
        // Icons are set after setupWithViewPager, which creates the tabs from the adapter.
        for (position in 0 until sectionsPagerAdapter.count) {
            tabs.getTabAt(position)?.setIcon(sectionsPagerAdapter.getIcon(position))
        }

        shareArea = findViewById(R.id.share_area)
        shareAreaText = findViewById(R.id.share_area_text)
        shareArea.setOnDragListener(DragEventListener(DragEventListener.SHAREDRAGLISTENER, this))
        shareArea.setOnClickListener {
            // A tap with nothing selected does nothing, so no empty result is ever returned.
            if (selectedList.isNotEmpty()) {
                sendFiles(EventNames.EVENT_FILE_BROWSER_SEND_BUTTON_CLICKED)
            }
        }
        updateShareArea()
    }

    override fun onDisplayableClicked(displayable: Displayable) {
        // The item's flag and its membership in selectedList change together and stay in step.
        displayable.selected = !displayable.selected
        if (displayable.selected) {
            selectedList.add(displayable)
        } else {
            selectedList.remove(displayable)
        }
        updateShareArea()
    }

    /**
     * A long press selects the item if it was not selected, then drags the whole selection.
     */
    override fun onDisplayableLongClicked(displayable: Displayable, wasSelected: Boolean, view: View?) {
        // An unselected item is added first so the dragged selection always includes the pressed
        // item; one already selected stays selected.
        if (!wasSelected) {
            onDisplayableClicked(displayable)
        }
        // Without a view there is nothing to drag, but the selection change above still stands.
        view ?: return
        val intent = Intent().putParcelableArrayListExtra("key.selected.list", getSendables())
        // The selection travels as an Intent inside the drag's ClipData, under the same key
        // sendFiles uses.
        val data = ClipData.newIntent("clipcontent", intent)
        val shadowBuilder = View.DragShadowBuilder(view)
        // startDragAndDrop exists from API 24; older devices use the deprecated startDrag with the
        // same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.startDragAndDrop(data, shadowBuilder, null, 0)
        } else {
            @Suppress("DEPRECATION")
            view.startDrag(data, shadowBuilder, null, 0)
        }
    }

    override fun onAdClicked(adItem: AdItem) {
    }

    override fun onAdImpression(adItem: AdItem) {
    }

    override fun onAdContainerImpression(adItem: AdItem) {
    }

    override fun onDragStarted(view: View?, type: Int) {
        // During a drag the label invites a drop; onDragEnded restores the count or hint.
        shareAreaText.setText(R.string.file_browser_share_area_drop)
    }

    override fun onDragEnded() {
        // Clears the highlight whether or not the drop landed on the share area.
        shareArea.isActivated = false
        updateShareArea()
    }

    override fun onDroppedShareLayout(view: View?) {
        // A drop with an empty selection is ignored.
        if (selectedList.isNotEmpty()) {
            sendFiles(EventNames.EVENT_FILE_BROWSER_ITEMS_DROPPED_FOR_SENDING)
        }
    }

    override fun onEnteredShareLayout(view: View?) {
        shareArea.isActivated = true
    }

    override fun onExitedShareLayout(view: View?) {
        shareArea.isActivated = false
    }

    private fun updateShareArea() {
        // With three items selected the count string is formatted with 3; with none the hint
        // shows.
        shareAreaText.text = if (selectedList.isEmpty()) {
            getString(R.string.file_browser_share_area_hint)
        } else {
            getString(R.string.file_browser_share_area_count, selectedList.size)
        }
    }

    private fun getSendables(): ArrayList<Sendable> {
        val list = ArrayList<Sendable>()
        // Builds a fresh list on each call, copying the name and path of each selected item in
        // selection order.
        selectedList.forEach { list.add(Sendable(it.name, it.path)) }
        return list
    }

    private fun sendFiles(eventName: String) {
        val list = getSendables()
        val intent = Intent()
        // The type extra tells the caller the paths are file paths rather than content Uris.
        intent.putParcelableArrayListExtra("key.selected.list", list)
            .putExtra("key.selected.list.type", "key.selected.list.type.filepath")
        // The result is set before finish so the caller receives it.
        setResult(RESULT_OK, intent)
        Analytics.trackEvent(
            eventName,
            HashMap<String, Any>().apply {
                put(EventNames.PARAMETER_SOURCE_NAME, sourceScreen)
                put(EventNames.PARAMETER_FILE_COUNT, list.size)
            })
        finish()
    }
}

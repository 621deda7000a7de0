/*
 * Tests FilesAdapter directly in a horizontal RecyclerView inside a blank Activity. Position 0 is
 * the add-more row, and data item i sits at position i+1. updateProgress, showSuccess, showError
 * and showCanceled each change both the row's progress bar and status icon and the state stored in
 * the Uploadable itself. A full rebind therefore redraws the same states from the model. When the
 * list's items are replaced, recycled rows must lose the icon, tint and click listener left by the
 * earlier item.
 */
package com.ralnotor.internet_send

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralnotor.R
import com.ralnotor.internet_send.adapter.FilesAdapter
import com.ralnotor.internet_send.listener.Listener
import com.ralnotor.internet_send.model.Uploadable
import com.ralnotor.internet_send.model.Uploadable.State
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The files adapter: row kinds, and each state kept in the model and shown by its row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h800dp")
class FilesAdapterTest {

    @Test
    fun rowsShowEachStateAndKeepItOnRebind() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Three text files and one jpg give three file rows and one image row after the add-more
        // row.
        val files = arrayListOf("a.txt", "b.txt", "c.txt", "d.jpg").map { Uploadable(path = "/x/$it", displayableName = it) }
        var addClicks = 0
        val adapter = FilesAdapter(activity, object : Listener { override fun onAddFileClicked() { addClicks++ } },
            ArrayList(files), Glide.with(activity))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false); this.adapter = adapter }
        activity.setContentView(list)
        // Idling the main looper lets layout and posted rebinds run before rows are read.
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        idle()
        assertEquals(listOf(FilesAdapter.TYPE_ADD_MORE, FilesAdapter.TYPE_FILE, FilesAdapter.TYPE_FILE, FilesAdapter.TYPE_FILE, FilesAdapter.TYPE_IMAGE),
            (0..4).map { adapter.getItemViewType(it) })
        // The add-more row reports its clicks to the listener's onAddFileClicked.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(1, addClicks)

        // (progress shown, status icon or null) for data index i
        fun row(i: Int): Pair<Int, Int?> {
            // The +1 skips the add-more row at position 0.
            val view = list.findViewHolderForAdapterPosition(i + 1)!!.itemView
            val bar = view.findViewById<ProgressBar>(R.id.fileProgress_wide)
            val status = view.findViewById<ImageView>(R.id.internet_send_status_text_view)
            // An indeterminate bar reads as 0, and the icon is identified by the drawable resource
            // it was created from, or null when hidden.
            return (if (bar.isIndeterminate) 0 else bar.progress) to
                status.takeIf { it.visibility == View.VISIBLE }?.let { shadowOf(it.drawable).createdFromResId }
        }
        // A fresh item shows no progress and no icon.
        assertEquals(0 to null, row(0))
        adapter.updateProgress(0, 40)
        adapter.showSuccess(1)
        adapter.showError(2, "no such file")
        idle()
        // Success and error both fill the bar to 100. For example, item 1 shows 100 with
        // ic_success.
        val shown = listOf(40 to null, 100 to R.drawable.ic_success, 100 to R.drawable.ic_error)
        assertEquals(shown, (0..2).map { row(it) })
        // ArrayList(files) copies only the list, so the adapter changes the same Uploadable
        // objects the test still holds.
        assertEquals(listOf(State.Ongoing, State.Success, State.Failed), files.take(3).map { it.state })
        // An error stores "fail" as the item's url.
        assertEquals("fail", files[2].url)
        adapter.showCanceled(0)
        idle()
        // Cancelling item 0 partway through, at 40, turns its row into 100 with ic_fail.
        assertEquals(100 to R.drawable.ic_fail, row(0))

        // A full bind (as after recycling) draws the same states from the model.
        adapter.notifyDataSetChanged()
        idle()
        // After the rebind, item 0 stays cancelled and items 1 and 2 keep their success and error.
        assertEquals(listOf(100 to R.drawable.ic_fail) + shown.drop(1), (0..2).map { row(it) })
    }

    @Test
    fun recycledRowsDropTheEndStateOfTheirLastItem() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val files = arrayListOf(Uploadable(path = "/x/a.txt", displayableName = "a.txt"), Uploadable(path = "/x/p.jpg", displayableName = "p.jpg"))
        val adapter = FilesAdapter(activity, object : Listener { override fun onAddFileClicked() {} }, files, Glide.with(activity))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false); this.adapter = adapter }
        activity.setContentView(list)
        // End states are set on the first items before they are replaced.
        adapter.showError(0, "no such file")
        adapter.showCanceled(1)
        shadowOf(Looper.getMainLooper()).idle()
        // The rows' views now show pending items.
        files[0] = Uploadable(path = "/x/b.txt", displayableName = "b.txt")
        files[1] = Uploadable(path = "/x/q.jpg", displayableName = "q.jpg")
        adapter.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idle()
        for ((i, status) in listOf(R.id.internet_send_status_text_view, R.id.internet_send_status_text_view_photo).withIndex()) {
            val view = list.findViewHolderForAdapterPosition(i + 1)!!.itemView
            // No status icon, no progress tint and no click listener may carry over from the
            // replaced item.
            assertEquals(View.GONE, view.findViewById<View>(status).visibility)
            assertEquals(null, view.findViewById<ProgressBar>(R.id.fileProgress_wide).progressTintList)
            assertEquals(false, view.hasOnClickListeners())
        }
    }
}

/*
 * Feeds a RecyclerView with a fixed add-more cell at position 0 followed by one row per
 * Uploadable, so adapter position p maps to data[p - 1]. Each row gets an image or a file holder,
 * chosen from the MIME type of its name's extension. Callers report upload events through the
 * update and show methods using data indices. Each of those methods writes the new state into the
 * Uploadable and then requests a partial rebind with a Payload, which the bind helpers turn into
 * holder calls.
 */
package com.ralnotor.internet_send.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.ralnotor.R
import com.ralnotor.internet_send.listener.Listener
import com.ralnotor.internet_send.model.Uploadable
import com.ralnotor.internet_send.model.Uploadable.State
import com.ralnotor.internet_send.viewholder.AddMoreViewHolder
import com.ralnotor.internet_send.viewholder.FileViewHolder
import com.ralnotor.internet_send.viewholder.PhotoViewHolder
import java.util.concurrent.ConcurrentHashMap

class FilesAdapter(private val context: Context,
                   private val listener: Listener,
                   private val data: ArrayList<Uploadable>,
                   private val glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val urlProgressMap = ConcurrentHashMap<String, Int>()
    private val pathUrlMap = ConcurrentHashMap<String, String>()
    /**
     * Marker written into an item's url when its upload fails.
     */
    private val FAIL = "fail"

    companion object {
        const val TYPE_FILE = 1
        const val TYPE_IMAGE = 2
        const val TYPE_ADD_MORE = 3
        /**
         * Passed to notifyItemChanged to ask for a partial rebind instead of a full one;
         * RecyclerView may hand several queued payloads to a single bind call.
         */
        enum class Payload { ProgressChangeValue, StatusChangeSuccess, StatusChangeFailure, StatusChangeCanceled, SHOW_URL }
    }

    override fun getItemViewType(i: Int): Int {
        // Position 0 is always the add-more cell; every other position is shifted by one into
        // data.
        if (i == 0) return TYPE_ADD_MORE
        // substringAfterLast returns the whole name when there is no dot. For example, "beach.jpg"
        // gives "jpg", which maps to image/jpeg, so the row is TYPE_IMAGE. "notes.txt" maps to
        // text/plain, and an unknown extension gives null; both become TYPE_FILE.
        val extension = data[i - 1].displayableName.substringAfterLast(".")
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        return if (mimeType != null && mimeType.contains("image")) TYPE_IMAGE else TYPE_FILE
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_IMAGE -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_item_file_image_wide, viewGroup, false)
                PhotoViewHolder(view)
            }
            TYPE_ADD_MORE -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_item_add_more_files, viewGroup, false)
                AddMoreViewHolder(view, object : AddMoreViewHolder.Event {
                    override fun onClicked() {
                        listener.onAddFileClicked()
                    }
                })
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_item_file_wide, viewGroup, false)
                FileViewHolder(view)
            }
        }
    }

    /**
     * Left empty because binding goes through the payload overload below, which RecyclerView calls
     * with an empty list for a full bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int, payloads: MutableList<Any>) {
        if (holder is PhotoViewHolder) {
            // i - 1 turns the adapter position into the data index.
            bindPhotoType(holder, i - 1, payloads)
        } else if (holder is FileViewHolder) {
            bindFileType(holder, i - 1, payloads)
        } else if (holder is AddMoreViewHolder) {
            bindAddMoreType(holder)
        }
    }

    override fun getItemCount(): Int {
        // One extra slot for the add-more cell.
        return data.size + 1
    }

    /**
     * position is a data index; notify adds one to reach the adapter position. Data is written
     * before notifying because the partial bind reads progress back from data.
     */
    fun updateProgress(position: Int, percentage: Int) {
        data[position].progress = percentage
        data[position].state = State.Ongoing
        notifyItemChanged(position + 1, Payload.ProgressChangeValue)
    }

    fun showSuccess(position: Int) {
        data[position].progress = 100
        data[position].state = State.Success
        notifyItemChanged(position + 1, Payload.StatusChangeSuccess)
    }

    fun showError(position: Int, message: String) {
        // The failure is recorded by overwriting the url with FAIL.
        data[position].url = FAIL
        data[position].state = State.Failed
        notifyItemChanged(position + 1, Payload.StatusChangeFailure)
    }

    fun showCanceled(position: Int) {
        data[position].state = State.Canceled
        notifyItemChanged(position + 1, Payload.StatusChangeCanceled)
    }

    fun showUrl(position: Int, url: String) {
        data[position].url = url
        notifyItemChanged(position + 1, Payload.SHOW_URL)
    }

    private fun bindPhotoType(holder: PhotoViewHolder, i: Int, payloads: List<Any>) {
        // No payload means a full bind. Otherwise each queued payload is applied in order, so a
        // progress change followed by success ends showing success.
        if (payloads.isEmpty()) {
            holder.bind(data[i], glide)
        } else {
            for (payload in payloads) {
                when (payload) {
                    Payload.ProgressChangeValue ->
                        holder.setProgress(data[i].progress)
                    Payload.StatusChangeSuccess ->
                        holder.showSuccess()
                    Payload.StatusChangeFailure ->
                        holder.showFailure()
                    Payload.StatusChangeCanceled ->
                        holder.showCanceled()
                }
            }
        }
    }

    private fun bindAddMoreType(holder: AddMoreViewHolder) {
        holder.bind()
    }

    private fun bindFileType(holder: FileViewHolder, i: Int, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            holder.bind(data[i], glide)
        } else {
            for (payload in payloads) {
                when (payload) {
                    Payload.ProgressChangeValue ->
                        holder.setProgress(data[i].progress)
                    Payload.StatusChangeSuccess ->
                        holder.showSuccess()
                    Payload.StatusChangeFailure ->
                        holder.showFailure()
                    Payload.StatusChangeCanceled ->
                        holder.showCanceled()
                }
            }
        }
    }

    // define extension for file
    private fun getExtension(path: String): String {
        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole path
        // is returned.
        return path.substring(path.lastIndexOf('.') + 1, path.length)
    }

}

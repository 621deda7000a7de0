/*
 * Renders one upload row in a RecyclerView. bind first cancels the previous image load, then loads
 * the item's image through Glide and resets what an earlier item may have left on the row. It then
 * dispatches on the upload state to one of the display methods. setProgress is public, so a bound
 * row can also be updated as the percentage changes. The three result methods share a pattern: a
 * full bar tinted by outcome and a visible status icon, and the cancel and failure states also add
 * a click listener that shows a short toast.
 */
package com.ralnotor.internet_send.viewholder

import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.RequestManager
import com.ralnotor.R
import com.ralnotor.internet_send.model.Uploadable
import com.ralnotor.internet_send.model.Uploadable.State
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar

class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val imageView: ImageView = itemView.findViewById(R.id.imageView_wide)
    private val progressBar: RoundedHorizontalProgressBar = itemView.findViewById(R.id.fileProgress_wide)
    private val fileName: TextView = itemView.findViewById(R.id.fileNameTextView_wide)
    private val status: ImageView = itemView.findViewById(R.id.internet_send_status_text_view_photo)
    var path: String = "no path"


    /**
     * Bind image and state UI.
     */
    fun bind(uploadable: Uploadable, glide: RequestManager) {
        // Cancels any pending Glide request into this reused ImageView first, so the previous
        // item's image cannot arrive after the new load starts.
        clear(glide)
        glide
            .load(uploadable.path)
            .into(imageView)

        fileName.text = uploadable.displayableName
        // A recycled row may still show an earlier item's end state.
        progressBar.progressTintList = null
        status.visibility = View.GONE
        // Only the canceled and failed states set a click toast, so the listener is removed here
        // to keep other states from inheriting one.
        itemView.setOnClickListener(null)

        when (uploadable.state) {

            // Pending sets no progress value; the bar just spins.
            State.Pending -> progressBar.isIndeterminate = true
            State.Ongoing -> setProgress(uploadable.progress)
            State.Success -> showSuccess()
            State.Failed -> showFailure()
            State.Canceled -> showCanceled()
        }
    }


    fun setProgress(percentage: Int) {
        // Hides the result icon because this public method may run on a row that showed a result
        // before.
        status.visibility = View.GONE
        // Zero is shown like pending, as a spinning bar rather than an empty one; for example 0
        // spins while 35 shows a 35% bar.
        if (percentage == 0) {
            progressBar.isIndeterminate = true
        } else {
            progressBar.isIndeterminate = false
            progressBar.progress = percentage
        }
    }


    /**
     * Show canceled status for upload.
     */
    fun showCanceled() {
        // The bar is forced to a full 100 and tinted red, so a canceled row looks like a failed
        // row except for its icon and toast.
        progressBar.isIndeterminate = false
        progressBar.progress = 100
        progressBar.progressTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(itemView.context, R.color.red))

        status.visibility = View.VISIBLE
        status.setImageResource(R.drawable.ic_fail)

        fileName.text = fileName.text.toString()
        itemView.setOnClickListener {
            Toast.makeText(itemView.context, "Upload canceled", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Show success status for upload.
     */
    fun showSuccess() {
        // Cyan full bar with no click listener; bind has already removed any earlier one.
        progressBar.isIndeterminate = false
        progressBar.progress = 100
        progressBar.progressTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(itemView.context, R.color.cyan_dark))

        status.visibility = View.VISIBLE
        status.setImageResource(R.drawable.ic_success)

        fileName.text = fileName.text.toString()
    }

    /**
     * Show failed status for upload.
     */
    fun showFailure() {
        progressBar.isIndeterminate = false
        progressBar.progress = 100
        progressBar.progressTintList =
            ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.red))

        status.visibility = View.VISIBLE
        status.setImageResource(R.drawable.ic_error)

        fileName.text = fileName.text.toString()

        itemView.setOnClickListener {
            Toast.makeText(itemView.context, "Failed to upload the file. Please try again", Toast.LENGTH_SHORT).show()
        }
    }

    private fun clear(glide: RequestManager) {
        glide.clear(imageView)
    }
}

/*
 * Shows one non-image upload row with an extension label, the name, a progress bar and a status
 * icon. bind does a full refresh from an Uploadable: it first clears the tint, icon and click
 * listener left by whatever item this recycled holder showed before, then applies the item's
 * state. The adapter's partial updates call setProgress and the show methods directly. Success,
 * failure and cancel all fill the bar to 100 and differ only in tint, icon and tap message.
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
import java.io.File

class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    // file extension text view
    private val extensionTextView: TextView = itemView.findViewById(R.id.extenstionTextView_wide)

    // horizontal progress
    private val progressBar: RoundedHorizontalProgressBar = itemView.findViewById(R.id.fileProgress_wide)

    // file name
    private val fileName: TextView = itemView.findViewById(R.id.fileNameTextView_wide)

    private val messageTextView: TextView = itemView.findViewById(R.id.internet_send_message_text_view)

    /**
     * Hidden while pending or in progress, and made visible with a result icon once the upload
     * ends.
     */
    private val status: ImageView = itemView.findViewById(R.id.internet_send_status_text_view)

    var path: String = "no path"

    fun bind(uploadable: Uploadable, glide: RequestManager) {
        // File.extension is the part of the file name after its last dot, or empty when there is
        // none, so /sdcard/report.pdf shows pdf.
        val uploadedFile = File(uploadable.path)
        extensionTextView.text = uploadedFile.extension
        fileName.text = uploadable.displayableName
        // These resets are needed because a recycled holder keeps the tint, visible icon and click
        // listener of its previous item.
        progressBar.progressTintList = null
        status.visibility = View.GONE
        itemView.setOnClickListener(null)

        when (uploadable.state) {
            // Pending has no progress yet, so the bar only animates.
            State.Pending -> progressBar.isIndeterminate = true
            State.Failed -> showFailure()
            State.Canceled -> showCanceled()
            State.Ongoing -> setProgress(uploadable.progress)
            State.Success -> showSuccess()
            else -> {}
        }
    }

    fun setProgress(percentage: Int) {
        status.visibility = View.GONE
        // Zero is shown as an indeterminate bar rather than an empty one: 0 animates, while 45
        // shows a bar filled to 45.
        if (percentage == 0) {
            progressBar.isIndeterminate = true
        } else {
            progressBar.isIndeterminate = false
            progressBar.progress = percentage
        }
    }

    fun showCanceled() {
        // Canceled shows a full red bar with the ic_fail icon, and a tap shows a toast.
        progressBar.isIndeterminate = false
        progressBar.progress = 100
        progressBar.progressTintList =
                ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.red))

        status.visibility = View.VISIBLE
        status.setImageResource(R.drawable.ic_fail)
        fileName.text = fileName.text.toString()
        itemView.setOnClickListener {
            Toast.makeText(itemView.context, "Upload canceled", Toast.LENGTH_SHORT).show()
        }
    }

    fun showSuccess() {
        progressBar.isIndeterminate = false
        progressBar.progress = 100
        progressBar.progressTintList =
                ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.cyan_dark))

        fileName.text = fileName.text.toString()

        status.visibility = View.VISIBLE
        status.setImageResource(R.drawable.ic_success)
    }

    fun showFailure() {
        progressBar.isIndeterminate = false
        progressBar.progress = 100
        progressBar.progressTintList =
                ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.red))

        status.visibility = View.VISIBLE
        status.setImageResource(R.drawable.ic_error)
        fileName.text = fileName.text.toString()
        itemView.setOnClickListener {
            Toast.makeText(itemView.context, "Failed to upload the file. Please try again", Toast.LENGTH_SHORT)
                    .show()
        }
    }
}

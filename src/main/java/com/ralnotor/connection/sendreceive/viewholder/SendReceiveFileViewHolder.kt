/*
 * Binds a generic file row, showing the name, the extension, a progress fill tinted by flow
 * direction and a success or failure icon. setViewData does the full bind, and updateProgress
 * later moves only the fill.
 */
package com.ralnotor.connection.sendreceive.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ralnotor.R
import com.ralnotor.connection.sendreceive.data.FileData
import com.devzone.fillprogresslayout.FillProgressLayout

class SendReceiveFileViewHolder(itemView: View) : SendReceiveBaseViewHolder(itemView){


    val fileProgress: FillProgressLayout = itemView.findViewById(R.id.fileProgress)
    val fileNameTextView: TextView = itemView.findViewById(R.id.fileNameTextView)
    val extensionTextView: TextView = itemView.findViewById(R.id.extenstionTextView)
    val status: ImageView = itemView.findViewById(R.id.state_icon)



    override fun setViewData(data: FileData) {
        fileNameTextView.text = data.fileName
        // Takes the text after the last dot, so "a.tar.gz" shows "gz"; a name with no dot is shown
        // in full.
        extensionTextView.text = data.fileName.substringAfterLast(".")

        // Set again on every bind so a recycled holder fires for its current row; while fileUri is
        // null, a click does nothing.
        itemView.setOnClickListener {
            data.fileUri?.let { uri -> data.fileClickAction.invoke(uri , data.fileName) }
        }

        fileProgress.setProgress(data.progress)
        if(data.success == null){
            status.visibility = View.GONE
        }else{
            status.visibility = View.VISIBLE
            if (data.success!!){
                status.setImageResource(R.drawable.ic_success)
            }else{
                status.setImageResource(R.drawable.ic_fail)
            }
        }
        // Only the exact string "flow.type.send" gets the send color; any other flow type gets the
        // receive color.
        if(data.flowType == "flow.type.send"){
            fileProgress.setProgressBackgroundColor(R.color.gray_dark)
            fileProgress.setProgressColor(R.color.send_progress_color)
        }else{
            fileProgress.setProgressBackgroundColor(R.color.gray_dark)
            fileProgress.setProgressColor(R.color.receive_progress_color)
        }
    }

    override fun updateProgress(progress: Int) {
        fileProgress.setProgress(progress)
    }

}

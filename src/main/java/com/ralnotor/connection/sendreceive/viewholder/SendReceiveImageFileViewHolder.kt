/*
 * Binds an image file row: Glide loads the file URI as a fit-centered thumbnail, shown with the
 * name, a direction-tinted progress fill and a success or failure icon. updateProgress later
 * changes only the fill.
 */
package com.ralnotor.connection.sendreceive.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ralnotor.R
import com.ralnotor.connection.sendreceive.data.FileData
import com.devzone.fillprogresslayout.FillProgressLayout

class SendReceiveImageFileViewHolder(itemView: View) : SendReceiveBaseViewHolder(itemView){

    val imageView: ImageView = itemView.findViewById(R.id.imageView)
    val fileProgress: FillProgressLayout = itemView.findViewById(R.id.fileProgress)
    val fileNameTextView: TextView = itemView.findViewById(R.id.fileNameTextView)
    val status: ImageView = itemView.findViewById(R.id.state_icon)

    override fun setViewData(data: FileData) {
        Glide.with(itemView.context)
            .load(data.fileUri)
            .fitCenter()
            .into(imageView)

        // A null success hides the icon; true shows the success drawable and false shows the fail
        // drawable.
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

        fileNameTextView.text = data.fileName

        // Replaced on each bind so recycled holders act on their current row; nothing happens
        // while fileUri is null.
        itemView.setOnClickListener {
            data.fileUri?.let { uri -> data.fileClickAction.invoke(uri , data.fileName) }
        }
        fileProgress.setProgress(data.progress)
        // Uses the same rule as the plain file row: any flow type except "flow.type.send" is
        // colored as receive.
        if(data.flowType == "flow.type.send"){
            fileProgress.setProgressBackgroundColor(R.color.gray_dark)
            fileProgress.setProgressColor(R.color.send_progress_color)
        }else{
            fileProgress.setProgressBackgroundColor(R.color.gray_dark)
            fileProgress.setProgressColor(R.color.receive_progress_color)
        }
    }

    /**
     * Moves the fill only; the image, the icon and FileData.progress stay as they are.
     */
    override fun updateProgress(progress: Int) {
        fileProgress.setProgress(progress)
    }

}

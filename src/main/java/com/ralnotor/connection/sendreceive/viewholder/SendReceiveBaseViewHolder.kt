/*
 * Base for transfer list holders: setViewData binds a whole FileData row, and updateProgress
 * refreshes only its progress bar.
 */
package com.ralnotor.connection.sendreceive.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.connection.sendreceive.data.FileData

abstract class SendReceiveBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun setViewData(data: FileData)
    abstract fun updateProgress(progress: Int)

}

/*
 * Lists files in a RecyclerView, choosing an image row or a plain file row for each FileData.
 * getItemViewType guesses the MIME type from the file name's extension, onCreateViewHolder
 * inflates the layout for that type, and onBindViewHolder passes the item to the holder's
 * setViewData.
 */
package com.ralnotor.connection.sendreceive

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.R
import com.ralnotor.connection.sendreceive.data.FileData
import com.ralnotor.connection.sendreceive.viewholder.SendReceiveBaseViewHolder
import com.ralnotor.connection.sendreceive.viewholder.SendReceiveFileViewHolder
import com.ralnotor.connection.sendreceive.viewholder.SendReceiveImageFileViewHolder

class SendReceiveAdapter(private val data: ArrayList<FileData>) :
    RecyclerView.Adapter<SendReceiveBaseViewHolder>() {

    companion object {
        const val TYPE_FILE = 1
        const val TYPE_IMAGE = 2
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        val file = data[position]
        // Takes the text after the last dot; a name with no dot is returned whole, so "README" is
        // looked up as an extension.
        val fileExtension = file.fileName.substringAfterLast(".")
        val isImage = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)?.contains("image")
        // For example "cat.png" maps to image/png and gives TYPE_IMAGE, while "notes.txt" or an
        // unknown extension (null MIME type) gives TYPE_FILE.
        return if (isImage == true) TYPE_IMAGE else TYPE_FILE
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SendReceiveBaseViewHolder {
        val view: View
        val holder: SendReceiveBaseViewHolder
        when (viewType) {
            TYPE_IMAGE -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_file_image, parent, false)
                holder = SendReceiveImageFileViewHolder(view)
            }
            else -> {
                view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_file, parent, false)
                holder = SendReceiveFileViewHolder(view)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: SendReceiveBaseViewHolder, position: Int) {
        holder.setViewData(data[position])
    }
}

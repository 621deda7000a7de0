/*
 * Feeds the preview list of selected files, choosing for each item between an image cell and a
 * plain file cell. getItemViewType gets the type from the name's extension through the platform
 * MIME table, and onCreateViewHolder inflates the matching layout. onBindViewHolder then loads
 * images by path with the given Glide RequestManager and gives other files their extension and a
 * shortened name. The adapter reads the caller's list directly and never changes it.
 */
package com.ralnotor.reverse_share

import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.MimeTypeMap

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.RequestManager
import com.ralnotor.R
import com.ralnotor.filebrowser.ui.main.model.Sendable
import com.ralnotor.reverse_share.viewholder.FileViewHolder
import com.ralnotor.reverse_share.viewholder.ImageViewHolder

class SelectedFilesAdapter(private val files: ArrayList<Sendable>,
                           private val glide: RequestManager): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private val TYPE_PHOTO = 1
    private val TYPE_FILE = 2

    /**
     * Example: "photo.jpg" gives "jpg", which maps to "image/jpeg", and so to TYPE_PHOTO.
     */
    override fun getItemViewType(position: Int): Int {
        return getType(getExtension(files[position].name))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PHOTO -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_reverse_share_photo, parent, false)
                ImageViewHolder(view)
            }
            TYPE_FILE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_reverse_share_files, parent, false)
                FileViewHolder(view)
            }
            else ->{
                val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_reverse_share_files, parent, false)
                FileViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder){
            is ImageViewHolder ->{
                glide.load(files[position].path)
                    .into(holder.imageView)
            }
            is FileViewHolder ->{
                // The label is the extension of the name, and the shown name drops only the last
                // extension: "a.tar.gz" shows "a.tar".
                holder.extensionTextView.text = getExtension(files[position].name)
                holder.nameTextView.text = files[position].name.substringBeforeLast(".")
            }
        }
    }

    private fun getType(extension: String): Int {
        return try {
            val mimeType =
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)!!
            // Any MIME type that contains "image" counts as a photo.
            if (mimeType.contains("image")) {
                TYPE_PHOTO
            } else {
                TYPE_FILE
            }
        }catch (e:Exception){
            TYPE_FILE
        }
    }

    private fun getExtension(name: String): String {
        return name.substringAfterLast(".")
    }
}

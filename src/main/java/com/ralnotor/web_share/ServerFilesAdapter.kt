/*
 * Feeds a RecyclerView whose first slot is always an add-more tile, followed by one row per entry
 * in files. Each file row's type comes from the MIME type guessed from its path. Image files get a
 * photo row that Glide fills from the path. All other files get a plain row that shows the MIME
 * type string. The tile's button reports clicks to the Listener and leaves the adding of files to
 * it. Positions are offset by one between the adapter and the list, so every file lookup subtracts
 * one.
 */
package com.ralnotor.web_share

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.RequestManager
import com.ralnotor.R
import com.devzone.fillprogresslayout.FillProgressLayout
import java.io.File

class ServerFilesAdapter(private val listener: Listener,
                         private val files: ArrayList<File>,
                         private val glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    companion object {
        private const val TYPE_FILE = 1
        private const val TYPE_PHOTO = 2
    }

    /**
     * Differs from TYPE_FILE and TYPE_PHOTO, so the tile never shares a recycled view with file
     * rows.
     */
    private val TYPE_ADD_MORE = 345

    interface Listener {
        fun onAddMoreClicked()
    }

    /**
     * One extra slot for the add-more tile, so an empty list still shows one item and three files
     * give four.
     */
    override fun getItemCount() = files.size + 1

    override fun getItemViewType(position: Int): Int {
        // Position 0 is always the tile; every later position maps to files[position - 1].
        if (position == 0) return TYPE_ADD_MORE
        val item = files[position - 1]

        // The extension is whatever follows the last dot anywhere in the path; with no dot the
        // whole path is used, which normally yields no MIME type.
        val extension = item.path.substringAfterLast(".")
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        // A null MIME type counts as a plain file; for example photo.jpg gives image/jpeg and
        // becomes TYPE_PHOTO, while notes.txt gives text/plain and becomes TYPE_FILE.
        return if (mimeType?.contains("image") == true) TYPE_PHOTO else TYPE_FILE
    }

    /**
     * Any type other than photo or add-more, including TYPE_FILE, gets the plain file layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType)
    {
        TYPE_PHOTO ->
        {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_file_image, parent, false)
            PhotoViewHolder(view)
        }

        TYPE_ADD_MORE ->
        {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_add_more, parent, false)
            AddMoreViewHolder(view)
        }

        else ->
        {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_item_file, parent, false)
            FileViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
    {
        // Dispatch is by holder class, not view type; file holders shift the position down by one
        // to undo the tile slot, while the add-more holder receives it unchanged.
        when (holder)
        {
            is PhotoViewHolder -> bindPhotoType(holder, position - 1)
            is FileViewHolder -> bindFileType(holder, position - 1)
            is AddMoreViewHolder -> bindAddMoreType(holder, position)
        }
    }

    private fun bindAddMoreType(holder: AddMoreViewHolder, position: Int)
    {
        holder.button.setOnClickListener {
            listener.onAddMoreClicked()
        }
    }


    private fun bindPhotoType(holder: PhotoViewHolder, position: Int)
    {
        // The name, progress and status views are hidden on every photo row, so only the image
        // shows.
        glide.load(files[position].path).into(holder.imageView)
        holder.fileName.visibility = View.GONE
        holder.progressBar.visibility = View.GONE
        holder.status.visibility = View.GONE
    }


    private fun bindFileType(holder: FileViewHolder, position: Int)
    {
        // The label gets the full MIME type rather than the extension, and null when the extension
        // is unknown.
        holder.extensionTextView.text = MimeTypeMap.getSingleton().getMimeTypeFromExtension(files[position].path.substringAfterLast("."))
        holder.fileName.visibility = View.GONE
        holder.progressBar.visibility = View.GONE
        holder.status.visibility = View.GONE
    }


    /**
     * Photo and file holders look up the same progress, name and status ids, and binding hides all
     * three.
     */
    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val progressBar: FillProgressLayout = itemView.findViewById(R.id.fileProgress)
        val fileName: TextView = itemView.findViewById(R.id.fileNameTextView)
        val status: ImageView = itemView.findViewById(R.id.state_icon)
    }

    class AddMoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val button: ImageButton = itemView.findViewById(R.id.item_add_more_button)
    }


    class FileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val extensionTextView: TextView = itemView.findViewById(R.id.extenstionTextView)
        val progressBar: FillProgressLayout = itemView.findViewById(R.id.fileProgress)
        val fileName: TextView = itemView.findViewById(R.id.fileNameTextView)
        val status: ImageView = itemView.findViewById(R.id.state_icon)
    }

}

/*
 * Shows one photo, video or audio item as a grid cell with a thumbnail, a selection overlay and an
 * action icon, and shows the file name for audio. bindView runs every updater and then sets the
 * click and long-click handlers; the adapter may later call updateIconView or updateState on their
 * own for payload updates. The action icon opens the file in another app through a FileProvider
 * URI. Every method casts the item to MediaGalleryItem, so the holder relies on the adapter
 * routing only media items here.
 */
package com.ralnotor.gallery.grid

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.ralnotor.R
import com.ralnotor.gallery.FileThumbnailGenerator
import com.ralnotor.gallery.model.AudioGalleryItem
import com.ralnotor.gallery.model.GalleryItem
import com.ralnotor.gallery.model.MediaGalleryItem
import com.ralnotor.gallery.model.SelectableItem
import com.ralnotor.gallery.model.VideoGalleryItem

import java.io.File

class ImageGalleryItemViewHolder(
    override val contentView: View
) : GridItemViewHolder(contentView) {

    /**
     * The views are looked up once per holder and reused each time the holder is rebound.
     */
    val imageView: ImageView = contentView.findViewById(R.id.image)
    val selectedTick: ImageView = contentView.findViewById(R.id.checkedImage)
    val selectedBackground: View = contentView.findViewById(R.id.checkedImageBackground)
    val actionIcon: ImageView = contentView.findViewById(R.id.actionIcon)
    val actionIconShadow: ImageView = contentView.findViewById(R.id.actionIconShadow)
    val nameText: TextView = contentView.findViewById(R.id.nameText)

    override fun bindView(galleryItem: GalleryItem) {
        this.updateIconView(galleryItem)
        val item = galleryItem as MediaGalleryItem
        this.updateState(galleryItem)
        this.updateNameText(galleryItem)
        this.updateActionItem(item)
        item.apply {
            // The listeners are replaced on every bind, so a recycled holder acts on its current
            // item.
            contentView.setOnClickListener {
                onClickAction.invoke()
            }
            contentView.setOnLongClickListener {
                // The lambda passed here is what starts the drag, and it runs whenever
                // onLongClickAction invokes it.
                item.onLongClickAction.invoke {
                    // startDrag receives the thumbnail's size and returns a pair: first is the
                    // clip data and second is the drag shadow builder, as View.startDrag expects.
                    val dragDataPair = item.startDrag.invoke(imageView.width, imageView.height)
                    // The drag starts 150 ms later, posted on a Handler for the current thread's
                    // looper.
                    Handler().postDelayed({
                        @Suppress("DEPRECATION")
                        contentView.startDrag(
                            dragDataPair.first,
                            dragDataPair.second, null, View.DRAG_FLAG_OPAQUE
                        )
                    }, 150)
                }
                // Returning true consumes the long click, so no ordinary click follows it.
                true
            }
        }
    }

    private fun updateActionItem(galleryItem: MediaGalleryItem) {
        // Video and audio show the play icon and every other media item shows the image icon; the
        // shadow view gets the same drawable.
        when (galleryItem) {
            is VideoGalleryItem -> {
                actionIcon.setImageResource(R.drawable.play)
                actionIconShadow.setImageResource(R.drawable.play)
            }
            is AudioGalleryItem -> {
                actionIcon.setImageResource(R.drawable.play)
                actionIconShadow.setImageResource(R.drawable.play)
            }
            else -> {
                actionIcon.setImageResource(R.drawable.ic_image)
                actionIconShadow.setImageResource(R.drawable.ic_image)
            }
        }
        // The file is checked when the icon is clicked; if the file is missing, the click does
        // nothing.
        actionIcon.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            val file = File(galleryItem.address)
            if (file.exists()) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    actionIcon.context,
                    "com.ralnotor.fileprovider",
                    file
                )
                // The extension is the text after the last dot, so "/x/clip.mp4" gives "mp4" and
                // then "video/mp4". A path with no dot yields the whole path, and an unknown
                // extension gives a null MIME type.
                val fileExtension = galleryItem.address.substringAfterLast(".")
                val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                intent.setDataAndType(uri, mimeType)
                // The read grant lets the receiving app open the content URI, and NEW_TASK allows
                // starting the activity from a context that may not be an activity.
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                // If no app handles the type, the user sees a toast instead of a crash.
                try {
                    actionIcon.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        actionIcon.context, actionIcon.context.getText(
                            R.string.cannot_handle_file_type_text
                        )
                        , Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    private fun updateNameText(galleryItem: MediaGalleryItem) {
        val file = File(galleryItem.address)
        // Only an audio item whose file exists shows its name; INVISIBLE keeps the label's space
        // in the layout.
        if (file.exists() && galleryItem is AudioGalleryItem) {
            nameText.visibility = View.VISIBLE
            nameText.text = file.name
        }
        else {
            nameText.visibility = View.INVISIBLE
            // The text is cleared so that a recycled holder does not show the previous item's
            // name.
            nameText.text = null
        }
    }

    override fun updateIconView(galleryItem: GalleryItem) {
        // Glide loads the generator's result as a bitmap; a new into on the same view replaces any
        // earlier pending load.
        Glide.with(imageView.context)
            .asBitmap()
            .load(
                FileThumbnailGenerator.generateThumbnail(
                    contentView.context,
                    (galleryItem as MediaGalleryItem).address
                )
            )
            .into(imageView)
    }

    override fun updateState(galleryItem: GalleryItem) {
        // Only Selected shows the tick and background; every other state hides both with GONE.
        when ((galleryItem as MediaGalleryItem).state) {
            SelectableItem.State.Selected -> {
                selectedTick.setImageResource(R.drawable.tick)
                selectedTick.visibility = View.VISIBLE
                selectedBackground.visibility = View.VISIBLE
            }
            SelectableItem.State.UnSelected, SelectableItem.State.Pressed,
            SelectableItem.State.Uninitiated -> {
                selectedTick.visibility = View.GONE
                selectedBackground.visibility = View.GONE
            }
        }
    }
}

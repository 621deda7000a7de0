/*
 * Supplies a RecyclerView with grid cells for a list of gallery items, picking a holder kind from
 * each item's class. getItemViewType maps an item to an enum ordinal, onCreateViewHolder turns
 * that ordinal into an image-style or loader holder, and the bind methods pass the item at the
 * bound position to that holder. Binds that carry payloads refresh only the selection state or the
 * thumbnail. itemList is public and read directly on every call, so changes to it have to be
 * reported through the adapter's notify methods.
 */
package com.ralnotor.gallery.grid

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.R
import com.ralnotor.gallery.model.AudioGalleryItem
import com.ralnotor.gallery.model.GalleryItem
import com.ralnotor.gallery.model.LoaderGalleryItem
import com.ralnotor.gallery.model.PhotoGalleryItem
import com.ralnotor.gallery.model.SelectableItem
import com.ralnotor.gallery.model.VideoGalleryItem

class GalleryItemAdapter(
    val itemList: ArrayList<GalleryItem>
) : RecyclerView.Adapter<GridItemViewHolder>() {
    /**
     * The ordinals double as view-type ints; getItemViewType and onCreateViewHolder both use
     * ordinal, so the two sides stay in step.
     */
    enum class GalleryItemType {
        Loader, FileImage, FileVideo, FileAudio, None
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {
        return when (viewType) {

            // Photo, video and audio items share one layout and holder class, which tells them
            // apart by item class.
            GalleryItemType.FileImage.ordinal,
            GalleryItemType.FileVideo.ordinal,
            GalleryItemType.FileAudio.ordinal -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_gallery_image, parent, false)
                ImageGalleryItemViewHolder(view)
            }

            else -> {
                // Loader, None and any unknown view type all get the loader layout.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_gallery_loader, parent, false)
                LoaderGalleryItemViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {
        holder.bindView(itemList[position])
    }

    override fun onBindViewHolder(
        holder: GridItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An empty payload list asks for a full rebind, the same as the two-argument overload.
        if (payloads.isEmpty()) {
            holder.bindView(itemList[position])
        }
        else if (payloads.isNotEmpty()) {
            // Each payload is a dirty bit. For example, payloads [State, IconPath] refresh the
            // selection overlay and then reload the thumbnail, while the click listeners set by
            // the last full bind stay as they were.
            for (payload in payloads) {
                when (payload as SelectableItem.DirtyBit) {
                    SelectableItem.DirtyBit.State -> {
                        holder.updateState(itemList[position])
                    }
                    SelectableItem.DirtyBit.IconPath -> {
                        holder.updateIconView(itemList[position])
                    }
                }
            }
        }
    }

    override fun getItemCount() = itemList.size

    /**
     * Item classes not listed here map to None, which is then inflated as a loader cell.
     */
    override fun getItemViewType(position: Int): Int {
        return when (itemList[position]) {
            is LoaderGalleryItem -> GalleryItemType.Loader.ordinal
            is PhotoGalleryItem -> GalleryItemType.FileImage.ordinal
            is AudioGalleryItem -> GalleryItemType.FileAudio.ordinal
            is VideoGalleryItem -> GalleryItemType.FileVideo.ordinal
            else -> GalleryItemType.None.ordinal
        }
    }
}

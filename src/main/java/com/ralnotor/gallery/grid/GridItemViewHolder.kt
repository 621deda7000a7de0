/*
 * Declares the three hooks the adapter calls on a grid cell: a full bind, plus a thumbnail-only
 * refresh and a selection-only refresh used for payload updates.
 */
package com.ralnotor.gallery.grid

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.gallery.model.GalleryItem

abstract class GridItemViewHolder(open val contentView: View) :
    RecyclerView.ViewHolder(contentView) {

    abstract fun bindView(galleryItem: GalleryItem)

    abstract fun updateIconView(galleryItem: GalleryItem)

    abstract fun updateState(galleryItem: GalleryItem)
}

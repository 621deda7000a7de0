/*
 * Holds a loader cell whose view needs no item data, so all three binding hooks leave the inflated
 * layout as it is.
 */
package com.ralnotor.gallery.grid

import android.view.View

import com.ralnotor.gallery.model.GalleryItem

class LoaderGalleryItemViewHolder(
    itemView: View
) : GridItemViewHolder(itemView) {
    override fun bindView(galleryItem: GalleryItem) {

    }

    override fun updateIconView(galleryItem: GalleryItem) {
    }

    override fun updateState(galleryItem: GalleryItem) {
    }
}

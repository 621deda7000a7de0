package com.ralnotor.gallery.model

/**
 *  Add this to any [GalleryItem] which supports long click
 */

interface LongClickableItem {
    /**
     * Receives a callback as its argument; the default in MediaGalleryItem ignores it.
     */
    var onLongClickAction: (() -> Unit) -> Unit
}

package com.ralnotor.gallery.model

/**
 *  Add this to any [GalleryItem] which supports click
 */

interface ClickableItem {
    /**
     * MediaGalleryItem defaults this to a no-op; reassign it to handle clicks.
     */
    var onClickAction: () -> Unit
}

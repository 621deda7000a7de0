package com.ralnotor.gallery.model

/**
 *  Add this to any [GalleryItem] which can be adrressed from storage medium
 */

interface AddressableItem {
    /**
     * Used as a file path; MediaGalleryItem puts it into the drag clip.
     */
    val address: String
}

package com.ralnotor.gallery.model

data class FileItem(
        val address: String,   // address to identify as primary identifier
        val type: Int   // type of the file
) {
    /**
     * This is outside the constructor, so equals, hashCode and copy ignore it.
     */
    var mediaGalleryItem: MediaGalleryItem? = null
}

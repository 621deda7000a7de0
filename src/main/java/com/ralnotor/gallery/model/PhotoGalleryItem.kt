/*
 * Media item at the given address, marked displayable but not playable.
 */
package com.ralnotor.gallery.model

class PhotoGalleryItem(override val address: String) :
        MediaGalleryItem(),
        DisplayableMedia

/*
 * Displayable and playable media item identified by its storage address.
 */
package com.ralnotor.gallery.model

class VideoGalleryItem(override val address: String) :
        MediaGalleryItem(),
        DisplayableMedia,
        PlayableMedia

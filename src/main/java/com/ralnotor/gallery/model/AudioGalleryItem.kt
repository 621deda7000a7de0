/*
 * Media item at the given address, marked both displayable and playable.
 */
package com.ralnotor.gallery.model

class AudioGalleryItem(override val address: String) :
        MediaGalleryItem(),
        DisplayableMedia,
        PlayableMedia

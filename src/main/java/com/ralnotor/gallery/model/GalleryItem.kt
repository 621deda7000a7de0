package com.ralnotor.gallery.model

/**
 *  place holder for gallery item
 */

interface GalleryItem {
}

package com.ralnotor.gallery.model

/**
 * A place holder for  loader view in gallery list
 */
class LoaderGalleryItem : GalleryItem {
}

package com.ralnotor.gallery.model

/**
 *  Add this to any [GalleryItem] which can be selected
 */

interface SelectableItem {
    /**
     * Items start Uninitiated, the MediaGalleryItem default, before becoming Selected or
     * UnSelected.
     */
    enum class State { Uninitiated, Selected, UnSelected, Pressed }
    enum class DirtyBit { State, IconPath }

    var state: State
}

/*
 * Keeps one shared DisplayedCollection per MediaCollection. It is created on the first lookup and
 * reused afterwards, so its scroll depth and end-reached flag stay in the map between lookups.
 */
package com.ralnotor.gallery.sideselector.model

import com.ralnotor.gallery.storage.MediaCollection

class DisplayedCollection private constructor(
    val mediaCollection: MediaCollection
) {
    var scrollDepth = 0
    var reachedEnd = false

    companion object {
        private val displayedCollectionMap: HashMap<MediaCollection, DisplayedCollection> = HashMap()
        /**
         * Looking up the same MediaCollection twice returns the same instance. The map keys use
         * default identity equality, because MediaCollection does not override equals.
         */
        operator fun get(mediaCollection: MediaCollection): DisplayedCollection {
            val collection = displayedCollectionMap[mediaCollection] ?: DisplayedCollection(mediaCollection)
            displayedCollectionMap[mediaCollection] = collection
            return collection
        }
    }
}

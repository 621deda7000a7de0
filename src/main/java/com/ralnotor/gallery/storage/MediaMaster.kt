/*
 * Registers media collections in a list and indexes them by lowercased name and by bucket id. A
 * later bucket with a matching name joins the existing collection instead of creating a new one.
 * Each add method updates the list and both indexes together, and name lookups lowercase their
 * argument so they match the index keys.
 */
package com.ralnotor.gallery.storage

class MediaMaster {
    val collectionList : ArrayList<MediaCollection> = ArrayList()
    private val collectionNameIndex : HashMap<String?, MediaCollection> = HashMap()
    private val collectionContentBucketIdIndex : HashMap<Int, MediaCollection> = HashMap()


    /**
     * Always creates a new collection. An existing entry with the same lowercased name stays in
     * the list but loses its place in the name index.
     */
    fun addMediaCollection (name: String?, id: Int) : MediaCollection {
        val mediaCollection = MediaCollection(name, arrayListOf(id))
        collectionList.add(mediaCollection)
        collectionNameIndex[mediaCollection.name?.lowercase()] = mediaCollection
        collectionContentBucketIdIndex[id] = mediaCollection
        return mediaCollection
    }

    fun addBucketToCollection (name: String?, id: Int) : MediaCollection {
        // the name index is keyed by lowercase names
        val mediaCollection = collectionNameIndex[name?.lowercase()]
            ?: MediaCollection(name).also { collectionNameIndex[name?.lowercase()] = it }
        // This check is needed because a collection created just above is not listed yet, while
        // one found in the name index already is. The contains call is a linear scan of the list.
        if (!collectionList.contains(mediaCollection)) collectionList.add(mediaCollection)
        mediaCollection.bucketIdList.add(id)
        collectionContentBucketIdIndex[id] = mediaCollection
        return mediaCollection
    }

    fun addMediaCollection (mediaCollection: MediaCollection) {
        collectionList.add(mediaCollection)
        collectionNameIndex[mediaCollection.name?.lowercase()] = mediaCollection
        for (bucketId in mediaCollection.bucketIdList)
            collectionContentBucketIdIndex[bucketId] = mediaCollection
    }

    fun hasCollectionName (name: String?) : Boolean {
        return collectionNameIndex.containsKey(name?.lowercase())
    }

    fun hasCollectionBucketId (bucketId: Int) : Boolean {
        return collectionContentBucketIdIndex.containsKey(bucketId)
    }

    fun getCollectionByName (name: String?) : MediaCollection? {
        return collectionNameIndex.get(name?.lowercase())
    }
}

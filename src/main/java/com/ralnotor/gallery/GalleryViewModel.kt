/*
 * Reads the device's MediaStore to build gallery collections, then loads their items a page at a
 * time. queryFolders scans images, then video, then audio, and sends each new bucket to
 * mediaMaster. Each resulting collection gets LiveData in loadedMediaList and endReached, and is
 * announced through mediaCollectionLoaded. populateCollection then fills a collection's LiveData
 * with pages of QUERY_CALL_SIZE rows taken from the shared Files table. updateLastVisiblePosition
 * asks for the next page once scrolling nears the end of the selected collection.
 * populateCollection only posts values if initializeLiveDataForMediaCollection has already created
 * LiveData for that collection.
 */
package com.ralnotor.gallery

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnotor.gallery.model.FileItem
import com.ralnotor.gallery.sideselector.model.DisplayedCollection
import com.ralnotor.gallery.storage.MediaCollection
import com.ralnotor.gallery.storage.MediaMaster
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GalleryViewModel: ViewModel() {


    //Loading only 20 media items per page default
    companion object {
        const val QUERY_CALL_SIZE: Int = 20
        /**
         * With 20 items loaded, a last visible position above 15 (for example 16) requests the
         * next page.
         */
        const val NEXT_ITEM_CALL_THRESHOLD = 5
        /**
         * Kept as strings because they become SQL selection arguments; Directory collections
         * filter on all three types.
         */
        val MEDIA_TYPE_ALL = arrayListOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString())
    }


    var mediaMaster = MediaMaster()
    /**
     * Read by updateLastVisiblePosition; nothing in this class assigns it.
     */
    var selectedCollection: DisplayedCollection? = null

    /**
     * Both maps use the same MediaCollection keys and get their entries together in
     * initializeLiveDataForMediaCollection.
     */
    var loadedMediaList = HashMap<MediaCollection, MutableLiveData<ArrayList<FileItem>>>()
    var endReached = HashMap<MediaCollection, MutableLiveData<Boolean>>()
    var mediaCollectionLoaded = MutableLiveData<MediaCollection>()

    fun queryFolders(context: Context) {

        // which columns to return
        val projection = arrayOf(
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.DATE_ADDED
        )
        // Newest rows come first, so within each media type a bucket is registered at its most
        // recent item.
        val orderBy = "${MediaStore.Images.ImageColumns.DATE_ADDED} DESC "
        val contentResolver: ContentResolver = context.contentResolver

        //Launch a Coroutine to load the data from MediaStore; the queries run on the IO dispatcher.
        viewModelScope.launch {
            //Query Images
            withContext(Dispatchers.IO) { contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy) }.use {
                // Only the query runs on Dispatchers.IO; the cursor is walked back in the
                // launching coroutine, after which use closes it.
                getFolderStructureFromCursor(it)
            }

            //Query Video
            withContext(Dispatchers.IO) { contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy) }.use {
                getFolderStructureFromCursor(it)
            }

            //Query Audio
            withContext(Dispatchers.IO) { contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, orderBy) }.use {
                getFolderStructureFromCursor(it)
            }
        }
    }

    /**
     * Each unseen bucket id either starts a collection, when its display name is new, or is added
     * to the collection that already has that name. Two folders both called "Camera" therefore end
     * up in one collection. Rows with a known bucket id are skipped, so each bucket is reported
     * once.
     */
    private fun getFolderStructureFromCursor(cur: Cursor?) {
        if (cur != null) {
            while (cur.moveToNext()) {
                val bucketName = cur.getString(cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME))
                val bucketId = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID))
                if (!mediaMaster.hasCollectionBucketId(bucketId)) {
                    val collection = if (!mediaMaster.hasCollectionName(bucketName)) {
                        mediaMaster.addMediaCollection(bucketName, bucketId)
                    } else {
                        mediaMaster.addBucketToCollection(bucketName, bucketId)
                    }
                    // The LiveData pair is created only once per collection, so a second bucket
                    // joining an existing collection does not replace observers already attached.
                    if (!loadedMediaList.containsKey(collection) && collection != null) {
                        initializeLiveDataForMediaCollection(collection)
                    }
                    // postValue delivers only the latest pending value, so observers may see just
                    // the last of several collections posted close together.
                    mediaCollectionLoaded.postValue(collection)
                }
            }
            cur.close()
        }
    }


    /**
     * Calling this again for the same collection swaps in new LiveData objects, and anything
     * observing the old ones stops getting updates.
     */
    fun initializeLiveDataForMediaCollection(collection: MediaCollection) {
        loadedMediaList[collection] = MutableLiveData<ArrayList<FileItem>>()
        endReached[collection] = MutableLiveData<Boolean>()
    }

    fun populateCollection(context: Context, mediaCollection: MediaCollection, offset : Int = 0) {
        // Both LiveData objects are looked up before the coroutine starts. If the collection was
        // never initialized they are null, and the safe calls below post nothing.
        val loadedList = loadedMediaList[mediaCollection]
        val endReached = this.endReached[mediaCollection]
        viewModelScope.launch {
            val list = when (mediaCollection.type) {
                MediaCollection.Type.Directory -> populateItemsInCollection(
                    context,
                    mediaCollection.bucketIdList,
                    MEDIA_TYPE_ALL,
                    offset
                )
                MediaCollection.Type.Audio -> populateItemsInCollection(
                    context,
                    mediaCollection.bucketIdList,
                    arrayListOf(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO.toString()),
                    offset
                )
                MediaCollection.Type.Video -> populateItemsInCollection(
                    context,
                    mediaCollection.bucketIdList,
                    arrayListOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()),
                    offset
                )
                MediaCollection.Type.Image -> populateItemsInCollection(
                    context,
                    mediaCollection.bucketIdList,
                    arrayListOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString()),
                    offset
                )
            }

            // An empty page marks the end. Otherwise only this page is posted, so each value an
            // observer receives is one page, not the whole list so far.
            if (list.size == 0) {
                endReached?.postValue(true)
            } else {
                loadedList?.postValue(list)
            }
        }
    }

    /**
     * Builds an OR group for the bucket ids, joined by AND to an OR group for the media types. For
     * buckets [11, 42] and the image and video types, this gives "( bucket_id = ?  OR  bucket_id =
     * ? ) AND ( media_type = ?  OR  media_type = ? )" with args "11", "42", then the two type
     * values. With no bucket ids, only the type filter applies, across all folders. Every caller
     * in this class passes at least one media type.
     */
    fun populateItemsInCollection(
        context: Context,
        bucketIds: ArrayList<Int>,
        mediaTypeList: ArrayList<String>,
        offset : Int = 0
    ): ArrayList<FileItem> {
        val fileList = ArrayList<FileItem>()
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.TITLE
        )
        var bucketIdSelection = ""
        var mediaTypeSelection = ""

        bucketIds.forEachIndexed { index , bucketId ->
            if (index == 0) bucketIdSelection += "("
            bucketIdSelection += " ${MediaStore.MediaColumns.BUCKET_ID} = ? "
            bucketIdSelection += if (index == bucketIds.size - 1) ")" else " OR "
        }

        mediaTypeList.forEachIndexed { index, type ->
            if (index == 0) mediaTypeSelection += "("
            mediaTypeSelection += " ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? "
            mediaTypeSelection += if (index == mediaTypeList.size - 1) ")" else " OR "
        }

        val selection = if (bucketIdSelection.isNotEmpty()) {
            "$bucketIdSelection AND $mediaTypeSelection"
        } else {
            mediaTypeSelection
        }

        // The arguments must follow the placeholder order: bucket ids first, then types.
        val selectionArgs = ArrayList<String>()
        bucketIds.forEach {
            selectionArgs.add(it.toString())
        }
        mediaTypeList.forEach {
            selectionArgs.add(it)
        }
        // Paging is appended to the sort clause, or from Android 11, which rejects it there, passed
        // as query arguments; offset 40 returns rows 41 to 60, newest first.
        val orderBy = "${MediaStore.MediaColumns.DATE_ADDED} DESC LIMIT ${QUERY_CALL_SIZE} OFFSET $offset"
        // The Files table holds images, video and audio together, which is why media_type is part
        // of the filter.
        val externalContentUri = MediaStore.Files.getContentUri("external")
        val contentResolver = context.contentResolver
        val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            contentResolver.query(externalContentUri, projection, Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs.toTypedArray())
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaStore.MediaColumns.DATE_ADDED} DESC")
                putInt(ContentResolver.QUERY_ARG_LIMIT, QUERY_CALL_SIZE)
                putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            }, null)
        } else {
            contentResolver.query(externalContentUri, projection, selection, selectionArgs.toTypedArray(), orderBy)
        }
        // Each row becomes a FileItem holding the DATA file path and the media type, in
        // newest-first order.
        cursor?.use { cur ->
            while (cur.moveToNext()) {
                val dataPath = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA))
                val contentUri = ContentUris.withAppendedId(
                    externalContentUri,
                    cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID)).toLong()
                )
                val name = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                val type = cur.getInt(cur.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE))
                val fileItem = FileItem(
                    address = dataPath,
                    type = type
                )
                fileList.add(
                    fileItem
                )
            }
            cur.close()
        }

        return fileList
    }

    /**
     * Uses the number of items the selected collection already holds as the offset of the next
     * page. That count must therefore match the rows fetched so far: with 20 items, position 16
     * asks for rows 21 to 40. Once reachedEnd is set, no more requests are made.
     */
    fun updateLastVisiblePosition(context: Context, lastVisibleItemPosition : Int) {
        val collection = selectedCollection
        if (collection != null) {
            if (lastVisibleItemPosition > collection.mediaCollection.mediaList.size - NEXT_ITEM_CALL_THRESHOLD && !collection.reachedEnd) {
                populateCollection(context, collection.mediaCollection, collection.mediaCollection.mediaList.size)
            }
        }
    }
}

/*
 * Groups one or more bucket ids and their media files under a name, tagged as a directory or as a
 * media type.
 */
package com.ralnotor.gallery.storage

import com.ralnotor.gallery.model.FileItem

class MediaCollection(
    val name: String?,
    var bucketIdList: ArrayList<Int> = ArrayList(),
    val type: Type = Type.Directory
) {
    var mediaList: ArrayList<FileItem> = ArrayList()

    enum class Type {
        Directory, Audio, Video, Image
    }
}

// Stands in for Android's MediaStore provider (authority "media"), which is part of the device and
// missing under Robolectric. It lists the files under the folder named by the system property
// "ralnotor.media.dir" (read on each query); a file's bucket is its folder.
package com.ralnotor.stubs

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = rows(uri, projection, selection, selectionArgs, sortOrder, null)

    /** The query arguments' form, with paging in QUERY_ARG_LIMIT and QUERY_ARG_OFFSET. */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? {
        val args = queryArgs ?: Bundle.EMPTY
        val limit = if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT))
            "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)}, ${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}" else null
        return rows(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit)
    }

    /**
     * Answers content://media/<volume>/file, .../images/media, .../video/media and
     * .../audio/media. The folder is loaded into an in-memory SQLite table and the caller's
     * projection, selection, arguments, order and limit ("offset, count") run on that table. As on
     * a device from Android 11, a LIMIT or OFFSET in the order is rejected.
     */
    private fun rows(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
        limit: String?
    ): Cursor? {
        require(Build.VERSION.SDK_INT < Build.VERSION_CODES.R || sortOrder == null ||
                !Regex("\\b(LIMIT|OFFSET)\\b", RegexOption.IGNORE_CASE).containsMatchIn(sortOrder)) { "Invalid token LIMIT" }
        // Any volume name is accepted here, and every volume lists the same folder, while on a
        // device the internal and external volumes hold different media. A URI for a single item,
        // ending in an id, gives null here, while the real provider answers it with one row.
        val onlyMediaType = when (uri.pathSegments.drop(1).joinToString("/")) {
            "file" -> null
            "images/media" -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            "video/media" -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            "audio/media" -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            else -> return null
        }

        val db = SQLiteDatabase.create(null)
        try {
            // Only these columns exist, so a projection or selection that names any other
            // MediaStore column fails here, though a device would accept it.
            db.execSQL(
                "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, " +
                        "title TEXT, date_added INTEGER, date_modified INTEGER, size INTEGER, " +
                        "media_type INTEGER, mime_type TEXT, bucket_id INTEGER, bucket_display_name TEXT)"
            )
            val dir = System.getProperty("ralnotor.media.dir")
            if (dir != null) {
                val files = File(dir).walkTopDown().filter { it.isFile }.sortedBy { it.absolutePath }.toList()
                files.forEachIndexed { index, file ->
                    val mimeType = MIME_TYPES[file.extension.lowercase()]
                    val mediaType = when {
                        mimeType == null -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
                        mimeType.startsWith("image/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                        mimeType.startsWith("video/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                        mimeType.startsWith("audio/") -> MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                        else -> MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
                    }
                    if (onlyMediaType == null || onlyMediaType == mediaType) {
                        val folder = file.absoluteFile.parentFile!!
                        val values = ContentValues()
                        // Ids are positions in the sorted walk, so they shift when files are added
                        // or removed, unlike the stable ids on a device.
                        values.put("_id", (index + 1).toLong())
                        values.put("_data", file.absolutePath)
                        values.put("_display_name", file.name)
                        values.put("title", file.nameWithoutExtension)
                        values.put("date_added", file.lastModified() / 1000)
                        values.put("date_modified", file.lastModified() / 1000)
                        values.put("size", file.length())
                        values.put("media_type", mediaType)
                        values.put("mime_type", mimeType)
                        values.put("bucket_id", folder.absolutePath.lowercase().hashCode())
                        values.put("bucket_display_name", folder.name)
                        db.insert("files", null, values)
                    }
                }
            }

            // Copied out so the database can be closed before the caller reads the rows
            return db.query("files", projection, selection, selectionArgs, null, null, sortOrder, limit).use { cur ->
                val result = MatrixCursor(cur.columnNames)
                while (cur.moveToNext()) {
                    result.addRow(Array<Any?>(cur.columnCount) { i ->
                        when (cur.getType(i)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> cur.getLong(i)
                            Cursor.FIELD_TYPE_FLOAT -> cur.getDouble(i)
                            Cursor.FIELD_TYPE_BLOB -> cur.getBlob(i)
                            else -> cur.getString(i)
                        }
                    })
                }
                result
            }
        } finally {
            db.close()
        }
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Writes are not supported: insert gives null, and delete and update change nothing and give
     * 0, while the real provider adds, removes and changes rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0

    companion object {
        private val MIME_TYPES = mapOf(
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "png" to "image/png",
            "gif" to "image/gif",
            "bmp" to "image/bmp",
            "webp" to "image/webp",
            "heic" to "image/heic",
            "mp4" to "video/mp4",
            "3gp" to "video/3gpp",
            "mkv" to "video/x-matroska",
            "webm" to "video/webm",
            "avi" to "video/avi",
            "mov" to "video/quicktime",
            "mp3" to "audio/mpeg",
            "m4a" to "audio/mp4",
            "aac" to "audio/aac",
            "wav" to "audio/x-wav",
            "ogg" to "audio/ogg",
            "flac" to "audio/flac",
            "amr" to "audio/amr",
            "txt" to "text/plain",
            "pdf" to "application/pdf",
            "zip" to "application/zip",
            "apk" to "application/vnd.android.package-archive"
        )
    }
}

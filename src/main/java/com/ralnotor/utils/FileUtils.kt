package com.ralnotor.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns

import java.io.File

/**
 * Turns a Uri shared by another app into a path this app can read.
 */
class FileUtils(private val context: Context) {

    /**
     * A file Uri gives its own path. A content Uri gives the file its provider names in the _data
     * column when that file can be read; otherwise its stream is copied into the cache directory
     * under its display name and the copy's path is returned.
     */
    fun getPath(uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path ?: ""
        }
        val dataPath = queryColumn(uri, MediaStore.MediaColumns.DATA)
        if (dataPath != null && File(dataPath).canRead()) {
            return dataPath
        }
        val name = queryColumn(uri, OpenableColumns.DISPLAY_NAME)
            ?: uri.lastPathSegment?.substringAfterLast('/')
            ?: "shared_file"
        val copy = File(context.cacheDir, name)
        context.contentResolver.openInputStream(uri)?.use { input ->
            copy.outputStream().use { output -> input.copyTo(output) }
        }
        return copy.absolutePath
    }

    private fun queryColumn(uri: Uri, column: String): String? {
        return try {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        } catch (e: IllegalArgumentException) {
            // Providers that do not know the column (often _data) refuse the projection.
            null
        }
    }
}

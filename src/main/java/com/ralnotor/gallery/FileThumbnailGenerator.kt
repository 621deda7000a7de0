/*
 * Turns a file path into a Uri the gallery can show as its thumbnail, and caches one answer per
 * path. generateThumbnail guesses a MIME type from the text after the last dot. For images and
 * videos that exist on disk, it returns the file's own Uri. In every other case it returns an
 * android.resource Uri for a bundled drawable: filter_photo for missing images and for unknown or
 * other types, filter_video for missing videos, and music_thumbnail for all audio.
 */
package com.ralnotor.gallery

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.ralnotor.R
import java.io.File

object FileThumbnailGenerator {

    /**
     * Keyed by the exact address string and never cleared, so the first Uri worked out for a path
     * is returned for the rest of the process.
     */
    val map = HashMap<String, Uri>()

    fun generateThumbnail(context: Context, address: String): Uri {
        val thumbnailUri = map[address]
        if (thumbnailUri != null) return thumbnailUri

        val file = File(address)
        // For "IMG_1.jpg" this gives "jpg". A path with no dot comes back whole, which usually
        // finds no MIME type and so takes the image branch.
        val extension = getExtension(address)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        // A missing or empty MIME type is handled like an image, so "notes.xyz" that exists on
        // disk is returned as a file Uri; "clip.mp4" maps to video/mp4 and takes the video branch.
        val uri = if (mimeType == null || mimeType.isEmpty() || mimeType.contains("image", true)) {
            if (file.exists()) {
                Uri.fromFile(file)
            } else {
                Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.resources.getResourcePackageName(R.drawable.filter_photo))
                    .appendPath(context.resources.getResourceTypeName(R.drawable.filter_photo))
                    .appendPath(context.resources.getResourceEntryName(R.drawable.filter_photo)).build()
            }
        } else if (mimeType.contains("video", true)) {
            if (file.exists()) {
                Uri.fromFile(file)
            } else {
                Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(context.resources.getResourcePackageName(R.drawable.filter_video))
                    .appendPath(context.resources.getResourceTypeName(R.drawable.filter_video))
                    .appendPath(context.resources.getResourceEntryName(R.drawable.filter_video))
                    .build()
            }
        } else if (mimeType.contains("audio", true)) {
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.resources.getResourcePackageName(R.drawable.music_thumbnail))
                .appendPath(context.resources.getResourceTypeName(R.drawable.music_thumbnail))
                .appendPath(context.resources.getResourceEntryName(R.drawable.music_thumbnail))
                .build()
        } else {
            // Types outside image, video and audio, such as application/pdf, fall back to the
            // photo placeholder whether or not the file exists.
            Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.resources.getResourcePackageName(R.drawable.filter_photo))
                .appendPath(context.resources.getResourceTypeName(R.drawable.filter_photo))
                .appendPath(context.resources.getResourceEntryName(R.drawable.filter_photo)).build()
        }

        map[address] = uri
        return uri
    }


    private fun getExtension(address: String): String {
        return address.substringAfterLast(".")
    }
}

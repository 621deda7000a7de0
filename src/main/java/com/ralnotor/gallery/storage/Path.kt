package com.ralnotor.gallery.storage

import android.net.Uri

/**
 * Consists of local path and uri
 * Common working model while dealing with storage
 */
data class Path(val localPath: String?, val uri: Uri)

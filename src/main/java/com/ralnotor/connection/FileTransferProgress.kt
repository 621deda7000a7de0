package com.ralnotor.connection

import android.net.Uri

/**
 * One payload's byte counts; the pruning helpers treat an entry as finished once progressSizeByte
 * reaches totalSizeBytes, except a sent empty file's entry, which is kept.
 */
class FileTransferProgress(val payloadFileUri: Uri?, var totalSizeBytes: Long, var progressSizeByte: Long)

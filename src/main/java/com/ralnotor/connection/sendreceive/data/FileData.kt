/*
 * Holds one transferred file's row state: its URI, name, progress, success flag, flow type and
 * click callback.
 */
package com.ralnotor.connection.sendreceive.data

import android.net.Uri

open class FileData(
    var fileUri: Uri?,
    val fileName: String,
    val fileSentTimeStamp: Long,
    var success:Boolean? = null,
    var progress: Int,
    val payloadId: Long,
    val flowType: String,
    val fileClickAction: (Uri, fileName :String) -> Unit
)

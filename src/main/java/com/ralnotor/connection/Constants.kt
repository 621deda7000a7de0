/*
 * Shared constants: tags for byte-message types, the transfer notification channel id, and
 * RECEIVE_PATH, the public Downloads directory resolved when the object is first used.
 */
package com.ralnotor.connection

import android.os.Environment

object Constants {
    const val NEARBY_BYTE_TYPE_MESSAGE = "message"
    const val NEARBY_BYTE_TYPE_FILES_COUNT = "files"
    val RECEIVE_PATH =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
    const val TRANSFER_CHANNEL_ID = "com.ralnotor.notification.channel.transfer"

    const val STATIC_AD_LINK = "https://bit.ly/sample-ad"
}

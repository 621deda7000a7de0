/*
 * Receives the events ReceiveWithProgressCallback fires, keyed by Nearby payload id, for outgoing
 * and incoming files. That class fires sendSuccess and sendFailure for incoming payloads too.
 * allSuccess(true) closes an outgoing batch and allSuccess(false) an incoming one.
 */
package com.ralnotor.connection

import android.net.Uri

interface IProgressUpdateListener {
    fun sendSuccess(payloadId: Long)
    /**
     * progress is a whole percentage, 0 to 100, computed as bytesTransferred * 100 / totalBytes
     * (100 for an empty file).
     */
    fun sendProgressUpdate(payloadId: Long, progress: Int)

    fun receivingFileAdded(payloadId: Long, fileName: String, progress: Int)
    fun receiveProgressUpdate(payloadId: Long, progress: Int)
    fun receiveFinished(payloadId: Long, fileUri: Uri, filePath: String, fileName: String)

    fun sendFailure(payloadId: Long)
    fun allSuccess(send: Boolean)
    fun speedUpdate(speed: Float, transferredBytes: Long)


    fun sendingFileAdded(payloadId: Long, fileUri: Uri, fileName: String, progress: Int)

}

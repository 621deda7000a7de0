/*
 * Receives Storage's upload callbacks, each tagged with the UUID its upload returned.
 */
package com.ralnotor.firebase.cloud_storage

import java.util.UUID

interface UploadTaskListener {
    fun onUploadSuccess(id: UUID, url: String, name: String)
    fun onUploadFailed(id: UUID, message: String)
    fun onUploadCanceled(id: UUID)
    fun onProgressUpdate(id: UUID, progress: Int)
}

/*
 * Callback contract that reports, per id, either success with a result map or failure with a
 * message.
 */
package com.ralnotor.cloudinary.listener

interface CloudinaryFolderUploadListener {
    fun onUploadSuccess(id: String, result: Map<Any?, Any?>)
    fun onUploadFailed(id: String, message: String)
}

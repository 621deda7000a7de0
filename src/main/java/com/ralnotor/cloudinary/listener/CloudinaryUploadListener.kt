/*
 * Callbacks tracking an upload by id: its start, percentage progress, success with a result map,
 * or failure with a nullable code.
 */
package com.ralnotor.cloudinary.listener

interface CloudinaryUploadListener {
    fun onUploadStarted(id: String)
    fun onUploadSuccess(id: String, result: Map<Any?, Any?>)
    fun onUploadFailed(id: String, code: Int?, description: String)
    fun onUploadProgressUpdate(id: String, percentage: Int)
}

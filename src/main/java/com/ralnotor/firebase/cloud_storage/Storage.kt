/*
 * Uploads local files to Firebase Cloud Storage under one fixed folder and reports each upload's
 * progress and result to the listener, keyed by a random UUID that upload returns at once. Each
 * running task is kept in a map until its failure, cancel or final success callback removes it, so
 * cancelAll reaches only tasks still tracked. Success is reported only after the file's download
 * URL has also been fetched.
 */
package com.ralnotor.firebase.cloud_storage

import android.net.Uri
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import java.io.File
import java.util.UUID

class Storage(private val listener: UploadTaskListener) {

    companion object {
        const val FOLDER_INTERNET_SEND = "Internet Send"
    }

    private val storage = FirebaseStorage.getInstance()
    private val storageRef = storage.reference
    private val ongoingTasks = HashMap<UUID, UploadTask>()

    fun upload(path: String, name: String): UUID {
        val id = UUID.randomUUID()
        val file = File(path)
        // The object path comes only from the given name, so two uploads with the same name target
        // the same object.
        val ref = storageRef.child("$FOLDER_INTERNET_SEND/$name")
        val uploadTask = ref.putFile(Uri.fromFile(file))
        // Listen for state changes, errors, and completion of the upload.
        uploadTask.addOnProgressListener { taskSnapshot: UploadTask.TaskSnapshot ->
            // An empty file has no bytes to count, so it shows 0 until its success.
            val progress = if (taskSnapshot.totalByteCount > 0)
                (100 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount).toInt() else 0
            listener.onProgressUpdate(id, progress)
        }.addOnPausedListener {
        }.addOnFailureListener {
            // Handle unsuccessful uploads
            ongoingTasks.remove(id)
            listener.onUploadFailed(id, it.localizedMessage)
        }.addOnSuccessListener { taskSnapshot ->
            taskSnapshot.storage.downloadUrl.addOnSuccessListener { uri ->
                ongoingTasks.remove(id)
                listener.onUploadSuccess(id, uri.toString(), name)
            }.addOnFailureListener { result ->
                ongoingTasks.remove(id)
                listener.onUploadFailed(id, "Error: ${result.localizedMessage}")
            }
        }.addOnCanceledListener {
            ongoingTasks.remove(id)
            listener.onUploadCanceled(id)
        }
        ongoingTasks[id] = uploadTask
        return id
    }

    fun cancelAll() {
        ongoingTasks.forEach {
            it.value.cancel()
        }
    }
}

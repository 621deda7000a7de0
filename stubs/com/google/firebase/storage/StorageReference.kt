// Stand-in for Firebase Storage's StorageReference (com.google.firebase.storage): a path inside the
// stand-in bucket folder (see FirebaseStorage).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class StorageReference internal constructor(private val path: String) {

    fun child(pathString: String): StorageReference =
        StorageReference(if (path.isEmpty()) pathString else "$path/$pathString")

    /** Copies the file's bytes to this path on a background thread. */
    fun putFile(uri: Uri): UploadTask = UploadTask(this, File(uri.path!!), file()).also { it.start() }

    /** A file:// Uri of the stored copy. */
    val downloadUrl: Task<Uri>
        get() {
            val file = file()
            return if (file.isFile) Tasks.forResult(Uri.fromFile(file))
            else Tasks.forException(FileNotFoundException("No object at $path"))
        }

    private fun file() = File(FirebaseStorage.folder(), path)
}

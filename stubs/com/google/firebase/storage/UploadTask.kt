// Stand-in for Firebase Storage's UploadTask (com.google.firebase.storage): copies a local file
// into the stand-in bucket folder on a background thread. Progress, success, failure and cancel
// listeners are called on the main thread; the outcome is held by a play-services Task.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class UploadTask internal constructor(
    private val reference: StorageReference,
    private val source: File,
    private val target: File
) {

    class TaskSnapshot internal constructor(
        val bytesTransferred: Long,
        val totalByteCount: Long,
        val storage: StorageReference
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    private val cancellation = CancellationTokenSource()
    private val completion = TaskCompletionSource<TaskSnapshot>(cancellation.token)
    private val progressListeners = ArrayList<OnProgressListener<TaskSnapshot>>()

    internal fun start() {
        Thread {
            try {
                val total = source.length()
                var done = 0L
                // As the SDK does when an upload starts running, progress is reported once at 0.
                report(TaskSnapshot(0, total, reference))
                FileInputStream(source).use { input ->
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (!completion.task.isComplete) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            report(TaskSnapshot(done, total, reference))
                        }
                    }
                }
                // Fails when cancel() came first; the partial copy is then removed.
                if (!completion.trySetResult(TaskSnapshot(done, total, reference))) {
                    target.delete()
                }
            } catch (e: Exception) {
                completion.trySetException(e)
            }
        }.start()
    }

    private fun report(snapshot: TaskSnapshot) = mainHandler.post {
        if (!completion.task.isCanceled) {
            progressListeners.forEach { it.onProgress(snapshot) }
        }
    }

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): UploadTask {
        progressListeners.add(listener)
        return this
    }

    fun addOnPausedListener(listener: OnPausedListener<TaskSnapshot>): UploadTask = this

    fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask {
        completion.task.addOnSuccessListener(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): UploadTask {
        completion.task.addOnFailureListener(listener)
        return this
    }

    fun addOnCanceledListener(listener: OnCanceledListener): UploadTask {
        completion.task.addOnCanceledListener(listener)
        return this
    }

    /** Stops a copy under way; false when the upload had already ended. */
    fun cancel(): Boolean {
        if (completion.task.isComplete) return false
        cancellation.cancel()
        return true
    }
}

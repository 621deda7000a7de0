/*
 * Uploads local files through the Cloudinary MediaManager and forwards each request's callbacks to
 * a listener chosen by the upload method. uploadPhoto reports start, progress, success and failure
 * to the general listener. uploadPhotoToFolder first initializes MediaManager, uploads under a
 * fixed root folder, and reports only success and failure to the folder listener. Request ids from
 * dispatch are what cancel accepts. Each callback dereferences its listener with !!, so the
 * matching setter must run before the upload.
 */
package com.ralnotor.cloudinary

import android.content.Context
import android.net.Uri
import android.os.Handler

import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback
import com.cloudinary.utils.Base64Coder
import com.ralnotor.cloudinary.config.Configuration
import com.ralnotor.cloudinary.listener.CloudinaryFolderUploadListener
import com.ralnotor.cloudinary.listener.CloudinaryUploadListener

import java.util.UUID

class CloudinaryClient {

  companion object {
    /**
     * Root segment of every folder path that uploadPhotoToFolder builds.
     */
    const val DONOTDELETEFOLDER = "donotdelete"
  }

  private var listener: CloudinaryUploadListener? = null
  fun setListener(listener: CloudinaryUploadListener) {
    this.listener = listener
  }

  private var profilePhotoUploadListener: CloudinaryFolderUploadListener? = null
  fun setProfilePhotoUploadListener(profilePhotoUploadListener: CloudinaryFolderUploadListener) {
    this.profilePhotoUploadListener = profilePhotoUploadListener
  }

  /**
   * Returns the MediaManager request id. If anything in the try throws, it returns a random UUID
   * instead and, one second later on the calling thread's Looper, reports that id as started and
   * then failed with code 0, so the caller sees the failure through the listener like a real one.
   */
  @Throws(KotlinNullPointerException::class)
  fun uploadPhoto(path: String): String {
    val encodePath = Base64Coder.encodeString(path)
    return try {

      // Round trip through a URI host; paths that do not survive it throw and are reported as failed below
      val uri = Uri.parse("file://" + encodePath)
      Base64Coder.decode(uri.host)
      MediaManager.get().upload(path)
          .option("resource_type", "auto")
          .callback(object : UploadCallback {
            override fun onError(requestId: String?, error: ErrorInfo?) {
              // A null id or error drops the callback, as in the other handlers.
              if (requestId != null && error != null)
                listener!!.onUploadFailed(requestId, error.code, error.description)
            }

            override fun onReschedule(requestId: String?, error: ErrorInfo?) {
            }

            override fun onStart(requestId: String?) {
              if (requestId != null)
                listener!!.onUploadStarted(requestId)
            }

            override fun onSuccess(requestId: String?, resultData: MutableMap<Any?, Any?>?) {
              if (requestId != null && resultData != null) {
                listener!!.onUploadSuccess(requestId, resultData)
              }
            }

            override fun onProgress(requestId: String?, bytes: Long, totalBytes: Long) {
              if (requestId != null) {
                // For 512 of 2048 bytes this gives floor(25.0) = 25. If totalBytes is 0 the
                // quotient is NaN or infinite, which toInt turns into 0 or Int.MAX_VALUE.
                val progress = Math.floor(bytes / (totalBytes * 1.0) * 100).toInt()

                listener!!.onUploadProgressUpdate(requestId, progress)

              }
            }

          })
          .dispatch()

    } catch (e: Exception) {
      val fakeId = UUID.randomUUID().toString()
      Handler().postDelayed(object : Runnable {
        override fun run() {

          listener!!.onUploadStarted(fakeId)
          listener!!.onUploadFailed(fakeId, 0, "Chanage file name to english")

        }

      }, 1000)

      return fakeId
    }

  }

  fun uploadPhotoToFolder(
    context: Context,
    path: String,
    folder: String,
    publicId: String
  ): String {
    // For folder avatars and publicId 42 this is donotdelete/avatars/42/, which is sent below as
    // the upload's folder option.
    val cloudinaryPublicId = "$DONOTDELETEFOLDER/$folder/$publicId/"


    // A second init throws IllegalStateException; the trace is printed and the instance already
    // set up is used.
    try {
      MediaManager.init(context, Configuration.getConfigs())
    } catch (e: IllegalStateException) {
      e.printStackTrace()
    }

    return MediaManager.get().upload(path)
        .option("folder", cloudinaryPublicId)
        .callback(object : UploadCallback {
          override fun onError(requestId: String?, error: ErrorInfo?) {
            if (requestId != null && error != null) {
              profilePhotoUploadListener!!.onUploadFailed(requestId, error.description)
            }
          }

          override fun onReschedule(requestId: String?, error: ErrorInfo?) {

          }

          override fun onStart(requestId: String?) {
          }

          override fun onSuccess(requestId: String?, resultData: MutableMap<Any?, Any?>?) {
            if (requestId != null && resultData != null) {
              profilePhotoUploadListener!!.onUploadSuccess(requestId, resultData)
            }
          }

          override fun onProgress(requestId: String?, bytes: Long, totalBytes: Long) {
          }

        })
        .dispatch()
  }

  fun cancel(id: String): Boolean {
    return MediaManager.get().cancelRequest(id)
  }

  /**
   * True only when at least one request was cancelled.
   */
  fun cancelAll(): Boolean {
    return MediaManager.get().cancelAllRequests() > 0
  }
}

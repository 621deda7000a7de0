package com.ralnotor.cloudinary

class CloudinaryUtils {

  companion object {
    fun getTransformedUrl(url: String, width: Double, height: Double): String {
      // A version segment before the last slash becomes w_…,h_…. For example, .../upload/v12/a.jpg
      // at 300×200 gives .../upload/w_300.0,h_200.0/a.jpg. Any other segment, such as upload in
      // .../upload/a.jpg, stays and w_…,h_… follows it. Only that place in the url is rewritten.
      val version = getVersionFromUrl(url)

      if (version != null) {
        val lastSlash = url.lastIndexOf('/')
        val kept = if (version.matches(Regex("v\\d+"))) "" else "$version/"
        return url.replaceRange(lastSlash - version.length, lastSlash, kept + getParameterString(height, width))
      }
      return url
    }

    fun getPublicIdFromUrl(url: String): String {
      // Without a slash the whole url is returned.
      return url.substring(url.lastIndexOf('/') + 1, url.length)
    }

    private fun getParameterString(height: Double, width: Double): String {
      return "w_$width,h_$height"
    }

    private fun getVersionFromUrl(url: String): String? {
      return try {
        // Without a slash, substring throws and null is returned.
        val lastSlash = url.lastIndexOf('/')
        val uploadFolderUrl = url.substring(0, lastSlash)
        val uploadFolderIndex = uploadFolderUrl.lastIndexOf('/') + 1
        url.substring(uploadFolderIndex, lastSlash)
      } catch (e: Exception) {
        null
      }
    }
  }
}

/*
 * Checks how CloudinaryUtils rewrites an image url for a given width and height and reads the
 * public id from it. It covers three cases: a url with a version segment, a bare name with no
 * slash, and an upload url with no version.
 */
package com.ralnotor.cloudinary

import org.junit.Assert.assertEquals
import org.junit.Test

class CloudinaryUtilsTest {

    @Test
    fun transformsTheVersionSegmentAndReadsThePublicId() {
        val url = "http://127.0.0.1:8080/demo/image/upload/v12/cat.jpg"
        // The v12 segment is replaced by w_300.0,h_200.0, with the doubles written as Kotlin
        // prints them. The rest of the url is kept.
        assertEquals("http://127.0.0.1:8080/demo/image/upload/w_300.0,h_200.0/cat.jpg",
            CloudinaryUtils.getTransformedUrl(url, 300.0, 200.0))
        assertEquals("cat.jpg", CloudinaryUtils.getPublicIdFromUrl(url))
        // Without a slash there is no version segment: the url is kept whole.
        assertEquals("cat.jpg", CloudinaryUtils.getTransformedUrl("cat.jpg", 300.0, 200.0))
        assertEquals("cat.jpg", CloudinaryUtils.getPublicIdFromUrl("cat.jpg"))
    }

    @Test
    fun addsTheSizeAfterTheUploadSegmentWhenThereIsNoVersion() {
        assertEquals("http://upload.example/demo/image/upload/w_300.0,h_200.0/cat.jpg",
            CloudinaryUtils.getTransformedUrl("http://upload.example/demo/image/upload/cat.jpg", 300.0, 200.0))
    }
}

// Stand-in for CameraX's androidx.camera.core.ImageProxy: one camera frame given to an analyzer.
// The stand-in's frames are Bitmaps (the real image is an android.media.Image); close() lets the
// next frame in.
package androidx.camera.core

import android.graphics.Bitmap

class ImageProxy internal constructor(val image: Bitmap?, private val onClose: () -> Unit) {
    fun close() {
        onClose()
    }
}

// Stand-in for CameraX's androidx.camera.core.Preview: hands each camera frame to its surface
// provider (a PreviewView shows it).
package androidx.camera.core

import android.graphics.Bitmap

class Preview private constructor() : UseCase() {
    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider = surfaceProvider
    }

    override fun onFrame(frame: Bitmap) {
        provider?.show(frame)
    }

    /** Where the preview's frames go. */
    fun interface SurfaceProvider {
        fun show(frame: Bitmap)
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

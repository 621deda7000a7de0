// Stand-in for CameraX's androidx.camera.core.UseCase: something a camera feeds while bound
// (Preview, ImageAnalysis). Frames here are still pictures, carried as Bitmaps.
package androidx.camera.core

import android.graphics.Bitmap

abstract class UseCase {
    internal abstract fun onFrame(frame: Bitmap)
}

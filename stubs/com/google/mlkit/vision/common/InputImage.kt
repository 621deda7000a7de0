// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: the picture a detector reads.
// Camera frames of the CameraX stand-in are Bitmaps (the real fromMediaImage takes an
// android.media.Image).
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {

    companion object {
        /** The rotation is not applied: the codes read here (QR, Aztec) are read in any orientation. */
        @JvmStatic
        fun fromMediaImage(image: Bitmap, rotationDegrees: Int): InputImage = InputImage(image)
    }
}

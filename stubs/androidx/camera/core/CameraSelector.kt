// Stand-in for CameraX's androidx.camera.core.CameraSelector. The stand-in camera has a single
// lens, so every selector picks it.
package androidx.camera.core

class CameraSelector private constructor() {

    class Builder {
        fun requireLensFacing(lensFacing: Int): Builder = this

        fun build(): CameraSelector = CameraSelector()
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

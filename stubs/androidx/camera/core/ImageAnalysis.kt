// Stand-in for CameraX's androidx.camera.core.ImageAnalysis: gives camera frames to the analyzer
// on its executor, one at a time; frames that come while one is open (not yet closed) are dropped,
// as with STRATEGY_KEEP_ONLY_LATEST.
package androidx.camera.core

import android.graphics.Bitmap
import android.util.Size
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    override fun onFrame(frame: Bitmap) {
        val target = analyzer ?: return
        val runOn = executor ?: return
        if (!frameOpen.compareAndSet(false, true)) {
            return
        }
        runOn.execute {
            target.analyze(ImageProxy(frame) { frameOpen.set(false) })
        }
    }

    interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /** The stand-in camera's frames are the picture's own size, whatever resolution is asked. */
    class Builder {
        fun setTargetResolution(resolution: Size): Builder = this

        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

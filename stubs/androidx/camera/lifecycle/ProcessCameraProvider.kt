// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider. This machine has no
// camera: the stand-in camera films the still picture named by the system property
// "ralnotor.camera.image" (read at every frame; no property or no readable picture: no frame).
// While use cases are bound it feeds them a frame every FRAME_INTERVAL_MS; unbindAll(), or the
// bound lifecycle's end, stops it.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<UseCase>()
    private var timer: Timer? = null

    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase
    ) {
        synchronized(this) {
            bound.addAll(useCases)
            if (timer == null) {
                timer = Timer("stand-in camera", true).apply {
                    schedule(object : TimerTask() {
                        override fun run() {
                            deliverFrame()
                        }
                    }, 0L, FRAME_INTERVAL_MS)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbindAll()
            }
        })
    }

    @Synchronized
    fun unbindAll() {
        bound.clear()
        timer?.cancel()
        timer = null
    }

    private fun deliverFrame() {
        val frame = readPicture() ?: return
        val useCases = synchronized(this) { bound.toList() }
        for (useCase in useCases) {
            useCase.onFrame(frame)
        }
    }

    private fun readPicture(): Bitmap? {
        val path = System.getProperty(IMAGE_PROPERTY) ?: return null
        val picture = try {
            ImageIO.read(File(path))
        } catch (e: IOException) {
            null
        } ?: return null
        val pixels = picture.getRGB(0, 0, picture.width, picture.height, null, 0, picture.width)
        return Bitmap.createBitmap(pixels, picture.width, picture.height, Bitmap.Config.ARGB_8888)
    }

    companion object {
        const val IMAGE_PROPERTY = "ralnotor.camera.image"
        private const val FRAME_INTERVAL_MS = 200L

        private var application: Context? = null
        private var instance: ProcessCameraProvider? = null

        /** One camera per running application; a new Application (a new process) gets a fresh one. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            if (instance == null || application !== context.applicationContext) {
                instance?.unbindAll()
                application = context.applicationContext
                instance = ProcessCameraProvider()
            }
            return ReadyFuture(instance!!)
        }
    }

    /** The camera is ready at once: listeners run straight away on their executor. */
    private class ReadyFuture<V : Any>(private val value: V) : ListenableFuture<V> {
        override fun addListener(listener: Runnable, executor: Executor) {
            executor.execute(listener)
        }

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false

        override fun isCancelled(): Boolean = false

        override fun isDone(): Boolean = true

        override fun get(): V = value

        override fun get(timeout: Long, unit: TimeUnit): V = value
    }
}

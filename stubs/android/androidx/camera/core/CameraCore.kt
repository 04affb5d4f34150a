// Stand-in for CameraX core (androidx.camera:camera-core), which no registry here serves: a device. Only the members
// the app calls. A capture from a bound ImageCapture delivers a plain grey frame, JPEG-encoded in plane 0 as a real
// JPEG capture is.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(0)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

abstract class UseCase {
    var bound = false
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider { fun onSurfaceRequested() }
    private var surfaceProvider: SurfaceProvider? = null
    /**
     * Unlike CameraX, which requests a surface whenever the use case becomes bound, this provider
     * is called only when it is set after binding, and it gets no SurfaceRequest.
     */
    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider; if (bound) provider?.onSurfaceRequested() }
    class Builder { fun build() = Preview() }
}

class ImageCaptureException(message: String) : Exception(message)

interface ImageProxy : AutoCloseable {
    interface PlaneProxy { val buffer: ByteBuffer }
    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
}

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        executor.execute {
            if (!bound) return@execute callback.onError(ImageCaptureException("Not bound to a valid Camera"))
            val frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            callback.onCaptureSuccess(object : ImageProxy {
                override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                    override val buffer: ByteBuffer = ByteBuffer.wrap(jpeg)
                })
                override val width = FRAME_WIDTH
                override val height = FRAME_HEIGHT
                // Closing does nothing here; in CameraX, closing the ImageProxy releases the image
                // so the next capture can use it.
                override fun close() {}
            })
        }
    }

    class Builder { fun build() = ImageCapture() }

    private companion object {
        const val FRAME_WIDTH = 480
        const val FRAME_HEIGHT = 640
    }
}

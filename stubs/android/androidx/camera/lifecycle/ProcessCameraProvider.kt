// Stand-in for CameraX lifecycle (androidx.camera:camera-lifecycle), not served: a device. Only the members the app
// calls; binding marks the use cases live until unbindAll or the owner's destruction.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /** The provider's future, ready at once: listeners run on their executor. */
    class ProviderFuture internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = provider
    }

    /**
     * The selector and the owner's lifecycle state are ignored and no Camera is returned, unlike
     * CameraX, whose use cases run only while the owner is started.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?) {
        useCases.filterNotNull().forEach { it.bound = true; bound += it }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unbindAll() })
    }

    fun unbindAll() {
        bound.forEach { it.bound = false }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()
        @JvmStatic
        fun getInstance(context: Context) = ProviderFuture(instance)
    }
}

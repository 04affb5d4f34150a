// Stand-in for CameraX's PreviewView (androidx.camera:camera-view), not served: a plain frame that shows no picture.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * An empty provider: CameraX's own provider supplies a display surface.
     */
    val surfaceProvider = Preview.SurfaceProvider { }
}

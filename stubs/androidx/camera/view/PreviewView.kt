// Stand-in for CameraX's androidx.camera.view.PreviewView: a view that shows the camera's
// latest frame.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { frame ->
        post { setImageBitmap(frame) }
    }
}

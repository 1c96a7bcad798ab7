// Stand-in for the phone's camera hardware: Robolectric's camera, keeping the cameras that show a
// preview, so that Phone can hand them the picture of its `camera` command.
package console

import android.hardware.Camera
import java.util.concurrent.CopyOnWriteArraySet
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@Implements(Camera::class)
class CameraShadow : ShadowCamera() {
    @Implementation
    override fun startPreview() { super.startPreview(); previewing += this }

    @Implementation
    override fun stopPreview() { previewing -= this; super.stopPreview() }

    @Implementation
    override fun release() { previewing -= this; super.release() }

    /** The preview size the app set. */
    fun previewSize(): Camera.Size = parameters.previewSize

    companion object {
        /** Cameras between startPreview and stopPreview / release. */
        val previewing = CopyOnWriteArraySet<CameraShadow>()
    }
}

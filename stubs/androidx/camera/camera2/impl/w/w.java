// Stand-in for CameraX's camera2 glue (androidx.camera.camera2.impl.compat.CameraManagerCompat in the obfuscated form
// CameraFragment calls): w(context) wraps the device's CameraManager, w() unwraps it.
package androidx.camera.camera2.impl.w;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public final class w {
    private final CameraManager manager;

    private w(CameraManager manager) {
        this.manager = manager;
    }

    /** CameraManagerCompat.from. */
    public static w w(Context context) {
        return new w((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    }

    /** unwrap. */
    public CameraManager w() {
        return manager;
    }
}

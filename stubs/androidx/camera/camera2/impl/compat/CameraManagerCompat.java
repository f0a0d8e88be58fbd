// Stand-in for CameraX's camera2 glue (androidx.camera.camera2.impl.compat): from(context) wraps the device's
// CameraManager, unwrap() gives it back.
package androidx.camera.camera2.impl.compat;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public final class CameraManagerCompat {
    private final CameraManager manager;

    private CameraManagerCompat(CameraManager manager) {
        this.manager = manager;
    }

    public static CameraManagerCompat from(Context context) {
        return new CameraManagerCompat((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
    }

    public CameraManager unwrap() {
        return manager;
    }
}

// Stand-in for CameraX (androidx.camera.core, an early alpha in the obfuscated form CameraFragment calls): the base of
// every use case. CameraX binds it to the stand-in camera device and tells its event listener as a camera would.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

public abstract class UseCase {

    /** Event listener: w(cameraId) when the use case is bound to a camera, w() when it is unbound. */
    public interface w {
        void w(String cameraId);

        void w();
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final w listener;
    CameraX.LensFacing lens;
    String cameraId;

    UseCase(CameraX.LensFacing lens, w listener) {
        this.lens = lens;
        this.listener = listener;
    }

    /** Clears what the use case holds; it can no longer be bound. */
    public void w() {
    }

    void onBind(String id) {
        cameraId = id;
        if (listener != null) MAIN.post(() -> listener.w(id));
    }

    void onUnbind() {
        cameraId = null;
        if (listener != null) MAIN.post(listener::w);
    }
}

// Stand-in for CameraX (androidx.camera.core, an early alpha, the form CameraFragment calls): the base of every use case. CameraX binds it to the stand-in camera device and tells its event listener as a camera would.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

public abstract class UseCase {

    /** Told when the use case is bound to a camera and when it is unbound. */
    public interface EventListener {
        void onBind(String cameraId);

        void onUnbind();
    }

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final EventListener listener;
    CameraX.LensFacing lens;
    String cameraId;

    UseCase(CameraX.LensFacing lens, EventListener listener) {
        this.lens = lens;
        this.listener = listener;
    }

    /** Clears what the use case holds; it can no longer be bound. */
    public void clear() {
    }

    void onBind(String id) {
        cameraId = id;
        if (listener != null) MAIN.post(() -> listener.onBind(id));
    }

    void onUnbind() {
        cameraId = null;
        if (listener != null) MAIN.post(listener::onUnbind);
    }
}

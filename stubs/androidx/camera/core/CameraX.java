// Stand-in for CameraX (androidx.camera.core, an early alpha, the form CameraFragment calls). The releases that Maven
// Central serves have another API, so the library is written here as a stand-in for the camera device: a back camera "0"
// and a front camera "1" that see one scene, drawn by frame(); it binds use cases to a lifecycle and unbinds them when that
// lifecycle ends.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Rational;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CameraX {

    public enum LensFacing {
        FRONT, BACK
    }

    private static final Map<UseCase, LifecycleOwner> BOUND = new LinkedHashMap<>();

    private CameraX() {
    }

    /** The id of the device's camera facing that way. */
    public static String getCameraWithLensFacing(LensFacing lens) throws CameraInfoUnavailableException {
        if (lens == null) throw new CameraInfoUnavailableException("No lens facing given");
        // Fixed ids are given without asking the device, unlike CameraX, which looks through the
        // camera2 characteristics for a camera with that facing and throws when none has it.
        return lens == LensFacing.BACK ? "0" : "1";
    }

    /** Opens the camera of each use case's lens and starts it; ended with the lifecycle. */
    public static void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        }
        for (UseCase useCase : useCases) {
            if (useCase == null || BOUND.containsKey(useCase)) continue;
            BOUND.put(useCase, owner);
            try {
                useCase.onBind(getCameraWithLensFacing(useCase.lens));
            } catch (CameraInfoUnavailableException e) {
                throw new IllegalArgumentException(e);
            }
        }
        owner.getLifecycle().addObserver(new Unbinder(owner));
    }

    /** Unbinds the use cases of a lifecycle when it ends. */
    static final class Unbinder implements LifecycleObserver {
        private final LifecycleOwner owner;

        Unbinder(LifecycleOwner owner) {
            this.owner = owner;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            ArrayList<UseCase> owned = new ArrayList<>();
            for (Map.Entry<UseCase, LifecycleOwner> entry : BOUND.entrySet()) {
                if (entry.getValue() == owner) owned.add(entry.getKey());
            }
            unbind(owned.toArray(new UseCase[0]));
            owner.getLifecycle().removeObserver(this);
        }
    }

    public static boolean isBound(UseCase useCase) {
        return useCase != null && BOUND.containsKey(useCase);
    }

    public static void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase != null && BOUND.remove(useCase) != null) useCase.onUnbind();
        }
    }

    public static void unbindAll() {
        unbind(BOUND.keySet().toArray(new UseCase[0]));
    }

    /**
     * What the stand-in camera sees: a face (light oval, two dark eyes, a mouth) before a plain wall, 480 px wide and
     * as high as the aspect ratio (width:height) asks; null keeps 3:4.
     */
    static Bitmap frame(Rational aspect) {
        int width = 480;
        int height = aspect == null || aspect.floatValue() <= 0 ? 640 : Math.round(width / aspect.floatValue());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(70, 90, 120));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = width / 2f, cy = height / 2f, face = width * 0.28f;
        paint.setColor(Color.rgb(230, 190, 160));
        canvas.drawOval(new RectF(cx - face, cy - face * 1.3f, cx + face, cy + face * 1.3f), paint);
        paint.setColor(Color.rgb(40, 30, 30));
        canvas.drawCircle(cx - face * 0.4f, cy - face * 0.25f, face * 0.1f, paint);
        canvas.drawCircle(cx + face * 0.4f, cy - face * 0.25f, face * 0.1f, paint);
        paint.setColor(Color.rgb(150, 60, 60));
        canvas.drawRect(cx - face * 0.35f, cy + face * 0.55f, cx + face * 0.35f, cy + face * 0.65f, paint);
        return bitmap;
    }
}

/*
 * Static helpers shared by the camera tests; the class keeps no state of its own. install() writes
 * permissions and cameras into Robolectric's shadows of the application and camera manager, so it
 * must run before a camera activity is built. await() polls a condition while advancing the main
 * looper, and picture() writes a synthetic JPEG into the app's cache directory.
 */
package com.syneno.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the camera tests share: a device with a back and a front camera, waiting for work, pictures. */
final class CameraDevice {
    private CameraDevice() {
    }

    /** Grants the camera screen's permissions and gives the device its two cameras. */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Audio permission is granted along with camera permission because the camera screen also
        // records video.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager manager = app.getSystemService(CameraManager.class);
        addCamera(manager, "0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera(manager, "1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    private static void addCamera(CameraManager manager, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // Both cameras report a 4000 by 3000 sensor, a 4:3 ratio, and allow up to 4x digital zoom.
        shadow.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Runs the main looper (and lets worker threads run) until done, for at most 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper's clock 50 ms and also sleeps 50 ms of real time, so
        // worker threads get real time to run; 400 rounds give the 20 s limit. A condition that
        // already holds returns at once.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more after the last round, so one that turns true in the
        // final round still passes.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A face (light oval, dark eyes) before a plain wall, written as a JPEG; blank leaves only the wall. */
    static File picture(String name, boolean blank) throws Exception {
        // The picture is portrait, 480 wide by 640 high, on a wall of (70, 90, 120).
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(70, 90, 120));
        if (!blank) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(230, 190, 160));
            // The face spans x 110..370 and y 150..490. The eyes sit at y 290, x 190 and 290, with
            // radius 14. Its blue of 160 differs from the wall's 120 by 40, above the detector
            // shadow's tolerance of 24.
            canvas.drawOval(new RectF(110, 150, 370, 490), paint);
            paint.setColor(Color.rgb(40, 30, 30));
            canvas.drawCircle(190, 290, 14, paint);
            canvas.drawCircle(290, 290, 14, paint);
        }
        // A second call with the same name overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}

// Stand-in for CameraX (androidx.camera.core): the still-capture use case in the obfuscated form CameraFragment calls. While
// bound, takePicture writes the stand-in camera's frame as a JPEG to the given file off the main thread and calls the
// listener on the main thread, as the library does.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCapture extends UseCase {

    public enum CaptureMode {
        MAX_QUALITY, MIN_LATENCY
    }

    public enum UseCaseError {
        UNKNOWN_ERROR, FILE_IO_ERROR
    }

    /** OnImageSavedListener: w(error, message, cause) = onError, w(file) = onImageSaved. */
    public interface v {
        void w(UseCaseError error, String message, Throwable cause);

        void w(File file);
    }

    /** Metadata; w = isReversedHorizontal. */
    public static final class g {
        public boolean w;
    }

    static final Executor IO = Executors.newSingleThreadExecutor();

    private final jK config;
    private FlashMode flashMode;

    public ImageCapture(jK config) {
        super(config.lens, config.listener);
        this.config = config;
        this.flashMode = config.flashMode;
    }

    /** setFlashMode. */
    public void w(FlashMode mode) {
        flashMode = mode;
    }

    /** setTargetRotation. */
    public void w(int rotation) {
        config.rotation = rotation;
    }

    /** takePicture. */
    public void w(File file, v listener) {
        if (!CameraX.w(this)) {
            MAIN.post(() -> listener.w(UseCaseError.UNKNOWN_ERROR, "Not bound to a camera", null));
            return;
        }
        IO.execute(() -> {
            Bitmap frame = CameraX.frame(config.aspect);
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
                MAIN.post(() -> listener.w(file));
            } catch (IOException e) {
                MAIN.post(() -> listener.w(UseCaseError.FILE_IO_ERROR, "Failed to write " + file, e));
            } finally {
                frame.recycle();
            }
        });
    }
}

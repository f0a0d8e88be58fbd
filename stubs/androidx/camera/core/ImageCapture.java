// Stand-in for CameraX (androidx.camera.core): the still-capture use case. While bound, takePicture writes the
// stand-in camera's frame as a JPEG to the given file off the main thread and calls the listener on the main thread,
// as the library does.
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

    public interface OnImageSavedListener {
        void onError(UseCaseError error, String message, Throwable cause);

        void onImageSaved(File file);
    }

    public static final class Metadata {
        public boolean isReversedHorizontal;
    }

    static final Executor IO = Executors.newSingleThreadExecutor();

    private final ImageCaptureConfig config;
    private FlashMode flashMode;

    public ImageCapture(ImageCaptureConfig config) {
        super(config.lens, config.listener);
        this.config = config;
        this.flashMode = config.flashMode;
    }

    /**
     * Only stored; captures never fire a flash, unlike CameraX, which sets the camera's flash by
     * this mode.
     */
    public void setFlashMode(FlashMode mode) {
        flashMode = mode;
    }

    public void setTargetRotation(int rotation) {
        config.rotation = rotation;
    }

    public void takePicture(File file, OnImageSavedListener listener) {
        if (!CameraX.isBound(this)) {
            MAIN.post(() -> listener.onError(UseCaseError.UNKNOWN_ERROR, "Not bound to a camera", null));
            return;
        }
        IO.execute(() -> {
            Bitmap frame = CameraX.frame(config.aspect);
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
                MAIN.post(() -> listener.onImageSaved(file));
            } catch (IOException e) {
                MAIN.post(() -> listener.onError(UseCaseError.FILE_IO_ERROR, "Failed to write " + file, e));
            } finally {
                frame.recycle();
            }
        });
    }
}

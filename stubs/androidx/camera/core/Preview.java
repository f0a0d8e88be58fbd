// Stand-in for CameraX (androidx.camera.core): the preview use case. Once bound with an output listener it hands
// over a SurfaceTexture and draws the stand-in camera's frame into it.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

public class Preview extends UseCase {

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public static final class PreviewOutput {
        private final SurfaceTexture surfaceTexture;
        private final Size textureSize;

        PreviewOutput(SurfaceTexture surfaceTexture, Size textureSize) {
            this.surfaceTexture = surfaceTexture;
            this.textureSize = textureSize;
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        public Size getTextureSize() {
            return textureSize;
        }
    }

    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;
    private SurfaceTexture texture;
    private boolean torch;
    private Rect crop;

    public Preview(PreviewConfig config) {
        super(config.lens, null);
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
        if (listener != null && cameraId != null) publish();
    }

    public OnPreviewOutputUpdateListener getOnPreviewOutputUpdateListener() {
        return listener;
    }

    /**
     * Torch and zoom are only stored and never change the frame, unlike CameraX, which sets them
     * on the camera.
     */
    public void enableTorch(boolean torch) {
        this.torch = torch;
    }

    /** The sensor crop the preview shows. */
    public void zoom(Rect crop) {
        this.crop = crop;
    }

    public void setTargetRotation(int rotation) {
        config.rotation = rotation;
    }

    @Override
    public void clear() {
        listener = null;
        if (texture != null) texture.release();
        texture = null;
    }

    @Override
    void onBind(String id) {
        super.onBind(id);
        if (listener != null) publish();
    }

    private void publish() {
        // One still frame per publish, unlike CameraX, which streams camera frames into the
        // texture.
        Bitmap frame = CameraX.frame(config.aspect);
        SurfaceTexture output = new SurfaceTexture(false);
        output.setDefaultBufferSize(frame.getWidth(), frame.getHeight());
        texture = output;
        OnPreviewOutputUpdateListener target = listener;
        MAIN.post(() -> {
            // A preview cleared or published again meanwhile no longer takes this frame.
            if (texture != output) return;
            target.onUpdated(new PreviewOutput(output, new Size(frame.getWidth(), frame.getHeight())));
            Surface surface = new Surface(output);
            if (surface.isValid()) {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(frame, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
            }
            surface.release();
        });
    }
}

// Stand-in for CameraX (androidx.camera.core): the preview use case in the obfuscated form CameraFragment calls. Once bound
// with an output listener it hands over a SurfaceTexture and draws the stand-in camera's frame into it.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

public class Preview extends UseCase {

    /** OnPreviewOutputUpdateListener: w(output) = onUpdated. */
    public interface L {
        void w(PreviewOutput output);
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

    private final Pw config;
    private L listener;
    private SurfaceTexture texture;
    private boolean torch;
    private Rect crop;

    public Preview(Pw config) {
        super(config.lens, null);
        this.config = config;
    }

    /** setOnPreviewOutputUpdateListener. */
    public void w(L listener) {
        this.listener = listener;
        if (listener != null && cameraId != null) publish();
    }

    /** getOnPreviewOutputUpdateListener. */
    public L L() {
        return listener;
    }

    /** enableTorch. */
    public void w(boolean torch) {
        this.torch = torch;
    }

    /** zoom: the sensor crop the preview shows. */
    public void w(Rect crop) {
        this.crop = crop;
    }

    /** setTargetRotation. */
    public void w(int rotation) {
        config.rotation = rotation;
    }

    @Override
    public void w() {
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
        Bitmap frame = CameraX.frame(config.aspect);
        SurfaceTexture output = new SurfaceTexture(false);
        output.setDefaultBufferSize(frame.getWidth(), frame.getHeight());
        texture = output;
        L target = listener;
        MAIN.post(() -> {
            // A preview cleared or published again meanwhile no longer takes this frame.
            if (texture != output) return;
            target.w(new PreviewOutput(output, new Size(frame.getWidth(), frame.getHeight())));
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

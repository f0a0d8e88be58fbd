// Stand-in for CameraX (androidx.camera.core): the analysis use case. While bound with an analyzer, it hands the
// analyzer the stand-in camera's frame on the configured handler.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import java.nio.ByteBuffer;

public class ImageAnalysis extends UseCase {

    public enum ImageReaderMode {
        ACQUIRE_LATEST_IMAGE, ACQUIRE_NEXT_IMAGE
    }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    /** A frame: its luminance (Y) plane. */
    public static final class ImageProxy {
        private final ByteBuffer luminance;
        private final long timestamp;

        ImageProxy(ByteBuffer luminance, long timestamp) {
            this.luminance = luminance;
            this.timestamp = timestamp;
        }

        public ByteBuffer getBuffer() {
            return luminance;
        }

        /** Nanoseconds. */
        public long getTimestamp() {
            return timestamp;
        }
    }

    private final ImageAnalysisConfig config;
    private Analyzer analyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
        super(config.lens, null);
        this.config = config;
    }

    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    public void setTargetRotation(int rotation) {
        config.rotation = rotation;
    }

    @Override
    void onBind(String id) {
        super.onBind(id);
        Analyzer target = analyzer;
        // One frame only, once per bind, and none when the analyzer is set after binding, unlike
        // CameraX, which keeps feeding frames to the analyzer while bound.
        if (target == null) return;
        Bitmap frame = CameraX.frame(null);
        ByteBuffer luminance = ByteBuffer.allocate(frame.getWidth() * frame.getHeight());
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                int c = frame.getPixel(x, y);
                luminance.put((byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000));
            }
        }
        luminance.rewind();
        ImageProxy image = new ImageProxy(luminance, System.nanoTime());
        (config.handler != null ? config.handler : MAIN).post(() -> target.analyze(image, config.rotation * 90));
    }
}

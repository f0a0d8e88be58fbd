// Stand-in for CameraX (androidx.camera.core): the analysis use case's configuration, made by its Builder.
package androidx.camera.core;

import android.os.Handler;

public final class ImageAnalysisConfig {
    CameraX.LensFacing lens = CameraX.LensFacing.BACK;
    Handler handler;
    ImageAnalysis.ImageReaderMode mode = ImageAnalysis.ImageReaderMode.ACQUIRE_NEXT_IMAGE;
    int rotation;

    public static final class Builder {
        private final ImageAnalysisConfig config = new ImageAnalysisConfig();

        public Builder setLensFacing(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        public Builder setCallbackHandler(Handler handler) {
            config.handler = handler;
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            config.mode = mode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            config.rotation = rotation;
            return this;
        }

        /**
         * Returns the builder's own object, unlike CameraX, whose built config is fixed.
         */
        public ImageAnalysisConfig build() {
            return config;
        }
    }
}

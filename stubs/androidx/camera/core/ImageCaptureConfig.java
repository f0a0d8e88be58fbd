// Stand-in for CameraX (androidx.camera.core): the still capture's configuration, made by its Builder.
package androidx.camera.core;

import android.util.Rational;

public final class ImageCaptureConfig {
    CameraX.LensFacing lens = CameraX.LensFacing.BACK;
    ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;
    Rational aspect;
    int rotation;
    FlashMode flashMode = FlashMode.OFF;
    UseCase.EventListener listener;

    public static final class Builder {
        private final ImageCaptureConfig config = new ImageCaptureConfig();

        public Builder setLensFacing(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        public Builder setCaptureMode(ImageCapture.CaptureMode mode) {
            config.captureMode = mode;
            return this;
        }

        public Builder setTargetAspectRatio(Rational aspect) {
            config.aspect = aspect;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            config.rotation = rotation;
            return this;
        }

        public Builder setFlashMode(FlashMode mode) {
            config.flashMode = mode;
            return this;
        }

        public Builder setUseCaseEventListener(UseCase.EventListener listener) {
            config.listener = listener;
            return this;
        }

        /**
         * Gives the builder's own config, so later setters still change it; CameraX's build()
         * makes a snapshot instead.
         */
        public ImageCaptureConfig build() {
            return config;
        }
    }
}

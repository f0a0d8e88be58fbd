// Stand-in for CameraX (androidx.camera.core): ImageCaptureConfig in the obfuscated form CameraFragment calls; jK.w is its Builder.
package androidx.camera.core;

import android.util.Rational;

public final class jK {
    CameraX.LensFacing lens = CameraX.LensFacing.BACK;
    ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;
    Rational aspect;
    int rotation;
    FlashMode flashMode = FlashMode.OFF;
    UseCase.w listener;

    public static final class w {
        private final jK config = new jK();

        /** setLensFacing. */
        public w w(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        /** setCaptureMode. */
        public w w(ImageCapture.CaptureMode mode) {
            config.captureMode = mode;
            return this;
        }

        /** setTargetAspectRatio. */
        public w w(Rational aspect) {
            config.aspect = aspect;
            return this;
        }

        /** setTargetRotation. */
        public w w(int rotation) {
            config.rotation = rotation;
            return this;
        }

        /** setFlashMode. */
        public w w(FlashMode mode) {
            config.flashMode = mode;
            return this;
        }

        /** setUseCaseEventListener. */
        public w w(UseCase.w listener) {
            config.listener = listener;
            return this;
        }

        /** build. */
        public jK J() {
            return config;
        }
    }
}

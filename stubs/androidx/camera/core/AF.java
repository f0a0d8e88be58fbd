// Stand-in for CameraX (androidx.camera.core): ImageAnalysisConfig in the obfuscated form CameraFragment calls; AF.w is its Builder.
package androidx.camera.core;

import android.os.Handler;

public final class AF {
    CameraX.LensFacing lens = CameraX.LensFacing.BACK;
    Handler handler;
    ImageAnalysis.ImageReaderMode mode = ImageAnalysis.ImageReaderMode.ACQUIRE_NEXT_IMAGE;
    int rotation;

    public static final class w {
        private final AF config = new AF();

        /** setLensFacing. */
        public w w(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        /** setCallbackHandler. */
        public w w(Handler handler) {
            config.handler = handler;
            return this;
        }

        /** setImageReaderMode. */
        public w w(ImageAnalysis.ImageReaderMode mode) {
            config.mode = mode;
            return this;
        }

        /** setTargetRotation. */
        public w J(int rotation) {
            config.rotation = rotation;
            return this;
        }

        /** build. */
        public AF J() {
            return config;
        }
    }
}

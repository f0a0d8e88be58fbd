// Stand-in for CameraX (androidx.camera.core): PreviewConfig in the obfuscated form CameraFragment calls; Pw.w is its Builder.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class Pw {
    CameraX.LensFacing lens = CameraX.LensFacing.BACK;
    Size resolution;
    Rational aspect;
    int rotation;

    public static final class w {
        private final Pw config = new Pw();

        /** setLensFacing. */
        public w w(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        /** setTargetResolution. */
        public w w(Size resolution) {
            config.resolution = resolution;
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

        /** build. */
        public Pw J() {
            return config;
        }
    }
}

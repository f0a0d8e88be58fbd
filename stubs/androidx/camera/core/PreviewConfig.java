// Stand-in for CameraX (androidx.camera.core): the preview's configuration, made by its Builder.
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {
    CameraX.LensFacing lens = CameraX.LensFacing.BACK;
    Size resolution;
    Rational aspect;
    int rotation;

    public static final class Builder {
        private final PreviewConfig config = new PreviewConfig();

        public Builder setLensFacing(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        /**
         * Never read; frames stay 480 px wide, unlike CameraX, which picks an output size near
         * this.
         */
        public Builder setTargetResolution(Size resolution) {
            config.resolution = resolution;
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

        public PreviewConfig build() {
            return config;
        }
    }
}

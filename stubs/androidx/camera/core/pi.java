// Stand-in for CameraX (androidx.camera.core): VideoCaptureConfig in the obfuscated form CameraFragment calls; pi.w is its Builder.
package androidx.camera.core;

import android.util.Rational;

public final class pi {
    CameraX.LensFacing lens = CameraX.LensFacing.BACK;
    int audioSource;
    int audioBitRate;
    int audioSampleRate;
    int audioChannels;
    int frameRate = 30;
    int bitRate;
    int iFrameInterval;
    Rational aspect;
    int rotation;
    UseCase.w listener;

    public static final class w {
        private final pi config = new pi();

        /** setLensFacing. */
        public w w(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        /** setAudioRecordSource. */
        public w v(int source) {
            config.audioSource = source;
            return this;
        }

        /** setAudioBitRate. */
        public w g(int bitRate) {
            config.audioBitRate = bitRate;
            return this;
        }

        /** setAudioSampleRate. */
        public w X(int sampleRate) {
            config.audioSampleRate = sampleRate;
            return this;
        }

        /** setAudioChannelCount. */
        public w W(int channels) {
            config.audioChannels = channels;
            return this;
        }

        /** setVideoFrameRate. */
        public w w(int frameRate) {
            config.frameRate = frameRate;
            return this;
        }

        /** setBitRate. */
        public w J(int bitRate) {
            config.bitRate = bitRate;
            return this;
        }

        /** setIFrameInterval. */
        public w L(int interval) {
            config.iFrameInterval = interval;
            return this;
        }

        /** setTargetAspectRatio. */
        public w w(Rational aspect) {
            config.aspect = aspect;
            return this;
        }

        /** setTargetRotation. */
        public w x(int rotation) {
            config.rotation = rotation;
            return this;
        }

        /** setUseCaseEventListener. */
        public w w(UseCase.w listener) {
            config.listener = listener;
            return this;
        }

        /** build. */
        public pi J() {
            return config;
        }
    }
}

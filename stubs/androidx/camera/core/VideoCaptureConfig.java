// Stand-in for CameraX (androidx.camera.core): the video capture's configuration, made by its Builder.
package androidx.camera.core;

import android.util.Rational;

public final class VideoCaptureConfig {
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
    UseCase.EventListener listener;

    public static final class Builder {
        private final VideoCaptureConfig config = new VideoCaptureConfig();

        public Builder setLensFacing(CameraX.LensFacing lens) {
            config.lens = lens;
            return this;
        }

        public Builder setAudioRecordSource(int source) {
            config.audioSource = source;
            return this;
        }

        public Builder setAudioBitRate(int bitRate) {
            config.audioBitRate = bitRate;
            return this;
        }

        public Builder setAudioSampleRate(int sampleRate) {
            config.audioSampleRate = sampleRate;
            return this;
        }

        public Builder setAudioChannelCount(int channels) {
            config.audioChannels = channels;
            return this;
        }

        public Builder setVideoFrameRate(int frameRate) {
            config.frameRate = frameRate;
            return this;
        }

        public Builder setBitRate(int bitRate) {
            config.bitRate = bitRate;
            return this;
        }

        public Builder setIFrameInterval(int interval) {
            config.iFrameInterval = interval;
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

        public Builder setUseCaseEventListener(UseCase.EventListener listener) {
            config.listener = listener;
            return this;
        }

        /**
         * Returns the builder's own config, so setters called after build still change it, unlike
         * CameraX, whose build makes a new config from the builder's options.
         */
        public VideoCaptureConfig build() {
            return config;
        }
    }
}

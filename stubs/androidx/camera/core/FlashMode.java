// Stand-in for CameraX (androidx.camera.core): flash mode of a still capture.
package androidx.camera.core;

public enum FlashMode {
    AUTO, ON, OFF
}

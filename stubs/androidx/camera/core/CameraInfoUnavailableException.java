// Stand-in for CameraX (androidx.camera.core): thrown when no camera of the stand-in device faces the asked way.
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
    public CameraInfoUnavailableException(String message) {
        super(message);
    }
}

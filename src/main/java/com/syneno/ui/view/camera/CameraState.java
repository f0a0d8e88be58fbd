/*
 * Singleton that exposes integer codes for camera states through getters: 0 for off, 2 for on, 3
 * for focus, 5 for locked, 7 for capture and -1 for unknown.
 */
package com.syneno.ui.view.camera;

public final class CameraState {

    private static final int OFF = 0;

    private static final int PREVIEW = 1;

    private static int ON = 2;

    private static int FOCUS = 3;

    private static final int STARTING = 4;

    private static int LOCKED = 5;

    private static final int STOPPING = 6;

    private static int CAPTURE = 7;

    private static final int ERROR = 8;

    private static int UNKNOWN = -1;

    /**
     * The only instance, since the constructor is private; the getters are instance methods, so
     * callers reach them through INSTANCE.
     */
    public static final CameraState INSTANCE = new CameraState();

    private CameraState() {
    }

    public final int getStateUnknown() {
        return UNKNOWN;
    }

    public final int getStateOff() {
        return OFF;
    }

    public final int getStateOn() {
        return ON;
    }

    public final int getStateFocus() {
        return FOCUS;
    }

    public final int getStateLocked() {
        return LOCKED;
    }

    public final int getStateCapture() {
        return CAPTURE;
    }
}

/*
 * Callbacks for camera gestures: taking a picture, starting or stopping recording, and scaling.
 */
package com.syneno.ui.view.camera;

import android.view.MotionEvent;

public interface CameraTouchListener {

    void onStopRecording();

    void onScale(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    void onTakePicture();
    void onStartRecording();
}

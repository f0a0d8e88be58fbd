/*
 * Callbacks for a camera opening, closing or changing, with the view path except on close.
 */
package com.syneno.ui.view.camera;

import com.syneno.ui.view.camera.model.ViewPath;

/**
 * Listener for camera state changes
 */
public interface CameraStateListener {

    void onCameraOpened(ViewPath viewPath);

    void onCameraClosed();

    void onCameraChanged(ViewPath viewPath);
}

package com.syneno.ui.view.camera;

import com.syneno.ui.view.camera.model.ViewPath;

/**
 * Receive the camera event
 */
public interface CameraEventListener {

    /**
     * Called with the path of the camera view the event belongs to.
     */
    void onCameraEvent(ViewPath viewPath);
}

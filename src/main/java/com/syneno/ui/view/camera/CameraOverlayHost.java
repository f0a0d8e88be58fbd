package com.syneno.ui.view.camera;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.syneno.ui.view.camera.model.ViewPath;

/**
 * This delegate is used to create view for camera
 */
public interface CameraOverlayHost {

    /**
     * @return The rectangular region of the content view of video
     */
    Rect getVideoRect();

    /**
     * @param viewPath The path of view
     * @return The rectangular region of the view created for the given path
     */
    RectF getOverlayRect(ViewPath viewPath);

    /**
     * @param viewPath The path of view
     * @return The view created for the given path
     */
    View createOverlayView(ViewPath viewPath);
}

package com.syneno.ui.view.camera.model;

/** Names a view of the camera screen in the camera listener callbacks. */
public class ViewPath {
}

/*
 * Callback contract a sign view queries for the bitmap it draws over and for where each marker
 * type currently sits.
 */
package com.syneno.function.edit.ui;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Gives sign views the face bitmap and the current point of each sign, in bitmap pixels.
 */
public interface SignFaceProvider {
    Bitmap getBackgroundFace();

    Point getSignPoint(SignView.MarkerType type);
}

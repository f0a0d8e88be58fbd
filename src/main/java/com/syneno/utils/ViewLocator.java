/*
 * Builds RectF bounds from a view's current width and height, placed either at its position on
 * screen or at the origin.
 */
package com.syneno.utils;

import android.graphics.RectF;
import android.view.View;

/**
 * Rects of views: on screen, and in the view's own coordinates.
 */
public final class ViewLocator {
    private ViewLocator() {
    }

    public static RectF getRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // A 50x30 view at screen point (100, 200) gives (100, 200, 150, 230). The size is the
        // unscaled layout size.
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static RectF getViewRect(View view) {
        return new RectF(0, 0, view.getWidth(), view.getHeight());
    }
}

/*
 * Resolves strings, arrays, colours, drawables and dimensions by resource id through the held
 * application context.
 */
package com.android.absbase.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.android.absbase.ContextHolder;

/** Reads resources through the application context. */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    private static Resources res() {
        // Every lookup goes through ContextHolder, so it must be set first; an unknown id throws
        // Resources.NotFoundException.
        return ContextHolder.getContext().getResources();
    }

    public static String getString(int id) {
        return res().getString(id);
    }

    public static String[] getStringArray(int id) {
        return res().getStringArray(id);
    }

    public static int[] getIntArray(int id) {
        return res().getIntArray(id);
    }

    public static int getColor(int id) {
        // Themed colours resolve against the application's theme, not an activity's.
        return ContextCompat.getColor(ContextHolder.getContext(), id);
    }

    public static Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(ContextHolder.getContext(), id);
    }

    public static float getDimension(int id) {
        // Pixels as a float, scaled from dp or sp as the resource defines.
        return res().getDimension(id);
    }
}

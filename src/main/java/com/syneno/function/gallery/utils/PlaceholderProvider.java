/*
 * Lazy holder for the two cell-mark bitmaps: getInstance makes one shared instance, and each
 * getter decodes its drawable on its first call and returns that same bitmap afterwards.
 */
package com.syneno.function.gallery.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.absbase.ContextHolder;
import com.syneno.R;

/**
 * The small marks drawn on gallery cells: one for videos, one for pictures this app made. Each is
 * decoded once and shared by all cells.
 */
public final class PlaceholderProvider {
    private static PlaceholderProvider instance;
    private Bitmap videoMark;
    private Bitmap imageMark;

    private PlaceholderProvider() {
    }

    public static synchronized PlaceholderProvider getInstance() {
        // Created under the class lock on the first call.
        if (instance == null) instance = new PlaceholderProvider();
        return instance;
    }

    public Bitmap getVideoMark() {
        if (videoMark == null) {
            // If decoding yields null, the field stays null and the next call tries again.
            videoMark = BitmapFactory.decodeResource(ContextHolder.getContext().getResources(), R.drawable.gallery_video_mark);
        }
        return videoMark;
    }

    public Bitmap getImageMark() {
        if (imageMark == null) {
            imageMark = BitmapFactory.decodeResource(ContextHolder.getContext().getResources(), R.drawable.gallery_image_mark);
        }
        return imageMark;
    }
}

package com.syneno.utils;

import android.graphics.Bitmap;

import com.syneno.media.BitmapLoader;

/** Another name for the bitmap helpers of {@link BitmapLoader}. */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap decodeFile(String path) {
        return BitmapLoader.loadBitmap(path, -1, -1);
    }

    public static Bitmap scale(Bitmap src, int width, int height) {
        return Bitmap.createScaledBitmap(src, width, height, true);
    }
}

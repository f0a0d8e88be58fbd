package com.syneno.function.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.syneno.function.orientation.BitmapLoader;
import com.syneno.utils.ImageSaver;

/** Another name for the save/name/thumbnail helpers of {@link BitmapLoader}. */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static boolean saveBitmap(Context context, Bitmap bitmap, String dir, String name, ImageSaver.SaveCallback callback) {
        return BitmapLoader.saveBitmap(context, bitmap, dir, name, callback);
    }

    public static String formatTime(long time) {
        return BitmapLoader.formatFileName(time);
    }

    public static Bitmap transform(Bitmap bitmap, int rotation, int width, int height, boolean filter) {
        return BitmapLoader.createThumbnail(bitmap, rotation, width, height, filter);
    }
}

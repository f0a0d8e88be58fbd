/*
 * decodeFile and save forward unchanged to BitmapLoader, while scale and toRoundCorner each return
 * a new bitmap and leave src for the caller to recycle.
 */
package com.syneno.media;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** Bitmap helpers; decoding and saving are {@link BitmapLoader}'s. */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    public static Bitmap decodeFile(String path, int maxW, int maxH) {
        return BitmapLoader.loadBitmap(path, maxW, maxH);
    }

    public static boolean save(Bitmap bitmap, String path, int quality) {
        return BitmapLoader.saveBitmap(bitmap, path, quality);
    }

    /** Scales by sx, sy (negative mirrors); null in, null out. */
    public static Bitmap scale(Bitmap src, float sx, float sy) {
        if (src == null) {
            return null;
        }
        Matrix m = new Matrix();
        m.postScale(sx, sy);
        // Example: sx -1 with sy 1 mirrors horizontally at the same size; sx 2 with sy 2 doubles
        // each side.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    /** A copy of src with corners rounded by radius px; null in, null out. */
    public static Bitmap toRoundCorner(Bitmap src, float radius) {
        if (src == null) {
            return null;
        }
        // ARGB_8888 gives the output an alpha channel, so the area outside the rounded rectangle
        // stays transparent; a radius of 0 draws a plain copy.
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rectangle matches the bitmap's size, so the shader paints src pixel for pixel at the
        // same coordinates.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }
}

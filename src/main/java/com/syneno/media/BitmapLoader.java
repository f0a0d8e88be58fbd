/*
 * Decoding runs in two passes: a bounds-only pass feeds setSampleSize, then the real decode, then
 * readDegree decides whether loadBitmap rotates the result. saveBitmap writes JPEG files, and load
 * and save are plain aliases of loadBitmap and saveBitmap.
 */
package com.syneno.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Decodes image files (sampled to a size, turned upright by their EXIF data), scales and saves bitmaps. */
public final class BitmapLoader {
    private BitmapLoader() {
    }

    /** Decodes path; maxW/maxH -1 = full size, else sampled down to about that size. Null on failure. */
    public static Bitmap loadBitmap(String path, int maxW, int maxH) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass fills outWidth and outHeight without allocating pixels; the flag must be
        // cleared again or the second decode would also return no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        // Any non-positive bound, not only -1, keeps inSampleSize at its default and decodes at
        // full size; sampling compares the stored, unrotated size.
        if (maxW > 0 && maxH > 0) {
            setSampleSize(options, maxW, maxH);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int degree = readDegree(path);
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // createBitmap may hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    public static Bitmap load(String path, int maxW, int maxH) {
        return loadBitmap(path, maxW, maxH);
    }

    /** Rotation the image's EXIF data asks for, in degrees. */
    public static int readDegree(String path) {
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations count; mirrored orientations and unreadable files
            // give 0, so the image is left as stored.
            return o == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Largest power-of-two sample size that keeps the decoded image at least reqW x reqH. */
    public static void setSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        int sample = 1;
        // Example: a 4000 x 3000 image asked for 1000 x 1000 passes at sample 2 (2000 and 1500),
        // but sample 4 gives 750 high, so 2 is kept and the decode is 2000 x 1500. If the bounds
        // pass failed, outWidth is negative and the sample stays 1.
        while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        options.inSampleSize = sample;
    }

    public static Bitmap scaleBitmap(Bitmap src, float scale) {
        Matrix m = new Matrix();
        m.postScale(scale, scale);
        // src must not be null; a scale of 0.5 turns 800 x 600 into 400 x 300, with filtering.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    /** Writes bitmap as JPEG at quality; true on success. */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            // If the folder can not be made, opening the stream throws an IOException and the
            // method returns false.
            parent.mkdirs();
        }
        // try-with-resources closes the stream on every path; quality goes straight to compress,
        // which takes 0 to 100.
        try (OutputStream os = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean save(Bitmap bitmap, String path, int quality) {
        return saveBitmap(bitmap, path, quality);
    }
}

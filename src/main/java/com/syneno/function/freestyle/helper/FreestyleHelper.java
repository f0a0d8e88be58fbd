/*
 * Checks whether a set of bitmaps can become freestyle layers, then places each one centred in its
 * own cell of a near-square grid over the container's area, scaled to 80% of that cell. The grid
 * size depends only on how many bitmaps there are, so every layer gets a cell in reading order.
 * Each result goes to the container as a bitmap plus its rectangle in screen coordinates.
 */
package com.syneno.function.freestyle.helper;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.syneno.bean.BitmapBean;
import com.syneno.function.edit.ui.MediaContainerView;

import java.util.ArrayList;

/**
 * Freestyle lays the collage's pictures as free layers over the background: each picture starts
 * in its own cell of a grid over the picture area, at most MAX_LAYERS of them.
 */
public final class FreestyleHelper {
    private static final int MAX_LAYERS = 9;
    private static final float FILL = 0.8F;

    private FreestyleHelper() {
    }

    public static boolean isSupported(ArrayList<Bitmap> bitmaps) {
        // Null, empty, or more than nine bitmaps are refused, as is any null or recycled entry.
        if (bitmaps == null || bitmaps.isEmpty() || bitmaps.size() > MAX_LAYERS) {
            return false;
        }
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null || bitmap.isRecycled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds one layer per bitmap. beans are the bitmaps' sources in the same order; a video or GIF
     * source becomes a layer of its still picture.
     */
    public static void initBeans(MediaContainerView container, ArrayList<Bitmap> bitmaps, ArrayList<BitmapBean> beans) {
        RectF area = container.getRect();
        int[] location = new int[2];
        container.getLocationOnScreen(location);
        // The area is shifted by the container's on-screen position, so the rects given to
        // addBitmap are in screen coordinates.
        area.offset(location[0], location[1]);
        int count = Math.min(bitmaps.size(), MAX_LAYERS);
        // For example, 5 bitmaps give columns = ceil(sqrt 5) = 3 and rows = (5 + 2) / 3 = 2, so
        // there are two rows of three cells with the last cell empty.
        int columns = (int) Math.ceil(Math.sqrt(count));
        int rows = count == 0 ? 0 : (count + columns - 1) / columns;
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap == null || bitmap.isRecycled()) {
                // A skipped bitmap leaves its cell empty, and the later bitmaps keep their own
                // cells.
                continue;
            }
            float cellW = area.width() / columns;
            float cellH = area.height() / rows;
            // The aspect ratio is kept by taking the smaller factor. For example, a 300x400 cell
            // and a 600x300 bitmap give min(240/600, 320/300) = 0.4, which draws the bitmap at
            // 240x120.
            float scale = Math.min(cellW * FILL / bitmap.getWidth(), cellH * FILL / bitmap.getHeight());
            // Bitmap i goes to column i % columns and row i / columns, and cx, cy are that cell's
            // centre.
            float cx = area.left + cellW * (i % columns + 0.5F);
            float cy = area.top + cellH * (i / columns + 0.5F);
            float w = bitmap.getWidth() * scale / 2;
            float h = bitmap.getHeight() * scale / 2;
            container.addBitmap(bitmap, new RectF(cx - w, cy - h, cx + w, cy + h));
        }
    }
}

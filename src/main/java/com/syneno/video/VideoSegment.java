/*
 * Immutable value handed to composeVideo. The exporter uses duration to build the timeline,
 * getPoster to size each picture, and matrix and clip to place it on the frame.
 */
package com.syneno.video;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;

import com.syneno.bean.BitmapBean;
import com.syneno.function.collage.ui.CollageItemView;

/**
 * One cell of an animated collage as the exporter draws it: its picture source, the matrix from
 * the source picture to output pixels, and the clip path in output pixels. duration is the
 * cell's running time in ms, 0 for a still picture.
 */
public class VideoSegment {
    public final CollageItemView item;
    public final BitmapBean bean;
    public final Matrix matrix;
    public final Path clip;
    public final long duration;

    public VideoSegment(CollageItemView item, BitmapBean bean, Matrix matrix, Path clip) {
        this.item = item;
        this.bean = bean;
        this.matrix = matrix;
        this.clip = clip;
        // Only bean types 1 and 4 count as moving. A negative duration becomes 0, and a missing
        // bean also gives 0.
        this.duration = bean != null && (bean.type == 1 || bean.type == 4) ? Math.max(bean.duration, 0) : 0;
    }

    /**
     * The picture the matrix is made for: a still, or the first frame of a GIF or video.
     */
    public Bitmap getPoster() {
        // item must not be null here; frame time 0 is read from the cell view.
        return item.getFrameBitmap(0);
    }
}

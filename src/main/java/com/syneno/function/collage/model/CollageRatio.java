/*
 * The ratios on offer are fixed instances in ALL; the constructor is private, so no others exist.
 * The two defaults are picked from ALL by position. isSame compares ratios by value, and
 * getIconRes gives the free ratio its own icon.
 */
package com.syneno.function.collage.model;

import com.syneno.R;

/**
 * An aspect ratio (width / height) for the collage or for the crop frame. A value of 0 means a
 * free crop: the crop frame keeps the picture's own shape.
 */
public class CollageRatio {

    /**
     * Only the two 16:9 entries are marked paid.
     */
    public static final CollageRatio[] ALL = {
            new CollageRatio(0.0F, R.string.collage_ratio_free, false),
            new CollageRatio(1.0F, R.string.collage_ratio_1_1, false),
            new CollageRatio(4.0F / 5.0F, R.string.collage_ratio_4_5, false),
            new CollageRatio(3.0F / 4.0F, R.string.collage_ratio_3_4, false),
            new CollageRatio(4.0F / 3.0F, R.string.collage_ratio_4_3, false),
            new CollageRatio(2.0F / 3.0F, R.string.collage_ratio_2_3, false),
            new CollageRatio(3.0F / 2.0F, R.string.collage_ratio_3_2, false),
            new CollageRatio(9.0F / 16.0F, R.string.collage_ratio_9_16, true),
            new CollageRatio(16.0F / 9.0F, R.string.collage_ratio_16_9, true),
    };

    /**
     * Picked by position, so reordering ALL changes both defaults.
     */
    public static final CollageRatio DEFAULT_COLLAGE_RATIO = ALL[1];
    public static final CollageRatio DEFAULT_CROP_RATIO = ALL[0];

    private final float value;
    private final int textRes;
    private final boolean paid;

    private CollageRatio(float value, int textRes, boolean paid) {
        this.value = value;
        this.textRes = textRes;
        this.paid = paid;
    }

    /**
     * Two nulls are the same and one null is not. Otherwise the values must lie within 0.001 of
     * each other, a gap smaller than any two entries of ALL have.
     */
    public static boolean isSame(CollageRatio a, CollageRatio b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Math.abs(a.value - b.value) < 0.001F;
    }

    public float getRatioValue() {
        return value;
    }

    public boolean isPaid() {
        return paid;
    }

    public int getIconRes() {
        // The free ratio (0) gets one icon and every fixed ratio shares the other.
        return value == 0.0F ? R.drawable.gird_icon_corp : R.drawable.gird_icon_format;
    }

    public int getTextRes() {
        return textRes;
    }
}

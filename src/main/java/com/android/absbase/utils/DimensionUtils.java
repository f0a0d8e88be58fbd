package com.android.absbase.utils;

import android.content.Context;

/** Another name for {@link DisplayUtils}. */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static float dpToPx(float dp) {
        return DisplayUtils.dpToPx(dp);
    }

    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static int dpToPxInt(float dp) {
        return DisplayUtils.dpToPx(dp);
    }

    public static int spToPx(float sp) {
        return DisplayUtils.spToPx(null, sp);
    }
}

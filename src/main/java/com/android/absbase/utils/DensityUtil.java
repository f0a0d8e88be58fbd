package com.android.absbase.utils;

/** Another name for {@link DisplayUtils}. */
public final class DensityUtil {
    private DensityUtil() {
    }

    public static int dp2px(float dp) {
        return DisplayUtils.dpToPx(dp);
    }
}

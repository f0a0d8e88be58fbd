package com.android.absbase.utils;

/** Another name for {@link DisplayUtils}. */
public final class DimenUtils {
    private DimenUtils() {
    }

    public static int dp2px(float dp) {
        return DisplayUtils.dpToPx(dp);
    }
}

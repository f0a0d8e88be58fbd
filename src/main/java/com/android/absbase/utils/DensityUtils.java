package com.android.absbase.utils;

import android.content.Context;

/** Another name for {@link DisplayUtils}. */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dpToPx(int dp) {
        return DisplayUtils.dpToPx(dp);
    }

    public static int dpToPx(Context context, float dp) {
        return DisplayUtils.dpToPx(context, dp);
    }

    public static int dpToPxInApp(int dp) {
        return DisplayUtils.dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return DisplayUtils.dpToPx(dp);
    }

    public static int getScreenWidth() {
        return DisplayUtils.getScreenWidth();
    }
}

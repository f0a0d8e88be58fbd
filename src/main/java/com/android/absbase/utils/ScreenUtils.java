package com.android.absbase.utils;

/** Another name for {@link DisplayUtils}. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static int getScreenWidth() {
        return DisplayUtils.getScreenWidth();
    }

    public static int getScreenHeight() {
        return DisplayUtils.getScreenHeight();
    }

    public static int getRealScreenWidth() {
        return DisplayUtils.getRealMetrics().widthPixels;
    }

    public static int getRealScreenHeight() {
        return DisplayUtils.getRealMetrics().heightPixels;
    }

    public static int getScreenHeightDp() {
        return DisplayUtils.getScreenHeightDp();
    }

    public static int dp2px(float dp) {
        return DisplayUtils.dpToPx(dp);
    }
}

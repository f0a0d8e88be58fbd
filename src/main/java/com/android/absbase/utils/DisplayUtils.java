/*
 * Converts dp and sp to pixels and reports screen sizes from display metrics, using the held
 * application context when no context is given.
 */
package com.android.absbase.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.android.absbase.ContextHolder;

/** dp/sp to px conversion and screen size. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to ContextHolder, so the overloads with no context need it set
        // first.
        return (context != null ? context : ContextHolder.getContext()).getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10dp at density
        // 2.625 gives 26.25, then 26.75, then 26.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)) + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dpToPx(null, dp);
    }

    public static int spToPx(Context context, float sp) {
        // Uses the scaled density, so the result follows the user's font size setting.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(context)) + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenWidth() {
        return getScreenWidth(null);
    }

    public static int getScreenHeight() {
        return metrics(null).heightPixels;
    }

    public static int getScreenHeightDp() {
        DisplayMetrics m = metrics(null);
        // Truncates: 2340 px at density 2.625 gives 891.43, so 891.
        return (int) (m.heightPixels / m.density);
    }

    /** Full display size including system decorations. */
    public static DisplayMetrics getRealMetrics() {
        Context context = ContextHolder.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics m = new DisplayMetrics();
        // Real metrics count the system bars too, unlike the metrics used by getScreenHeight.
        wm.getDefaultDisplay().getRealMetrics(m);
        return m;
    }
}

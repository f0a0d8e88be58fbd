package com.android.absbase.utils;

/** Another name for {@link ResourceUtils}. */
public final class ResUtils {
    private ResUtils() {
    }

    public static String getString(int id) {
        return ResourceUtils.getString(id);
    }

    public static String[] getStringArray(int id) {
        return ResourceUtils.getStringArray(id);
    }

    public static int[] getIntArray(int id) {
        return ResourceUtils.getIntArray(id);
    }

    public static int getColor(int id) {
        return ResourceUtils.getColor(id);
    }

    public static float getDimension(int id) {
        return ResourceUtils.getDimension(id);
    }
}

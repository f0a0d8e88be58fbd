package com.android.absbase.utils;

/** Short name for {@link ResourceUtils}: w = colour, g = dimension. */
public final class D {
    private D() {
    }

    public static int w(int colorRes) {
        return ResourceUtils.getColor(colorRes);
    }

    public static float g(int dimenRes) {
        return ResourceUtils.getDimension(dimenRes);
    }
}

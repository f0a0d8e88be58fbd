package com.android.absbase.utils;

/** Another name for {@link PrefsHelper}: the same preferences file. */
public final class PrefUtils extends PrefsHelper {
    private static final PrefUtils INSTANCE = new PrefUtils();

    private PrefUtils() {
    }

    public static PrefUtils getInstance() {
        return INSTANCE;
    }
}

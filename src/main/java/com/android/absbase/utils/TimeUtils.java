/*
 * Day arithmetic in the device's default time zone.
 */
package com.android.absbase.utils;

import java.util.Calendar;

/** Day arithmetic. */
public final class TimeUtils {
    private TimeUtils() {
    }

    public static long dayMillis() {
        // 86,400,000 ms; days that daylight saving lengthens or shortens are not accounted for.
        return 24L * 60 * 60 * 1000;
    }

    /** True when both times fall on the same local calendar day. */
    public static boolean isSameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        // Compares year and day of year, so 23:59 and 00:01 the next day differ though only two
        // minutes apart.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}

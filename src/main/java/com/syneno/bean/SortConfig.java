/*
 * Wraps one Calendar in the default time zone and compares its year, month and day fields with
 * those of another instance. Grouping therefore follows local calendar days instead of 24-hour
 * spans. Labels are formatted in the default locale.
 */
package com.syneno.bean;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A point in time with the calendar checks the gallery groups its items by: same day, within the
 * last days, same month, and the labels of those groups.
 */
public class SortConfig {
    private final Calendar calendar = Calendar.getInstance();

    public SortConfig() {
    }

    public SortConfig(long time) {
        calendar.setTimeInMillis(time);
    }

    public void setTime(long time) {
        calendar.setTimeInMillis(time);
    }

    public long getTime() {
        return calendar.getTimeInMillis();
    }

    public boolean isSameDay(SortConfig other) {
        // The month is checked first, so the same day number in different months never matches.
        return isSameMonth(other)
                && calendar.get(Calendar.DAY_OF_MONTH) == other.calendar.get(Calendar.DAY_OF_MONTH);
    }

    public boolean isSameMonth(SortConfig other) {
        return calendar.get(Calendar.YEAR) == other.calendar.get(Calendar.YEAR)
                && calendar.get(Calendar.MONTH) == other.calendar.get(Calendar.MONTH);
    }

    /** True when this day lies 0 to days - 1 calendar days before the day of now. */
    public boolean isWithinDays(SortConfig now, int days) {
        // Both times are cut back to local midnight and the difference is rounded, so a 23- or
        // 25-hour day across a clock change still counts as one day. For example, yesterday at
        // 23:59 against now at 00:01 gives 1.
        long diff = Math.round((startOfDay(now.getTime()) - startOfDay(getTime())) / 86400000d);
        return diff >= 0 && diff < days;
    }

    /** The weekday name, used for the days of the last week. */
    public String getWeekText() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(calendar.getTime());
    }

    /** The month and year, used for older items. */
    public String getDateText() {
        return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    private static long startOfDay(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}

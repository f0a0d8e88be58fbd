/*
 * Static accessors over PrefsHelper; the two key strings are the stored names, so renaming one
 * loses the values already saved.
 */
package com.syneno.stats;

import com.android.absbase.utils.PrefsHelper;

/**
 * Kept across launches: how many works were saved, and whether the last save was animated.
 */
public final class SaveStats {
    private static final String KEY_SAVE_COUNT = "save_count";
    private static final String KEY_ANIMATED_SAVING = "animated_saving";

    private SaveStats() {
    }

    public static int getSaveCount() {
        // This returns 0 before anything was stored; setSaveCount overwrites the value rather than
        // adding to it.
        return PrefsHelper.getInstance().getInt(KEY_SAVE_COUNT, 0);
    }

    public static void setSaveCount(int count) {
        PrefsHelper.getInstance().putInt(KEY_SAVE_COUNT, count);
    }

    public static void setAnimatedSaving(boolean animated) {
        PrefsHelper.getInstance().putBoolean(KEY_ANIMATED_SAVING, animated);
    }
}

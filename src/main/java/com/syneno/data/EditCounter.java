/*
 * A static-only helper over PrefsHelper. The count reads 0 until first written, and setCount
 * overwrites it whole, so incrementing means the caller reads and then writes. The save folder
 * comes straight from ImageSaver.
 */
package com.syneno.data;

import com.android.absbase.utils.PrefsHelper;
import com.syneno.utils.ImageSaver;

/** Persisted count of app uses (launches and shares), and the folder where the app saves its media. */
public final class EditCounter {
    private static final String KEY_COUNT = "edit_count";

    private EditCounter() {
    }

    public static int getCount() {
        return PrefsHelper.getInstance().getInt(KEY_COUNT, 0);
    }

    public static void setCount(int count) {
        PrefsHelper.getInstance().putInt(KEY_COUNT, count);
    }

    /** The app's own save folder; media under it were made by the app. */
    public static String getVaultPath() {
        return ImageSaver.getSaveDir();
    }
}

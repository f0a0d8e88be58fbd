/*
 * Checks paths for existence and deletes files or whole trees depth-first.
 */
package com.android.absbase.utils;

import android.text.TextUtils;

import java.io.File;

/** File checks and recursive delete. */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Deletes a file or a whole directory tree; true when nothing is left. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles is null for a plain file or an unreadable directory; children go first because
        // only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Child results are not checked; any child left behind makes this delete return false.
        return file.delete();
    }
}

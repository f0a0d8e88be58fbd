package com.android.absbase.utils;

/** Another name for {@link FileUtils}. */
public final class FileHelper {
    private FileHelper() {
    }

    public static boolean exists(String path) {
        return FileUtils.exists(path);
    }
}

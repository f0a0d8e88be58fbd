package com.android.absbase.utils;

import android.content.Context;

import java.io.File;

/** App storage folders: a named sub-directory of the cache (or files) directory, created on demand. */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static String getDirectory(Context context, String name, boolean cache) {
        File root = cache ? context.getCacheDir() : context.getFilesDir();
        File dir = (name == null || name.isEmpty()) ? root : new File(root, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}

/*
 * Takes the name from the last path segment only, so files in different folders can get the same
 * name.
 */
package com.syneno.utils;

import android.text.TextUtils;

import java.io.File;

/**
 * Names for files moved into the secret vault.
 */
public final class FileNameHelper {
    private FileNameHelper() {
    }

    /**
     * The file name of path, or null when the path names no file.
     */
    public static String generateName(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String name = new File(path).getName();
        // A path such as "/" has an empty name and gives null.
        return TextUtils.isEmpty(name) ? null : name;
    }
}

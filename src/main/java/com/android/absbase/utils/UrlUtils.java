/*
 * Takes the last path segment of a URL, without query or fragment: /img/cat.png?s=2 gives cat.png.
 */
package com.android.absbase.utils;

import android.net.Uri;

/** URL helpers. */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** Last path segment of the URL, or null when it has none. */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String name = Uri.parse(url).getLastPathSegment();
        return (name == null || name.isEmpty()) ? null : name;
    }
}

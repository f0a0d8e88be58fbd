/*
 * Both checks go through mimeOf, which turns a name into its lowercased extension and looks it up
 * in MimeTypeMap; null or an unknown extension gives "", so both checks answer false.
 */
package com.syneno.media;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Tells images from videos by file extension or path, through the platform's MIME table.
 */
public final class MediaUtils {
    private MediaUtils() {
    }

    /** A file path, for callers that check a path before loading it. Null for a null path. */
    public static MediaInfo getMediaInfo(String path) {
        return path == null ? null : new MediaInfo(path);
    }

    /** The extension registered for a MIME type, e.g. "jpg" for "image/jpeg", or null. */
    public static String toExtension(String mimeType) {
        return mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /** nameOrExtension is a file name, a path or a bare extension. */
    public static boolean isImage(String nameOrExtension) {
        return mimeOf(nameOrExtension).startsWith("image/");
    }

    public static boolean isVideo(String nameOrExtension) {
        return mimeOf(nameOrExtension).startsWith("video/");
    }

    private static String mimeOf(String nameOrExtension) {
        if (nameOrExtension == null) return "";
        // With no dot, lastIndexOf gives -1 and the whole string is taken, so "MP4" and "clip.MP4"
        // both become "mp4", while "/a.b/photo" becomes "b/photo", which has no MIME type;
        // Locale.US keeps lowercasing independent of the device language.
        String ext = nameOrExtension.substring(nameOrExtension.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "" : mime;
    }

    public static class MediaInfo {
        public final String path;

        MediaInfo(String path) {
            this.path = path;
        }
    }
}

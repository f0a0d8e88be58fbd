/*
 * Finds the app's folder under the shared DCIM directory, names new export files there or in an
 * app cache folder, and moves finished files into the folder. It then asks the media scanner to
 * index them, passing a caller's type code back through ScanCallback when the scan is done.
 * getSaveDir is the base of the other methods, and hasVideoMark compares paths against its result.
 */
package com.syneno.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.android.absbase.ContextHolder;
import com.android.absbase.utils.StorageUtils;
import com.syneno.R;
import com.syneno.function.orientation.BitmapLoader;

import java.io.File;

/** The app's save folder in the shared pictures area, output files in it, and media-scanner hand-off. */
public final class ImageSaver {
    private ImageSaver() {
    }

    /** Told once the media scanner has indexed a saved file. */
    public interface ScanCallback {
        void onScanCompleted(String path, Uri uri, int type);
    }

    public static String getSaveDir() {
        // The folder is named after the app's display name, and mkdirs runs on every call so the
        // folder exists before any file is written into it.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                ContextHolder.getContext().getString(R.string.app_name));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A new file for an export: type 3 = MP4, 4 = GIF; in the save folder if inGallery, else in the cache. */
    public static File getOutputFile(Context context, int type, boolean inGallery) {
        String dir = inGallery ? getSaveDir() : StorageUtils.getDirectory(context, "export", true);
        // Any type other than 4 gets .mp4. The file is only named after the current time here, not
        // created.
        String ext = type == 4 ? ".gif" : ".mp4";
        return new File(dir, FileUtils.FILE_PREFIX + BitmapLoader.formatFileName(System.currentTimeMillis()) + ext);
    }

    /** Moves file into the save folder (copy + delete when a rename is not possible). */
    public static File moveToGallery(Context context, File file, String mimeType) {
        File dest = new File(getSaveDir(), file.getName());
        // renameTo fails when, for example, the source and the save folder lie on different
        // storage volumes. In that case the bytes are copied and the source is removed.
        if (!file.renameTo(dest)) {
            StorageUtils.copy(file.getAbsolutePath(), dest.getAbsolutePath(), true);
            file.delete();
        }
        return dest;
    }

    public static void scanGif(File file, ScanCallback callback) {
        scanFile(ContextHolder.getContext(), file, null, callback);
    }

    public static void scanFile(Context context, File file, String mimeType, ScanCallback callback) {
        scan(context, file, mimeType, 0, callback);
    }

    public static void scanFile(Context context, File file, boolean notify, boolean video, int type, ScanCallback callback) {
        // Only video gets an explicit MIME type; otherwise the scanner infers the type from the
        // extension.
        scan(context, file, video ? "video/*" : null, type, callback);
    }

    private static void scan(Context context, File file, String mimeType, int type, ScanCallback callback) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                mimeType == null ? null : new String[]{mimeType}, (path, uri) -> {
                    // type is handed back unchanged so the caller can tell which export finished.
                    // A null callback makes the scan fire-and-forget.
                    if (callback != null) {
                        callback.onScanCompleted(path, uri, type);
                    }
                });
    }

    /** Media inside the app's save folder were made by the app and carry its mark. */
    public static boolean hasVideoMark(String path) {
        // True for any path that starts with the save folder's absolute path. Each call also
        // creates that folder through getSaveDir.
        return path != null && path.startsWith(getSaveDir());
    }

    public static boolean hasImageMark(String path) {
        return hasVideoMark(path);
    }
}

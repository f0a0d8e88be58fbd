/*
 * Static helpers for the files the app saves or unpacks. They ask the media scanner to index one
 * path, delete without failing on null, take a file name from a URL, copy a file into a folder
 * under its own name, unpack a zip so that every entry stays inside the target folder, and turn an
 * item list into a path array. Each method stands alone, and the class keeps no state between
 * calls.
 */
package com.syneno.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.android.absbase.utils.StorageUtils;
import com.android.absbase.utils.UrlUtils;
import com.syneno.bean.ThumbnailBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** File helpers of the app: saved-file names, media scan, delete, copy, unzip, paths of items. */
public final class FileUtils {
    /** Start of every file name the app saves. */
    public static final String FILE_PREFIX = "IMG_";

    private FileUtils() {
    }

    public static void scanFile(Context context, String path) {
        // Null MIME types let the scanner infer the type from the file extension, and the null
        // listener means the caller is never told when indexing ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    public static boolean deleteFile(String path) {
        // A null path returns false without touching the file system.
        return path != null && com.android.absbase.utils.FileUtils.delete(new File(path));
    }

    public static String getNameFromUrl(String url) {
        return UrlUtils.getFileName(url);
    }

    /** Copies file into dir under its own name. */
    public static boolean copyToDir(String file, String dir) {
        // The target keeps the source's last name segment: /a/b.jpg copied into /c becomes
        // /c/b.jpg.
        return StorageUtils.copy(file, new File(dir, new File(file).getName()).getAbsolutePath(), true);
    }

    /** Extracts zipPath into dir; entries that would leave dir are skipped. */
    public static boolean unzip(String zipPath, String dir) {
        File root = new File(dir);
        root.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            // Canonical paths resolve .. and links, so an entry named ../x lands outside dir and
            // is skipped. The trailing separator stops a sibling such as dir2 from passing, and it
            // also skips an entry that resolves to dir itself.
            String rootPath = root.getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created here because an archive may hold a file without a
                // separate entry for its folder.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    // read returns -1 at the end of the current entry, so each file receives only
                    // its own bytes.
                    while ((n = zin.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // Any I/O error ends extraction with false, and files written before the error stay on
            // disk.
            return false;
        }
    }

    /** The file paths of the items, in their order. */
    public static String[] toPaths(ArrayList<ThumbnailBean> items) {
        // A null list throws here, and an empty list gives an empty array.
        String[] paths = new String[items.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = items.get(i).getPath();
        }
        return paths;
    }
}

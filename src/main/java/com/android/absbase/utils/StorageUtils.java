/*
 * Builds app-private directory paths and copies files byte for byte.
 */
package com.android.absbase.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** App storage folders: a named sub-directory of the cache (or files) directory, created on demand; file copy. */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static String getDirectory(Context context, String name, boolean cache) {
        File root = cache ? context.getCacheDir() : context.getFilesDir();
        // A null or empty name gives the root itself.
        File dir = (name == null || name.isEmpty()) ? root : new File(root, name);
        // Creates any missing parents and does nothing when the directory already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Copies src to dest; an existing dest is kept unless overwrite. */
    public static boolean copy(String src, String dest, boolean overwrite) {
        File out = new File(dest);
        if (out.exists() && !overwrite) {
            return false;
        }
        File parent = out.getParentFile();
        if (parent != null) {
            // Created first so the output stream can open a file inside a new folder.
            parent.mkdirs();
        }
        // Both streams close when the block ends; an existing dest is truncated, and a missing src
        // or any read or write error gives false.
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

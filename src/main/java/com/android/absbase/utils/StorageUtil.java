package com.android.absbase.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Another name for {@link StorageUtils}, with a file copy. */
public final class StorageUtil {
    private StorageUtil() {
    }

    public static String getDir(Context context, String name) {
        return StorageUtils.getDirectory(context, name, true);
    }

    public static boolean delete(File file) {
        return FileUtils.delete(file);
    }

    /** Copies src to dest; an existing dest is kept unless overwrite. */
    public static boolean copy(String src, String dest, boolean overwrite) {
        File out = new File(dest);
        if (out.exists() && !overwrite) {
            return false;
        }
        File parent = out.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

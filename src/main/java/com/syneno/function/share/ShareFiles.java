/*
 * toProviderUri and clearTempFiles share one cache subfolder, named by TEMP_DIR. The first writes
 * byte-for-byte copies of local files there and returns FileProvider Uris for them, which other
 * apps can be granted read access to. The second deletes that folder's files. Any Uri handed out
 * before clearTempFiles runs then points at a deleted file.
 */
package com.syneno.function.share;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.android.absbase.ContextHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns saved files into content:// Uris other apps may read. A file is copied into the cache's
 * share folder and served from there by the FileProvider; the copies are dropped again when the
 * share page comes back.
 */
public class ShareFiles {

    private static final String TEMP_DIR = "share";

    /**
     * A content Uri (or null) is returned as it is. A file Uri, or a bare path, is copied to a temp
     * file and that file's provider Uri is returned; if the copy fails the given Uri is returned.
     */
    public static Uri toProviderUri(Uri uri) {
        // A Uri with no path also passes through unchanged, because there is no file to copy.
        if (uri == null || ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getPath() == null) {
            return uri;
        }
        Context context = ContextHolder.getContext();
        File source = new File(uri.getPath());
        File dir = new File(context.getCacheDir(), TEMP_DIR);
        // The copy keeps the source's file name, so a file of that name already in the folder is
        // overwritten.
        File copy = new File(dir, source.getName());
        // The source is opened before mkdirs, so a missing source fails before the folder is made.
        // The mkdirs result is not checked: a folder that cannot be made shows up as an
        // IOException when the output is opened.
        try (InputStream in = new FileInputStream(source)) {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return uri;
        }
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException unless a provider with that authority covers the share folder.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", copy);
    }

    public static void clearTempFiles() {
        // listFiles gives null when the folder does not exist yet, hence the check. Only direct
        // entries are deleted, and the results of delete are ignored.
        File[] files = new File(ContextHolder.getContext().getCacheDir(), TEMP_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}

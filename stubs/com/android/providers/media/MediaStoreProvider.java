/*
 * Every query rescans external storage into a new in-memory table that is dropped when the cursor
 * closes, while the system provider keeps a lasting database; the files table here holds only
 * images and videos, unlike the system one.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the device's MediaStore content provider (authority "media"), which on a phone is
 * part of the system, not of the app. The tests and the start command register it. It indexes the
 * image and video files under external storage, the folder they fill, and answers queries on the
 * external images, video and files tables with the caller's projection, selection, selection
 * arguments and sort order, by loading the rows into an in-memory SQLite table; the thumbnails tables
 * answer with no rows, as when no thumbnail is cached. A delete removes
 * the matching files; an insert of an existing file returns its row.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 3;
    /** _id per file path, kept while the provider lives so that item uris stay valid. */
    private final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().contains("/thumbnails")) return new MatrixCursor(projection); // no cached thumbnails
        final SQLiteDatabase db = index();
        ArrayList<String> args = new ArrayList<>();
        Cursor cursor = db.query(TABLE, projection, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return new CursorWrapper(cursor) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try (Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                if (new File(cursor.getString(0)).delete()) count++;
            }
        }
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString("_data");
        // A _data that is not an existing file gives null here, while the system provider creates
        // a new item.
        if (path == null || !new File(path).isFile()) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, idOf(path));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0 with no row changed, unlike the system provider, which writes the values to
        // matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String path = pathOf(uri);
        return path == null ? null : mimeOf(new File(path));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = pathOf(uri);
        if (path == null) throw new FileNotFoundException(uri.toString());
        // Opens read-only whatever the mode, so writes fail, unlike the system provider, which
        // honours write modes.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private String pathOf(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The caller's selection, narrowed to the table and item the uri names. */
    private static String where(Uri uri, String selection, String[] selectionArgs, ArrayList<String> args) {
        ArrayList<String> parts = new ArrayList<>();
        if (selection != null && !selection.isEmpty()) {
            parts.add("(" + selection + ")");
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        String path = uri.getPath();
        if (path.contains("/images/")) parts.add("media_type = " + MEDIA_TYPE_IMAGE);
        else if (path.contains("/video/")) parts.add("media_type = " + MEDIA_TYPE_VIDEO);
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            parts.add("_id = ?");
            args.add(last);
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    private SQLiteDatabase index() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                + " bucket_id TEXT, bucket_display_name TEXT, orientation INTEGER, media_type INTEGER)");
        addFiles(db, Environment.getExternalStorageDirectory());
        return db;
    }

    private void addFiles(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addFiles(db, file);
                continue;
            }
            String mime = mimeOf(file);
            int mediaType = mime.startsWith("image/") ? MEDIA_TYPE_IMAGE : mime.startsWith("video/") ? MEDIA_TYPE_VIDEO : 0;
            if (mediaType == 0) continue;
            String name = file.getName();
            ContentValues row = new ContentValues();
            row.put("_id", idOf(file.getAbsolutePath()));
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", name);
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put("mime_type", mime);
            row.put("_size", file.length());
            row.put("date_added", file.lastModified() / 1000);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("datetaken", file.lastModified());
            row.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.US).hashCode()));
            row.put("bucket_display_name", dir.getName());
            // Always 0, unlike the system provider, which reads image orientation from the file's
            // metadata; datetaken here likewise comes only from the modification time.
            row.put("orientation", 0);
            row.put("media_type", mediaType);
            db.insert(TABLE, null, row);
        }
    }

    private synchronized long idOf(String path) {
        Long id = ids.get(path);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(path, id);
        }
        return id;
    }

    private static String mimeOf(File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "" : mime;
    }
}

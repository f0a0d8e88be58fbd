/*
 * Static helpers for picked and stored media. loadBitmapBean reads a uri's path, name, size and
 * mime type. loadBitmap and loadBitmaps decode beans at a size chosen by the collage's cell count,
 * taking video frames through MediaMetadataRetriever. The media store section queries images and
 * videos into ThumbnailBeans and groups them into FolderBeans through MEDIA_COLUMNS, whose column
 * order toThumbnail and queryFolders rely on. The delete helpers remove media store rows and files
 * and report each item through a MediaCallback.
 */
package com.syneno.function.orientation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.android.absbase.ContextHolder;
import com.android.absbase.utils.DisplayUtils;
import com.bumptech.glide.Glide;
import com.syneno.bean.BitmapBean;
import com.syneno.bean.FolderBean;
import com.syneno.bean.ThumbnailBean;
import com.syneno.media.MediaCallback;
import com.syneno.media.MediaType;
import com.syneno.utils.ImageSaver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Turns picked media into BitmapBeans and bitmaps at collage size (upright, by their EXIF data),
 * names and saves results, and holds the screen sizes the media screens lay out with.
 */
public final class BitmapLoader {
    /** Longest side of a collage item bitmap, in px. */
    public static final int COLLAGE_ITEM_MAX_SIZE = 1280;
    /**
     * Read once when the class loads, so they keep the size from that moment even after a
     * rotation.
     */
    public static final int screenWidth = DisplayUtils.getScreenWidth();
    public static final int screenHeight = DisplayUtils.getScreenHeight();
    /** Width of a full-width strip (the indicator bar, a pager page), in px. */
    public static final int barLength = screenWidth;
    public static final int sampleLevel = screenWidth;

    private BitmapLoader() {
    }

    /** Bean for a content or file uri: path, name, mime type, size and media type. */
    public static BitmapBean loadBitmapBean(Context context, Uri uri) {
        BitmapBean bean = new BitmapBean();
        bean.uri = uri;
        // File uris carry the path directly; name and mime type then come from the fallbacks
        // below, and size stays unset.
        if ("file".equals(uri.getScheme())) {
            bean.path = uri.getPath();
        } else {
            String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};
            // Columns are read by position in the order of columns; a null cursor or an empty
            // result leaves every field unset.
            try (Cursor c = context.getContentResolver().query(uri, columns, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    bean.path = c.getString(0);
                    bean.name = c.getString(1);
                    bean.size = c.getLong(2);
                    bean.mimeType = c.getString(3);
                }
            } catch (RuntimeException ignored) {
                // a provider without these columns leaves the fields empty
            }
        }
        // A name missing from the provider, or from a file uri, is taken from the path's last
        // segment.
        if (bean.path != null && bean.name == null) {
            bean.name = new File(bean.path).getName();
        }
        if (bean.mimeType == null) {
            bean.mimeType = context.getContentResolver().getType(uri);
        }
        String mime = bean.mimeType == null ? "" : bean.mimeType;
        // e.g. image/gif gives GIF, video/mp4 gives VIDEO, and image/png or an unknown type gives
        // IMAGE.
        bean.type = mime.equals("image/gif") ? MediaType.GIF : mime.startsWith("video/") ? MediaType.VIDEO : MediaType.IMAGE;
        if (bean.path != null) {
            // Only beans with a known path get a rotation; beans without one keep degree unset.
            bean.degree = com.syneno.media.BitmapLoader.readDegree(bean.path);
        }
        return bean;
    }

    public static BitmapBean getBeanFromUri(Context context, Uri uri) {
        return loadBitmapBean(context, uri);
    }

    public static Bitmap loadBitmap(BitmapBean bean) {
        return loadBitmap(bean, 1);
    }

    /** The bean's image, sampled for a collage of cellCount cells (more cells, smaller cells). */
    public static Bitmap loadBitmap(BitmapBean bean, int cellCount) {
        if (bean == null) {
            return null;
        }
        // 1280 px for one or two cells and 640 px for three or more; e.g. loadBitmaps of four
        // beans asks for 640 each.
        int size = COLLAGE_ITEM_MAX_SIZE / (cellCount > 2 ? 2 : 1);
        // origin takes precedence over path whenever it is non-empty.
        String path = TextUtils.isEmpty(bean.origin) ? bean.path : bean.origin;
        if (bean.type == MediaType.VIDEO) {
            return loadVideoFrame(path, size);
        }
        return com.syneno.media.BitmapLoader.loadBitmap(path, size, size);
    }

    /** A video's first frame, at most size px on its long side; null when it can not be read. */
    private static Bitmap loadVideoFrame(String path, int size) {
        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(0);
            // Frames are only shrunk, never enlarged: a 1920 x 1080 frame with size 1280 gives
            // scale 0.667 and 1280 x 720, while a 640 px frame stays as is.
            float scale = frame == null ? 1 : size / (float) Math.max(frame.getWidth(), frame.getHeight());
            return frame == null || scale >= 1 ? frame : Bitmap.createScaledBitmap(frame,
                    Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in every case; a failing release is ignored because the result is
                // already decided.
                retriever.release();
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        }
    }

    public static ArrayList<Bitmap> loadBitmaps(ArrayList<BitmapBean> beans) {
        ArrayList<Bitmap> list = new ArrayList<>();
        for (BitmapBean bean : beans) {
            // Every bean is sized by the full list length, and beans that fail are dropped, so the
            // result can be shorter than beans and its indexes need not match.
            Bitmap bitmap = loadBitmap(bean, beans.size());
            if (bitmap != null) {
                list.add(bitmap);
            }
        }
        return list;
    }

    /** File name part for a save made at time: yyyyMMdd_HHmmss_SSS. */
    public static String formatFileName(long time) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII on any device, and the milliseconds keep two saves within one
        // second apart.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time));
    }

    /** Saves bitmap as dir/name (JPEG), then has the media scanner index it; false if writing fails. */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String dir, String name, ImageSaver.ScanCallback callback) {
        File file = new File(dir, name);
        // name is used as given, so it must carry any extension.
        if (!com.syneno.media.BitmapLoader.saveBitmap(bitmap, file.getAbsolutePath(), 100)) {
            return false;
        }
        // The scan result goes only to callback; true here means the file was written.
        ImageSaver.scanFile(context, file, "image/jpeg", callback);
        return true;
    }

    /** A width x height copy of bitmap turned by rotation degrees. */
    public static Bitmap createThumbnail(Bitmap bitmap, int rotation, int width, int height, boolean filter) {
        Matrix m = new Matrix();
        // Scaling happens before rotation, so width and height are the sizes before turning: 4000
        // x 3000 scaled to 400 x 300 and turned 90 gives a 300 x 400 bitmap.
        m.postScale(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        m.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, filter);
    }

    /** The newest file in dir (the app's save folder when null), as a thumbnail bean; null if none. */
    public static ThumbnailBean loadThumbnail(Context context, String dir) {
        // listFiles returns null when the folder is missing or unreadable, which counts as empty;
        // subfolders are skipped.
        File[] files = new File(dir != null ? dir : ImageSaver.getSaveDir()).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        File newest = files[0];
        for (File f : files) {
            // Only a strictly newer file wins, so among equal times the first listed file is kept.
            if (f.lastModified() > newest.lastModified()) {
                newest = f;
            }
        }
        ThumbnailBean bean = new ThumbnailBean();
        bean.setPath(newest.getAbsolutePath());
        bean.setUri(Uri.fromFile(newest));
        // Only a .mp4 suffix marks a video; everything else, GIFs included, is treated as an
        // image.
        bean.setMediaType(newest.getName().toLowerCase(Locale.US).endsWith(".mp4") ? MediaType.VIDEO : MediaType.IMAGE);
        return bean;
    }

    // ---- The gallery's media store queries ----

    private static final Uri MEDIA_FILES = MediaStore.Files.getContentUri("external");
    /**
     * 1 and 3 are the MediaStore.Files media_type values for images and videos.
     */
    private static final String ALL_MEDIA = "media_type IN (1, 3)";
    private static final String IMAGES = "media_type = 1";
    private static final String VIDEOS = "media_type = 3";
    /**
     * toThumbnail and queryFolders read these columns by index, so reordering or inserting columns
     * breaks them; bucket_id must stay at 8 and bucket_display_name at 9.
     */
    private static final String[] MEDIA_COLUMNS = {"_id", "_data", "_display_name", "mime_type", "_size",
            "datetaken", "orientation", "media_type", "bucket_id", "bucket_display_name"};

    /** Images and videos, newest first unless sortOrder says otherwise. */
    public static ArrayList<ThumbnailBean> queryAll(Context context, String sortOrder) {
        return queryMedia(context, ALL_MEDIA, null, sortOrder);
    }

    public static ArrayList<ThumbnailBean> queryImages(Context context, String sortOrder) {
        return queryMedia(context, IMAGES, null, sortOrder);
    }

    public static ArrayList<ThumbnailBean> queryVideos(Context context, String sortOrder) {
        return queryMedia(context, VIDEOS, null, sortOrder);
    }

    /** The folders holding images or videos, each with its newest item as cover and its count. */
    public static ArrayList<FolderBean> loadAllFolders(Context context) {
        return queryFolders(context, ALL_MEDIA);
    }

    public static ArrayList<FolderBean> loadImageFolders(Context context) {
        return queryFolders(context, IMAGES);
    }

    public static ArrayList<FolderBean> loadVideoFolders(Context context) {
        return queryFolders(context, VIDEOS);
    }

    /** The images and videos of the folder with bucketId, newest first. */
    public static ArrayList<ThumbnailBean> loadFolderMedia(Context context, String bucketId) {
        return queryMedia(context, ALL_MEDIA + " AND bucket_id = ?", new String[]{bucketId}, null);
    }

    public static ArrayList<ThumbnailBean> loadFolderImages(Context context, String bucketId) {
        return queryMedia(context, IMAGES + " AND bucket_id = ?", new String[]{bucketId}, null);
    }

    public static ArrayList<ThumbnailBean> loadFolderVideos(Context context, String bucketId) {
        return queryMedia(context, VIDEOS + " AND bucket_id = ?", new String[]{bucketId}, null);
    }

    /**
     * Deletes the files at paths from the media store and the disk, reporting each (as a bean equal
     * to the listed one) and then the whole. With notifyObservers, the image and video observers
     * hear of the change.
     */
    public static void deletePhotos(Context context, String[] paths, MediaCallback<ThumbnailBean> callback, boolean notifyObservers) {
        boolean all = true;
        for (String path : paths) {
            ThumbnailBean bean = new ThumbnailBean();
            bean.setPath(path);
            boolean deleted = deleteMedia(context, path);
            // A failure doesn't stop the loop, but any single failure makes the final result
            // false.
            all &= deleted;
            // The reported bean carries only the path.
            callback.onItem(bean, deleted);
        }
        if (notifyObservers) {
            ContentResolver resolver = context.getContentResolver();
            // Observers are notified once after all deletions rather than once per file.
            resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            resolver.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
        }
        callback.onDone(all);
    }

    /** Deletes every image and video of the folder; returns how many were deleted. */
    public static int deleteFolderPhotos(Context context, FolderBean folder, MediaCallback<ThumbnailBean> callback) {
        int count = 0;
        // Re-queries the folder at call time, so items added since folder was loaded are deleted
        // too.
        for (ThumbnailBean bean : loadFolderMedia(context, folder.getBucketId())) {
            boolean deleted = deleteMedia(context, bean.getPath());
            if (deleted) count++;
            callback.onItem(bean, deleted);
        }
        // Reports success when at least the folder's recorded count was deleted, so with new items
        // a few failures can still report true.
        callback.onDone(count >= folder.getCount());
        return count;
    }

    /** The cache key of an item's thumbnail: its path, else its uri. */
    public static String getCacheKey(ThumbnailBean bean) {
        // With neither a path nor a uri, the key is the text null.
        return bean.getPath() != null ? bean.getPath() : String.valueOf(bean.getUri());
    }

    /** Starts loading the image at key into the image cache, so that a later look-up finds it. */
    public static void load(String key) {
        // preload only fetches the image into Glide's caches; nothing is returned or shown.
        Glide.with(ContextHolder.getContext()).asBitmap().load(key).preload();
    }

    private static boolean deleteMedia(Context context, String path) {
        // The media store delete may already remove the file, so a file that is gone counts as
        // deleted.
        context.getContentResolver().delete(MEDIA_FILES, "_data = ?", new String[]{path});
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    private static ArrayList<ThumbnailBean> queryMedia(Context context, String selection, String[] args, String sortOrder) {
        ArrayList<ThumbnailBean> items = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(MEDIA_FILES, MEDIA_COLUMNS, selection, args,
                sortOrder != null ? sortOrder : "datetaken DESC")) {
            // A null cursor, which a provider may return, gives an empty list.
            while (c != null && c.moveToNext()) {
                items.add(toThumbnail(c));
            }
        }
        return items;
    }

    private static ArrayList<FolderBean> queryFolders(Context context, String selection) {
        LinkedHashMap<String, FolderBean> folders = new LinkedHashMap<>();
        try (Cursor c = context.getContentResolver().query(MEDIA_FILES, MEDIA_COLUMNS, selection, null, "datetaken DESC")) {
            while (c != null && c.moveToNext()) {
                // Rows come newest first, so the first row of each bucket becomes its cover, and
                // the LinkedHashMap keeps folders in order of their newest item.
                FolderBean folder = folders.get(c.getString(8));
                if (folder == null) {
                    ThumbnailBean cover = toThumbnail(c);
                    folder = new FolderBean(c.getString(8), new File(cover.getPath()).getParent(), c.getString(9), cover);
                    folders.put(c.getString(8), folder);
                }
                // The cover's row counts too; e.g. a bucket of three rows ends with count 3.
                folder.setCount(folder.getCount() + 1);
            }
        }
        return new ArrayList<>(folders.values());
    }

    private static ThumbnailBean toThumbnail(Cursor c) {
        // media_type 3 is a video; every other row is an image or, by its mime type, a GIF.
        boolean video = c.getInt(7) == 3;
        ThumbnailBean bean = new ThumbnailBean();
        // The uri is built from _id under the video or image collection, matching the row's type.
        bean.setUri(ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
        bean.setPath(c.getString(1));
        bean.setName(c.getString(2));
        bean.setMimeType(c.getString(3));
        bean.setSize(c.getLong(4));
        bean.setDate(c.getLong(5));
        bean.setDegree(c.getInt(6));
        bean.setMediaType(video ? MediaType.VIDEO : "image/gif".equals(c.getString(3)) ? MediaType.GIF : MediaType.IMAGE);
        return bean;
    }
}

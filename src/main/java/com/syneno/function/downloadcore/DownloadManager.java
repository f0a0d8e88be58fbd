/*
 * A process-wide singleton queues each task on one worker thread, so downloads run strictly one
 * after another in enqueue order. The worker opens the connection and, when resuming, asks only
 * for the rest of a partial file. It streams the body into the file and posts each step to a
 * main-thread handler, and because posts keep their order, callbacks arrive in the order they were
 * sent. Success or failure is recorded on the task before the final callback is posted.
 */
package com.syneno.function.downloadcore;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP(S), one at a time on a background thread, into the task's file. A
 * partial file is continued with a Range request when resume is on. Callbacks run on the main thread.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    /**
     * This applies to connecting and to each read separately, so a long download does not time out
     * while data keeps arriving.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * With a single thread, a slow or stalled download holds up every task queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void enqueue(DownloadTask task, DownloadCallback callback) {
        enqueue(task, callback, true);
    }

    public void enqueue(DownloadTask task, DownloadCallback callback, boolean resume) {
        // This runs on the caller's thread before the task is queued, unlike the callbacks posted
        // from run.
        callback.onTaskCreated(task);
        executor.execute(() -> run(task, callback, resume));
    }

    private void run(DownloadTask task, DownloadCallback cb, boolean resume) {
        main.post(cb::onStart);
        File file = new File(task.getFilePath());
        HttpURLConnection conn = null;
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // The existing file's length becomes the byte offset. For example, a 4000-byte partial
            // file sends "bytes=4000-".
            long offset = resume && file.exists() ? file.length() : 0L;
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            // Any other status ends in onError, and the file is left as it was.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + task.getUrl());
            }
            // A 200 means the server sent the whole body even if a range was asked for, so the
            // file is rewritten from the start rather than appended to.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (append) {
                long start = offset;
                main.post(() -> cb.onResume(start));
            } else {
                offset = 0L;
            }
            long length = conn.getContentLengthLong();
            // The content length of a 206 covers only the remaining part, so the offset is added
            // back. For example, 4000 bytes on disk plus 6000 sent gives a total of 10000. An
            // unknown length stays -1 for onProgress.
            long total = length < 0 ? -1L : length + offset;
            long done = offset;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = done;
                    // There is one post per read of at most 16 KiB, and now is copied so that each
                    // lambda keeps its own count.
                    main.post(() -> cb.onProgress(now, total));
                }
            }
            // This is set on the worker before posting, and the field is volatile, so main-thread
            // code sees it by the time onComplete runs.
            task.setSuccess(true);
            main.post(() -> cb.onComplete(task));
        } catch (IOException | RuntimeException e) {
            task.setSuccess(false);
            main.post(() -> cb.onError(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

/*
 * Declares the steps DownloadManager reports, in this order: onTaskCreated, onStart, an optional
 * onResume, repeated onProgress, then either onComplete or onError.
 */
package com.syneno.function.downloadcore;

/** Progress of one download, reported on the main thread. */
public interface DownloadCallback {
    void onTaskCreated(DownloadTask task);

    void onStart();

    /** A partial file is continued from offset bytes. */
    void onResume(long offset);

    void onProgress(long downloaded, long total);

    void onComplete(DownloadTask task);

    void onError(Exception exception);
}

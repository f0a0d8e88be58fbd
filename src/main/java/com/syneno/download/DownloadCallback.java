/*
 * A set of hooks with empty bodies and no state; a subclass that skips onFailure or onCancel drops
 * those outcomes without any notice.
 */
package com.syneno.download;

/**
 * Progress of one download, on the main thread; override the steps you need.
 */
public abstract class DownloadCallback {
    public void onStart() {
    }

    /** The server answered; total is the full length in bytes, or -1. */
    public void onConnected(long total) {
    }

    /** A partial file is continued from lastLen bytes. */
    public void onResume(long lastLen) {
    }

    public void onProgress(long finished, long total) {
    }

    /** The file is complete on disk; onSuccess follows. */
    public void onFinish(DownloadResult result) {
    }

    public void onSuccess(DownloadResult result) {
    }

    public void onFailure(Exception exception) {
    }

    /**
     * Gets the result reached so far instead of an exception, unlike onFailure.
     */
    public void onCancel(DownloadResult result) {
    }
}

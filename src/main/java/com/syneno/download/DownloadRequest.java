/*
 * An immutable holder that DownloadManager reads through package-private fields; no value is
 * checked, so null or empty names go into the DownloadTask unchanged.
 */
package com.syneno.download;

/**
 * A file to fetch from url into dirPath/fileName, and who to tell about it.
 */
public class DownloadRequest {
    final String fileName;
    final String dirPath;
    final String url;
    final DownloadCallback callback;

    public DownloadRequest(String fileName, String dirPath, String url, DownloadCallback callback) {
        this.fileName = fileName;
        this.dirPath = dirPath;
        this.url = url;
        this.callback = callback;
    }
}

/*
 * Immutable, and made only inside this package because its constructor is package-private, from
 * the request's names rather than anything the download reports.
 */
package com.syneno.download;

/**
 * A finished download: the file dirPath/fileName.
 */
public class DownloadResult {
    private final String fileName;
    private final String dirPath;

    DownloadResult(String fileName, String dirPath) {
        this.fileName = fileName;
        this.dirPath = dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDirPath() {
        return dirPath;
    }
}

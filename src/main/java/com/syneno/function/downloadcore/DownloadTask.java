/*
 * Holds the fixed source URL and target location of one download, plus a success flag that only
 * this package can set. The flag is volatile because DownloadManager writes it on its worker
 * thread while callers read it elsewhere.
 */
package com.syneno.function.downloadcore;

import java.io.File;

/** One download: the url, and the file it goes to (dir/fileName); success is set once it completes. */
public class DownloadTask {
    private final String url;
    private final String dir;
    private final String fileName;
    private volatile boolean success;

    public DownloadTask(String url, String dir, String fileName) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getDir() {
        return dir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return new File(dir, fileName).getAbsolutePath();
    }

    public boolean isSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }
}

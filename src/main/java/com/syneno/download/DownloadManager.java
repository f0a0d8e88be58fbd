/*
 * Adapts this package's request and callback to the downloadcore queue, whose class has the same
 * name and is therefore written fully qualified. A shared instance turns each request into a
 * DownloadTask of url, directory and file name. An anonymous adapter relays each queue event to
 * the request's own callback and adds a result object on completion.
 */
package com.syneno.download;

import com.syneno.function.downloadcore.DownloadTask;

/**
 * Runs download requests on the app's download queue (function.downloadcore), resuming partial
 * files, and reports them to the request's callback.
 */
public class DownloadManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void enqueue(final DownloadRequest request) {
        // Read once so the adapter captures it; it must be non-null, since every event except
        // onTaskCreated calls it without a check.
        final DownloadCallback callback = request.callback;
        com.syneno.function.downloadcore.DownloadManager.getInstance().enqueue(
                new DownloadTask(request.url, request.dirPath, request.fileName),
                new com.syneno.function.downloadcore.DownloadCallback() {
                    @Override
                    public void onTaskCreated(DownloadTask task) {
                    }

                    @Override
                    public void onStart() {
                        callback.onStart();
                    }

                    @Override
                    public void onResume(long offset) {
                        callback.onResume(offset);
                    }

                    @Override
                    public void onProgress(long downloaded, long total) {
                        callback.onProgress(downloaded, total);
                    }

                    @Override
                    public void onComplete(DownloadTask task) {
                        // The result is built from the request's names, not read from the task.
                        // onFinish always runs before onSuccess, and an error reaches only
                        // onFailure.
                        DownloadResult result = new DownloadResult(request.fileName, request.dirPath);
                        callback.onFinish(result);
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception exception) {
                        callback.onFailure(exception);
                    }
                });
    }
}

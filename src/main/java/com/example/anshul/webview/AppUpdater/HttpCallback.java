/*
 * Package-private generic listener that receives a typed success result, an UpdateErrors failure,
 * or download progress counted in bytes.
 */
package com.example.anshul.webview.AppUpdater;

import com.thin.downloadmanager.DownloadRequest;

interface HttpCallback<T> {
    void onSuccess(T t);
    void onFailure(UpdateErrors error);
    void onProgress(@SuppressWarnings("unused") DownloadRequest downloadRequest, long downloadedBytes, long totalBytes, @SuppressWarnings("unused") int progress);
}

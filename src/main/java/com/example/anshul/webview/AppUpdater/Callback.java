/*
 * Reports update-check results, successful downloads and failures to a listener.
 */
package com.example.anshul.webview.AppUpdater;

public interface Callback {
    void onUpdateChecked(boolean updateAvailable);
    void onDownloadSuccess();
    void onFailure(UpdateErrors error);
}

/*
 * Single-method listener for signalling that a file download has finished.
 */
package com.example.anshul.webview.AppUpdater;

public interface FileDownloadCallback {
    void fileDownloded();
}

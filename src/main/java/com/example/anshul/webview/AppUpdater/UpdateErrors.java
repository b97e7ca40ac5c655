package com.example.anshul.webview.AppUpdater;

public enum UpdateErrors {
    NETWORK_NOT_AVAILABLE,
    ERROR_CHECKING_UPDATES,
    ERROR_DOWNLOADING_UPDATES,
    JSON_FILE_IS_MISSING,
    FILE_JSON_NO_DATA
}

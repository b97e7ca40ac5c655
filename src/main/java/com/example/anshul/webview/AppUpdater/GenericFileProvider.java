package com.example.anshul.webview.AppUpdater;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

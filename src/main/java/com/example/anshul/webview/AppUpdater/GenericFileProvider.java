/*
 * Adds no behaviour of its own; all behaviour comes from FileProvider.
 */
package com.example.anshul.webview.AppUpdater;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}

package com.example.anshul.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;

// As the WebView's client it keeps links inside the WebView
public class CustomWebViewClient extends WebViewClient {
    // Shown by the screens' "Web Logs" button, cleared by a long click on it
    public static String logs = "";
    private final CallBack_LoadingUrl callBack;

    public CustomWebViewClient(CallBack_LoadingUrl callBack) {
        this.callBack = callBack;
    }

    private static void log(String line) {
        logs += new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + line + "\n";
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        log("Started: " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        log("Finished: " + url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        log("Error: " + request.getUrl() + " " + error.getDescription());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        log("HTTP " + errorResponse.getStatusCode() + ": " + request.getUrl());
        if (errorResponse.getStatusCode() == 404 && request.isForMainFrame() && callBack != null) {
            callBack.failedLoading404();
        }
    }
}

package com.example.anshul.webview;

import android.webkit.WebView;

public class WebViewUtils {

    // Builds "function('a','b');" with each argument as a JavaScript string literal
    public static String formatScript(String function, String[] args) {
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                script.append(',');
            }
            if (args[i] == null) {
                script.append("null");
            } else {
                script.append('\'').append(args[i].replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")).append('\'');
            }
        }
        return script.append(");").toString();
    }

    // JavascriptInterface methods run on a background thread; the WebView wants its own
    public static void callJavaScriptFunction(final WebView webView, final String script) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}

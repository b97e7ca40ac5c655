package com.lannodor.lannodor;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private MySharedPreferences mSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSp = new MySharedPreferences(this);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new AndroidJsInterface(this, webView), "Android");
        // The page's reports are blob downloads: their script hands the data to getBase64FromBlobData
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                webView.loadUrl(AndroidJsInterface.getBase64StringFromBlobUrl(url)));
        webView.loadUrl("https://" + mSp.getStringFromSharedPrefernces(getString(R.string.hostKey), "")
                + "." + mSp.getStringFromSharedPrefernces(getString(R.string.hostLink), getString(R.string.domain_name_int)));

        BleService.enqueueWork(this, new Intent());
    }

    void ClearToken() {
        mSp.putStringIntoSharedPrefernces(getString(R.string.token), null);
    }
}

package com.lannodor.lannodor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class MainActivity extends AppCompatActivity {

    private static final int LOCATION_REQUEST = 1;
    private MySharedPreferences mSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSp = new MySharedPreferences(this);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new AndroidJsInterface(this, webView), "Android");
        // The page's reports are blob downloads: their script hands the data to getBase64FromBlobData
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                webView.loadUrl(AndroidJsInterface.getBase64StringFromBlobUrl(url)));
        webView.loadUrl("https://" + mSp.getStringFromSharedPrefernces(getString(R.string.hostKey), "")
                + "." + mSp.getStringFromSharedPrefernces(getString(R.string.hostLink), getString(R.string.domain_name_int)));

        // The tag scan needs the location permission, which is asked for at run time
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            BleService.enqueueWork(this, new Intent());
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BleService.enqueueWork(this, new Intent());
        }
    }

    void ClearToken() {
        mSp.putStringIntoSharedPrefernces(getString(R.string.token), null);
    }
}

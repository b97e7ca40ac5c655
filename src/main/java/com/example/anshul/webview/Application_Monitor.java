/*
 * Sets up the AlertsManagerPro, NotificationManagerPro and MyTextToSpeechV3 singletons once per
 * process, before any activity is created.
 */
package com.example.anshul.webview;

import android.app.Application;

public class Application_Monitor extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AlertsManagerPro.initHelper(this);
        NotificationManagerPro.initHelper(this);
        MyTextToSpeechV3.initHelper(this);
    }
}

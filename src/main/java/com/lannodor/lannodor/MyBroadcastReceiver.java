package com.lannodor.lannodor;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;

// Handles the action of MyTextToSpeech's notification: opens the screen that installs what is missing
public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MyTextToSpeech.ACTION_INSTALL_LANGUAGE.equals(intent.getAction())) {
            MyNotification.ClearNotification(context, intent.getIntExtra(MyNotification.EXTRA_NOTIFICATION_ID, 0));
            context.startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (MyTextToSpeech.ACTION_INSTALL_TTS.equals(intent.getAction())) {
            MyNotification.ClearNotification(context, intent.getIntExtra(MyNotification.EXTRA_NOTIFICATION_ID, 0));
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.tts")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}

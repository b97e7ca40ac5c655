/*
 * Receives Firebase Cloud Messaging data messages and acts on them only when no process of this
 * package is at foreground importance. In that case it turns each message into a grouped
 * notification through MyNotification, and if the message has a url it streams an alert sound
 * through a MediaPlayer that releases itself. New registration tokens are stored locally through
 * MySharedPreferences together with a Firebase token-type marker. The data map must carry a
 * numeric groupId, while title, text, icon and url may be absent.
 */
package com.lannodor.lannodor;

import android.app.ActivityManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     * While the app is not in the foreground, shows a push notification and plays the alert url, if any.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());
        if(!isAppOnForeground(this)) {
            MyNotification mN = new MyNotification(MyFirebaseMessagingService.this);
            mN.SendPushNotification(
                    remoteMessage.getData().get("title"),
                    remoteMessage.getData().get("text"),
                    Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("groupId"))),
                    remoteMessage.getData().get("icon")
            );
            String url = remoteMessage.getData().get("url");
            if (url != null)
                playAlert(url);
        }
    }


    /**
     * Called when a new registration token is generated.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    /**
     * Stores the token and its type in the shared preferences.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Nothing goes over the network here. The token is written under the token key and the
        // type marker under token_type, each through its own MySharedPreferences edit.
        new MySharedPreferences(MyFirebaseMessagingService.this).putStringIntoSharedPrefernces(getString(R.string.token), token);
        new MySharedPreferences(MyFirebaseMessagingService.this).putStringIntoSharedPrefernces(getString(R.string.token_type), getString(R.string.token_type_firebase));
    }

    private boolean isAppOnForeground(Context context) {
        // The app counts as foreground only if a running process named exactly like the package
        // has IMPORTANCE_FOREGROUND. A null process list counts as background, so the notification
        // is still shown.
        ActivityManager activityManager = Objects.requireNonNull((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List <ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player is never kept in a field. It is prepared asynchronously and starts itself in
     * onPrepared, and either completion or error releases it, so each call owns one short-lived
     * player.
     */
    void playAlert(String url) {
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i(TAG, "onPrepared()");
                    mp.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(TAG, "onCompletion()");
                    mp.reset();
                    mp.release();
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "onError()");
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called to reset and release the same player.
                    mp.release();
                    return true;
                }
            });
        } catch (IOException e) {
            // When setDataSource fails with IOException, preparation never started and no listener
            // will run, so the player is released here instead.
            Log.e(TAG, "prepare() failed");
            mPlayer.release();
        }
    }
}

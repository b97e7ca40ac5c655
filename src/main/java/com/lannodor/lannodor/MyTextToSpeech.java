/*
 * A foreground service that speaks one alert text aloud in a requested language. onCreate starts
 * the TextToSpeech engine, which initialises asynchronously. Each start command stores the text
 * and language and posts the foreground notification; it speaks at once only if init has already
 * succeeded, and otherwise onInit speaks the stored text. The service stops itself when speech
 * finishes or fails. When no engine or language data is available, it instead posts an action
 * notification through MyNotification offering the install.
 */
package com.lannodor.lannodor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class MyTextToSpeech extends Service implements TextToSpeech.OnInitListener{

    public static final String ACTION_INSTALL_TTS = "INSTALL TTS";
    public static final String ACTION_INSTALL_LANGUAGE = "INSTALL LANGUAGE";
    private static final String TAG = "TSS";
    public static final String EXTRA_ALERT = "text";
    public static final String EXTRA_LENGUAGE = "leng";

    private String text;
    private String language;
    private TextToSpeech tts;
    private MyNotification mN;
    /**
     * This is set only after the first successful onInit, so start commands that arrive earlier
     * leave speaking to onInit.
     */
    private boolean isInit;
    private Handler handler;

    HashMap<String, String> map=new HashMap<>();

    public MyTextToSpeech(){}

    @Override
    public void onCreate() {
        super.onCreate();
        mN = new MyNotification(getApplicationContext());
        tts = new TextToSpeech(getApplicationContext(), this);
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handler.removeCallbacksAndMessages(null);
        // A later start command overwrites text and language. Because speaking uses QUEUE_FLUSH,
        // the new text then replaces any speech in progress.
        text = intent.getStringExtra(EXTRA_ALERT);
        language = intent.getStringExtra(EXTRA_LENGUAGE);
        StartForegroundNotify();
        if(isInit)
            speak();
        return START_NOT_STICKY; // Service won't be recreated if killed
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts the foreground notification on the app channel. Its ID is built from day and time the
     * same way as MyNotification.createID, for example 5140327 on day 5 at 14:03:27.
     */
    void StartForegroundNotify (){
        Notification notification =
                new NotificationCompat.Builder(this, getString(R.string.notifications_channel_id))
                        .setSmallIcon(R.drawable.ic_firebase)
                        .setContentTitle("Alert Playing")
                        .build();

        Date date = new Date();
        @SuppressLint("SimpleDateFormat") String id = new SimpleDateFormat("ddHHmmss", Locale.US).format(date);
        int notificationId = Integer.parseInt(id); // Unique ID for the notification

        startForeground(notificationId, notification);
    }

    @Override
    public void onDestroy() {
        if (tts != null){
            tts.stop();
            tts.shutdown();
        }
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The listener is registered before the first speak, so its onDone and onError, which
            // stop the service, are not missed.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    Log.d(TAG, "onStart");
                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d(TAG, "onDone");
                    stopForeground(true);
                    stopSelf(); // always stop the service
                }

                @Override
                public void onError(String utteranceId) {
                    Log.d(TAG, "onError");
                    stopForeground(true);
                    stopSelf();
                }
            });

            // With no language extra, this first check falls back to Locale.US. A missing-data or
            // unsupported result skips speaking altogether.
            int result = tts.setLanguage(language == null ? Locale.US : new Locale(language));


            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                stopForeground(true); // before the offer, which may take the same notification id
                mN.SendNotificationWithAction(
                        "TTS", "This Language is not supported", ACTION_INSTALL_LANGUAGE);
                stopSelf();
            } else {
                speak();
                // isInit is set only after this first speak, so this path speaks once and every
                // later command speaks directly from onStartCommand.
                isInit = true;
            }
        } else
        {
            Log.e(TAG, "No TTS installed");
            stopForeground(true);
            mN.SendNotificationWithAction("TTS", "No TTS installed", ACTION_INSTALL_TTS);
            stopSelf();
        }
    }

    private void speak() {
        if (tts != null) {
            PlayText(text, language);
        }
    }

    void PlayText(String text, String language) {
        PlayText(text, new Locale(language));
    }

    /**
     * The language is set again on every call because each command may carry a different one. The
     * method then either speaks with the utterance ID or reports the language as unsupported and
     * stops the service.
     */
    private void PlayText(String text, Locale language) {
        boolean isValidLanguage = true;

        int result = tts.setLanguage(language);

        if (result == TextToSpeech.LANG_MISSING_DATA
                || result == TextToSpeech.LANG_NOT_SUPPORTED){
            isValidLanguage = false;
        }
        if(isValidLanguage) {
            // The utterance ID is what makes the engine report this utterance to the progress
            // listener. One fixed ID is enough because QUEUE_FLUSH leaves only one utterance
            // queued at a time.
            map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
        } else{
            Log.e(TAG, "This Language is not supported");
            stopForeground(true);
            mN.SendNotificationWithAction(
                    "TTS", "This Language is not supported", ACTION_INSTALL_LANGUAGE);
            stopSelf();
        }
    }
}

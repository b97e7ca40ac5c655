/*
 * Starts MyTextToSpeech with a text and a language, as the bridge does, and drives the shadow
 * TextToSpeech engine by calling its init listener with a chosen status. When the engine starts
 * and the language is available the service speaks, and it stops itself on an utterance error.
 * With a missing language or no engine it stops and posts a notification whose action, sent as a
 * PendingIntent, opens the matching install screen. setUp makes French available, while xx is
 * never registered.
 */
package com.lannodor.lannodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MyTextToSpeechTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private MyTextToSpeech service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("fr"));
    }

    // Starts the service as the bridge does; the engine then reports its start with the given status
    private ShadowTextToSpeech speak(String text, String language, int engineStatus) {
        Intent intent = new Intent(app, MyTextToSpeech.class).putExtra("text", text).putExtra("leng", language);
        // The service creates its TextToSpeech while it starts; the shadow never calls the init
        // listener by itself, so the next lines report the chosen status.
        service = Robolectric.buildService(MyTextToSpeech.class, intent).create().startCommand(0, 1).get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(engineStatus);
        return tts;
    }

    private Notification offer() {
        // Picks the offer by its actions, skipping any notification posted without them.
        return notifications.getAllNotifications().stream().filter(n -> n.actions != null).findFirst().get();
    }

    @Test
    public void speaksTheTextInTheGivenLanguage() {
        ShadowTextToSpeech tts = speak("Alerte! Chambre 4", "fr", TextToSpeech.SUCCESS);
        assertEquals("Alerte! Chambre 4", tts.getLastSpokenText());
        assertEquals(new Locale("fr"), tts.getCurrentLanguage());
        // An utterance error ends the work, so the service must stop itself.
        tts.getUtteranceProgressListener().onError("UniqueID");
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aLanguageMissingOnALaterAlertStopsTheService() {
        speak("Alerte! Chambre 4", "fr", TextToSpeech.SUCCESS);
        // A second start with an unknown language uses the engine that already reported success,
        // so the missing-language path runs without another init callback.
        service.onStartCommand(new Intent(app, MyTextToSpeech.class).putExtra("text", "Alert").putExtra("leng", "xx"), 0, 2);
        assertEquals("This Language is not supported", shadowOf(offer()).getContentText().toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void missingLanguageOffersItsInstallWhichTheActionOpens() throws Exception {
        // With xx unavailable nothing is spoken.
        assertNull(speak("Alert", "xx", TextToSpeech.SUCCESS).getLastSpokenText());
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification offer = offer();
        assertEquals("This Language is not supported", shadowOf(offer).getContentText().toString());
        assertEquals(MyTextToSpeech.ACTION_INSTALL_LANGUAGE, offer.actions[0].title.toString());

        // idleMainLooper lets the action's receiver run before the count is compared; one
        // notification fewer shows the offer was cancelled.
        int before = notifications.size();
        offer.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(before - 1, notifications.size());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void noEngineOffersTheStorePageOfAnEngine() throws Exception {
        speak("Alert", "en", TextToSpeech.ERROR);
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification offer = offer();
        assertEquals("No TTS installed", shadowOf(offer).getContentText().toString());
        // An intent whose action MyBroadcastReceiver does not know starts nothing.
        new MyBroadcastReceiver().onReceive(app, new Intent("unknown"));
        assertNull(shadowOf(app).getNextStartedActivity());
        offer.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // With no engine at all, the action opens the store page of a speech engine package.
        assertEquals("market://details?id=com.google.android.tts", shadowOf(app).getNextStartedActivity().getDataString());
    }
}

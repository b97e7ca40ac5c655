/*
 * Feeds data messages to MyFirebaseMessagingService and checks what it does with them depending on
 * whether the app's process is in the foreground, as set through the ActivityManager shadow. In
 * the background it must post a grouped notification built from the message's title, text and icon
 * and play the message's url with MediaPlayer. In the foreground it posts nothing. A new token
 * must be stored together with its type.
 */
package com.lannodor.lannodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Application app;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * Every message carries title, text, groupId and icon; url is added only when one is given, so
     * the foreground test sends a message without sound.
     */
    private static RemoteMessage push(String url) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Room 4").addData("text", "Fall detected").addData("groupId", "77").addData("icon", "icon_fall");
        return (url == null ? push : push.addData("url", url)).build();
    }

    @Test
    public void pushInTheBackgroundPostsTheNotificationAndPlaysItsUrl() {
        ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list leaves no process in the foreground, so the service handles the
        // push as a background one.
        shadowOf(activities).setProcesses(Collections.emptyList());
        String url = "https://ward7.alerts-host.example/sounds/fall.mp3";
        // Registers media info for the url, 500 ms long with no preparation delay, so the shadow
        // player can prepare and play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Captures every MediaPlayer created, so the test can check that exactly one was made and
        // that it is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        service.onMessageReceived(push(url));
        // Runs what the service posted to the main looper before the checks below.
        ShadowLooper.idleMainLooper();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // A grouped post may come with a group summary; the filter picks the alert itself.
        Notification alert = posted.stream().filter(n -> !n.isGroupSummary()).findFirst().get();
        assertEquals("Room 4", shadowOf(alert).getContentTitle().toString());
        assertEquals("Fall detected", shadowOf(alert).getContentText().toString());
        assertEquals("com.lannodor.ALERTS", alert.getGroup());
        assertTrue(alert.getLargeIcon() != null); // the bundled icon
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void pushInTheForegroundIsLeftToThePage() {
        // A running process of this package with foreground importance makes the service leave the
        // message to the open page, so nothing is posted.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        service.onMessageReceived(push(null));
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void newTokenIsStoredWithItsType() {
        service.onNewToken("tok2");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("tok2", prefs.getString("token", null));
        assertEquals("firebase", prefs.getString("token_type", null));
    }
}

package com.example.anshul.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import stubs.StubHosts;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlertPollingTest {
    private static final String HANDLED_LATER = "[{\"AlertId\": \"101\", \"PatientName\": \"Dana Levi\", \"Icon\": \"hr\","
            + " \"Title\": \"High heart rate\", \"Date\": \"2026-12-15T09:00:00.000Z\", \"Time\": \"2026-12-15T09:00:00.000Z\", \"Status\": 2}]";
    private Application app;
    private SharedPreferences prefs;
    private StubServer server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = StubHosts.start();
        server.alerts = Files.createTempFile("alerts", ".json");
        Files.copy(Path.of("stubs/alerts.json"), server.alerts, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        prefs.edit().putInt("State", 0).commit(); // the services' timers outlive the test
    }

    private void serve(String data) throws Exception {
        Files.writeString(server.alerts, data);
    }

    // The service's 3 s timer; the screen's own timer leaves state 4 after 20 s, so it is set again for each poll
    private void poll() {
        prefs.edit().putInt("State", 4).putInt("Counter", 0).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private void assertTwoAlertsShown() {
        assertEquals("0 High heart rate", shadowOf(notifications.getNotification(0)).getContentTitle().toString());
        assertEquals("Dana Levi", shadowOf(notifications.getNotification(0)).getContentText().toString());
        assertEquals("1 Fall detected", shadowOf(notifications.getNotification(1)).getContentTitle().toString());
    }

    @Test
    public void retrofitServicePollsOverTlsForTheScreen() throws Exception {
        prefs.edit().putString("KEY_HOST", server.httpsUrl()).commit();
        BoundingServiceRetrofit service = Robolectric.buildService(BoundingServiceRetrofit.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoundingServiceRetrofit.class), service.onBind(null));
        ActivityCWithTimer screen = Robolectric.buildActivity(ActivityCWithTimer.class,
                new Intent(app, ActivityCWithTimer.class).putExtra("EXTRA_IS_FROM_DOMAIN", 1)).setup().get();
        poll(); // no token: 401
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        assertEquals("", service.getLastConnection());

        prefs.edit().putString("TOKEN", "t0ken").commit();
        poll();
        StubHosts.waitFor(() -> notifications.size() == 2);
        assertTwoAlertsShown();
        assertEquals("[Connect, Alert! Dana Levi, High heart rate, Alert! Omer Cohen, Fall detected]",
                shadowOf(service.mtts.getTTs()).getSpokenTextList().toString());
        screen.findViewById(R.id.btn_data).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"PatientName\":\"Omer Cohen\""));
        screen.findViewById(R.id.btn_lastget).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Get Request: "));

        serve("not json");
        String last = service.getLastConnection();
        poll();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, service.getLastConnection());

        serve(HANDLED_LATER);
        poll();
        StubHosts.waitFor(() -> notifications.size() == 1);
        assertNull(notifications.getNotification(0));
        assertNotNull(notifications.getNotification(1));
    }

    @Test
    public void boundingServicePollsWithTheCookie() throws Exception {
        prefs.edit().putString("KEY_HOST", server.httpUrl()).putInt("State", 4).commit();
        BoundingService service = Robolectric.buildService(BoundingService.class).create().get();
        Thread.sleep(1000); // no cookie: 401
        assertEquals(0, notifications.size());
        prefs.edit().putString("Cookie", "c00kie").commit();
        StubHosts.waitFor(() -> notifications.size() == 2);
        assertTwoAlertsShown();
        assertTrue(shadowOf(service.mtts.getTTs()).getSpokenTextList().contains("alert! Omer Cohen, Fall detected"));
        assertTrue(service.getLastConnection().contains("Omer Cohen"));
        serve(HANDLED_LATER);
        StubHosts.waitFor(() -> notifications.size() == 1);
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void intervalServicePollsWithTheCookie() throws Exception {
        prefs.edit().putString("KEY_HOST", server.httpUrl()).putString("Cookie", "c00kie").putInt("State", 4).commit();
        IntervalService service = Robolectric.buildService(IntervalService.class).create().get();
        StubHosts.waitFor(() -> notifications.size() == 2);
        assertTwoAlertsShown();
        assertTrue(shadowOf(service.mtts.getTTs()).getSpokenTextList().contains("alerte! Dana Levi, High heart rate"));
        serve(HANDLED_LATER);
        StubHosts.waitFor(() -> notifications.size() == 1);
        assertNull(notifications.getNotification(0));
    }
}

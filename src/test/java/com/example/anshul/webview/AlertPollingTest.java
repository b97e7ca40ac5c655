package com.example.anshul.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    // Once the service is destroyed, its timer asks the host no more
    private void assertPollingEndsWithTheService(ServiceController<?> controller, String host) throws Exception {
        controller.destroy();
        Thread.sleep(500); // a poll under way
        long polls = StubHosts.requested.stream().filter(url -> url.startsWith(host)).count();
        Thread.sleep(3500);
        assertEquals(polls, StubHosts.requested.stream().filter(url -> url.startsWith(host)).count());
    }

    @Test
    public void boundingServicePollsTheDefaultHostWithTheCookie() throws Exception {
        prefs.edit().putInt("State", 4).commit();
        ServiceController<BoundingService> controller = Robolectric.buildService(BoundingService.class).create();
        BoundingService service = controller.get();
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
        assertPollingEndsWithTheService(controller, "https://cloud.alertservice.example/apiDashboard/");
    }

    @Test
    public void intervalServicePollsTheDefaultHostWithTheCookie() throws Exception {
        prefs.edit().putString("Cookie", "c00kie").putInt("State", 4).commit();
        ServiceController<IntervalService> controller = Robolectric.buildService(IntervalService.class).create();
        IntervalService service = controller.get();
        StubHosts.waitFor(() -> notifications.size() == 2);
        assertTwoAlertsShown();
        assertTrue(shadowOf(service.mtts.getTTs()).getSpokenTextList().contains("alerte! Dana Levi, High heart rate"));
        serve(HANDLED_LATER);
        StubHosts.waitFor(() -> notifications.size() == 1);
        assertNull(notifications.getNotification(0));
        assertPollingEndsWithTheService(controller, "https://alerts.example/apiDashboard/");
    }

    @Test
    public void aHostThatNeverAnswersDoesNotStopThePolling() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            List<Socket> calls = new CopyOnWriteArrayList<>();
            Thread taking = new Thread(() -> {
                try {
                    while (true) calls.add(silent.accept());
                } catch (IOException closed) {
                }
            });
            taking.setDaemon(true);
            taking.start();
            prefs.edit().putString("KEY_HOST", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort())
                    .putString("Cookie", "c00kie").putInt("State", 4).commit();
            for (Class<? extends Service> polling : List.of(BoundingService.class, IntervalService.class)) {
                calls.clear();
                ServiceController<? extends Service> controller = Robolectric.buildService(polling).create();
                StubHosts.waitFor(() -> calls.size() >= 2);
                assertTrue(polling.getSimpleName(), calls.size() >= 2);
                controller.destroy();
            }
        }
    }

    @Test
    public void notificationIdsStayWithTheirAlerts() {
        AlertsManager alerts = new AlertsManager();
        for (int i = 0; i < 6; i++) {
            assertEquals(i, alerts.insertNewAlert("a" + i));
        }
        assertEquals(1, alerts.removeAlert("a1"));
        assertEquals(2, alerts.removeAlert("a2"));
        assertEquals(1, alerts.insertNewAlert("b1")); // a removed alert's id is free again
        assertEquals(2, alerts.insertNewAlert("b2"));
        assertEquals(0, alerts.insertNewAlert("b3")); // the oldest alert gives its id to the newest
        assertFalse(alerts.isAlertExist("a0"));
        assertEquals(5, alerts.removeAlert("a5"));
    }
}

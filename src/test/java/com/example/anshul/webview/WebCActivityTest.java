/*
 * Tests WebCActivity with a fixed host and a fresh update-check time stored beforehand. Because
 * that time is fresh, the timer does not fetch the update feed unless a test clears it. setUp
 * opens the screen as if from the domain screen and keeps its WebView and JavaScript bridge. The
 * tests then call bridge methods directly or feed fake HTTP errors to the WebViewClient. Others
 * advance the main looper one second per tick to run the timer that moves "State" and "Counter".
 */
package com.example.anshul.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import stubs.StubHosts;

@RunWith(RobolectricTestRunner.class)
public class WebCActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private ActivityController<WebCActivity> controller;
    private WebCActivity activity;
    private WebView webView;
    private WebViewJsInterface bridge;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Storing the current time as the last update check keeps the timer from fetching the
        // feed; only the update test puts 0 back.
        prefs.edit().putString("KEY_HOST", "https://ward7.alerts.example")
                .putLong("LAST_TIME_UPDATE_CHECK", System.currentTimeMillis()).commit();
        controller = Robolectric.buildActivity(WebCActivity.class,
                new Intent(app, WebCActivity.class).putExtra("EXTRA_IS_FROM_DOMAIN", 1)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        bridge = (WebViewJsInterface) shadowOf(webView).getJavascriptInterface("MainActivityInterface");
    }

    private void tick() {
        // One second of main-looper time is one timer period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the error handling tells page loads from
        // subresource loads by that flag.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void opensTheHostWithTheBridge() {
        assertEquals("https://ward7.alerts.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
    }

    @Test
    public void withoutAHostOrAUserItGoesBackToTheDomainScreen() {
        // "NA" counts as no host. The second build has a real host but no extra and no stored
        // user, and it still finishes.
        prefs.edit().putString("KEY_HOST", "NA").commit();
        assertTrue(Robolectric.buildActivity(WebCActivity.class).create().get().isFinishing());
        assertEquals(DomainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putString("KEY_HOST", "https://ward7.alerts.example").commit();
        assertTrue(Robolectric.buildActivity(WebCActivity.class).create().get().isFinishing());
    }

    @Test
    public void notFoundPageGoesBackToTheDomainScreen() {
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        // A 404 on a subresource is ignored; only the main-frame 404 below toasts, opens the
        // domain screen and finishes.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request("https://ward7.alerts.example/logo.png", false), notFound);
        assertFalse(activity.isFinishing());
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request("https://ward7.alerts.example", true), notFound);
        assertEquals("Error 404.", ShadowToast.getTextOfLatestToast());
        assertEquals(DomainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The click shows the logged HTTP errors in a dialog; the long click empties
        // CustomWebViewClient.logs.
        activity.findViewById(R.id.btn_web).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("HTTP 404: https://ward7.alerts.example"));
        activity.findViewById(R.id.btn_web).performLongClick();
        assertEquals("", CustomWebViewClient.logs);
    }

    @Test
    public void updateFeedIsCheckedOnceInThreeHours() throws Exception {
        StubHosts.start();
        // The missing feed makes a check visible as a toast. A stored time of 0 forces a check on
        // the next tick, and the stored time is then renewed.
        Constants.API_LANNODOR_URL = Constants.BASE_FILES_URL + "/missing.json";
        prefs.edit().putLong("LAST_TIME_UPDATE_CHECK", 0).commit();
        tick();
        StubHosts.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Json file is missing.", ShadowToast.getTextOfLatestToast());
        long checked = prefs.getLong("LAST_TIME_UPDATE_CHECK", 0);
        assertTrue(checked > 0);
        // Two more ticks, about a second after the check, fall well inside three hours, so there
        // is still one toast and the stored time is unchanged.
        tick();
        Thread.sleep(300);
        tick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(checked, prefs.getLong("LAST_TIME_UPDATE_CHECK", 0));
        StubHosts.start();
    }

    @Test
    public void loginStatesMoveOnTheTimer() {
        // Counter 10 in state 3 moves to state 4 on one tick. Then, in state 4 with Counter 3, the
        // next tick leads to state 0 with the counter reset.
        prefs.edit().putInt("State", 3).putInt("Counter", 10).commit();
        tick();
        assertEquals(4, prefs.getInt("State", -1));
        prefs.edit().putInt("Counter", 3).commit();
        tick();
        assertEquals(0, prefs.getInt("State", -1));
        assertEquals(0, prefs.getInt("Counter", -1)); // state 0 counts its two minutes from the start
        // Counter 120 in state 0 is two minutes of one-second ticks; the tick reloads the page
        // with the new KEY_HOST and sets the counter back to 0.
        prefs.edit().putInt("State", 0).putInt("Counter", 120).putString("KEY_HOST", "https://ward8.alerts.example").commit();
        tick();
        assertEquals(0, prefs.getInt("Counter", -1));
        assertEquals("https://ward8.alerts.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void kioskModeRestartsTheScreenOnStop() {
        // In kiosk mode stopping schedules an alarm whose saved intent reopens WebCActivity.
        prefs.edit().putBoolean("KioskMode", true).putInt("State", 4).commit();
        controller.pause().stop();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(WebCActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void askLoginSignsInWithTheLastLogin() {
        prefs.edit().putString("LastLoginUserName", "nurse").putString("LastLoginPassword", "it's").commit();
        // The login script runs on the main thread, so the looper is idled before checking it. The
        // quote in the password is escaped as \' inside the JavaScript string, and the state
        // becomes 1.
        bridge.askLogin();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("signInFromAndroid('nurse','it\\'s');", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(1, prefs.getInt("State", -1));
    }

    @Test
    public void credentialsAreKeptOnceTheCookieOrTokenComes() {
        // setCredentials alone sets state 2. The stored user name and password are checked after
        // setCookie, which also moves the state to 3.
        bridge.setCredentials("nurse", "secret");
        assertEquals(2, prefs.getInt("State", -1));
        bridge.setCookie("c00kie");
        assertEquals("c00kie", prefs.getString("Cookie", null));
        assertEquals("nurse", prefs.getString("LastLoginUserName", null));
        assertEquals("secret", prefs.getString("LastLoginPassword", null));
        assertEquals(3, prefs.getInt("State", -1));
        bridge.setToken("t0ken");
        assertEquals("t0ken", prefs.getString("TOKEN", null));
    }

    @Test
    public void pingErrorAndPreferences() {
        prefs.edit().putInt("State", 4).putInt("Counter", 5).commit();
        // Ping stores a two-digit date pair, the time and the current state, and resets Counter
        // from 5 to 0.
        bridge.Ping();
        assertTrue(prefs.getString("KEY_PING_DATA", "").matches("Ping: \\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\nState: 4"));
        assertEquals(0, prefs.getInt("Counter", -1));

        // Level 0 shows no toast; level 3 toasts the message.
        bridge.Error("boom", 0);
        assertNull(ShadowToast.getLatestToast());
        bridge.Error("boom", 3);
        assertEquals("Error boom", ShadowToast.getTextOfLatestToast());

        // An empty host leaves KEY_HOST as it was and a null alert leaves KEY_ALERT unset, while
        // the sound and language values are stored.
        bridge.setPreferences("both", "", null, "fr");
        assertEquals("both", prefs.getString("KEY_SOUND", null));
        assertEquals("https://ward7.alerts.example", prefs.getString("KEY_HOST", null));
        assertNull(prefs.getString("KEY_ALERT", null));
        assertEquals("fr", prefs.getString("KEY_LANG", null));
    }

    @Test
    public void newAlertsAreShownAndSpokenOnceAndRemovedWhenHandled() throws Exception {
        // Reset first, because the spoken-text list asserted below must hold only this test's two
        // alerts.
        StubHosts.resetProcessSingletons(app);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        String alerts = "[{\"AlertId\":\"101\",\"PatientName\":\"Dana Levi\",\"Icon\":\"hr\",\"Title\":\"High heart rate\","
                + "\"Date\":\"2026-12-15T08:00:00.000Z\",\"Time\":\"2026-12-15T08:00:00.000Z\",\"Status\":0},"
                + "{\"AlertId\":\"102\",\"PatientName\":\"Omer Cohen\",\"Icon\":\"fall\",\"Title\":\"Fall detected\","
                + "\"Date\":\"2026-12-15T08:05:00.000Z\",\"Time\":\"2026-12-15T08:05:00.000Z\",\"Status\":1}]";
        // The same list sent twice still gives two notifications, and each alert is spoken once.
        bridge.newAlerts(alerts);
        bridge.newAlerts(alerts);
        assertEquals(2, notifications.size());
        assertEquals("0 High heart rate", shadowOf(notifications.getNotification(0)).getContentTitle().toString());
        assertEquals("Dana Levi", shadowOf(notifications.getNotification(0)).getContentText().toString());
        assertEquals("[Alert! Dana Levi, High heart rate, Alert! Omer Cohen, Fall detected]",
                shadowOf(MyTextToSpeechV3.initHelper(app).getTTs()).getSpokenTextList().toString());
        // lastDate ends at the later of the two dates in the list.
        assertEquals("2026-12-15T08:05:00.000Z", AlertsManagerPro.lastDate);

        // Changing the first alert's Status to 2 removes its notification (id 0) and keeps the
        // other (id 1).
        bridge.newAlerts(alerts.replace("\"Status\":0", "\"Status\":2"));
        assertNull(notifications.getNotification(0));
        assertNotNull(notifications.getNotification(1));
    }
}

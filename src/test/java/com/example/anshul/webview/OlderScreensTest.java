/*
 * Exercises the three older web screens against a stub server, with the host taken from the
 * default preferences. The shared helper carries one screen through its whole path. It opens the
 * screen, checks the loaded URL and the JavaScript bridge, and then drives the login states by
 * writing "State" and "Counter" while the screen's timer runs. It then changes the host to force a
 * reload and stops the screen in kiosk mode to find a restart alarm. The per-screen tests only
 * register the bound service a screen needs beforehand.
 */
package com.example.anshul.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.StubHosts;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    private Application app;
    private SharedPreferences prefs;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The stub server's URLs become the hosts the screens load.
        server = StubHosts.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        prefs.edit().putInt("State", 0).commit(); // the services' timers outlive the test
    }

    // Binds the screen's service as the system would: created, and its binder handed to the screen
    private void bindable(Class<? extends Service> service) {
        // The service is created once here, so every bind hands out this same binder; it has to be
        // registered before the screen is opened.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                Robolectric.buildService(service).create().get().onBind(null));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup() runs the screen through create, start and resume. The extra matters:
        // WebCActivityTest shows a screen built without it finishes even with a host set.
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("EXTRA_IS_FROM_DOMAIN", 1)).setup();
    }

    private <T extends Activity> void opensAndMovesThroughTheLoginStates(Class<T> screen, String host) throws Exception {
        prefs.edit().putString("KEY_HOST", host).commit();
        ActivityController<T> controller = open(screen);
        // Read by reflection so the one helper can serve all three screen classes.
        WebView webView = (WebView) screen.getDeclaredField("webView").get(controller.get());
        assertEquals(host, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("MainActivityInterface") instanceof WebViewJsInterface);

        // From state 3 one timer tick is expected to move to state 4.
        prefs.edit().putInt("State", 3).putInt("Counter", 10).commit();
        StubHosts.waitFor(() -> prefs.getInt("State", -1) == 4); // the timer ticks every second
        assertEquals(4, prefs.getInt("State", -1));
        // With Counter raised to 20, state 4 moves on to 0; the check below against 5 shows the
        // counter restarted rather than running on from 20.
        prefs.edit().putInt("Counter", 20).commit();
        StubHosts.waitFor(() -> prefs.getInt("State", -1) == 0);
        assertTrue(prefs.getInt("Counter", -1) < 5); // state 0 counts its 120 ticks from the start

        // In state 0 a counter of 120 (two minutes of one-second ticks) makes the timer reload the
        // page with the current KEY_HOST, so the new host should appear.
        prefs.edit().putString("KEY_HOST", host + "/again").commit();
        StubHosts.waitFor(() -> {
            // A counter below 120 while the new URL is still not loaded means the timer thread
            // wrote over the forced value, so the write is repeated on each poll.
            if (!(host + "/again").equals(shadowOf(webView).getLastLoadedUrl()) && prefs.getInt("Counter", 0) < 120) {
                // set again where the timer thread's own write of the counter came between
                prefs.edit().putInt("State", 0).putInt("Counter", 120).commit();
            }
            return (host + "/again").equals(shadowOf(webView).getLastLoadedUrl());
        });
        assertEquals(host + "/again", shadowOf(webView).getLastLoadedUrl());

        // Kiosk mode makes stopping the screen schedule an alarm whose PendingIntent reopens the
        // same screen class.
        prefs.edit().putBoolean("KioskMode", true).putInt("State", 3).commit();
        controller.pause().stop();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(screen.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void webActivity() throws Exception {
        opensAndMovesThroughTheLoginStates(WebActivity.class, server.httpUrl());
        // No bindable call precedes this screen; its started service is checked instead.
        assertEquals(IntervalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void webBActivity() throws Exception {
        bindable(BoundingService.class);
        opensAndMovesThroughTheLoginStates(WebBActivity.class, server.httpUrl());
    }

    @Test
    public void activityCWithTimer() throws Exception {
        prefs.edit().putString("KEY_HOST", server.httpsUrl()).commit();
        bindable(BoundingServiceRetrofit.class);
        opensAndMovesThroughTheLoginStates(ActivityCWithTimer.class, server.httpsUrl());
    }

    @Test
    public void withoutAHostAnOlderScreenOnlyOpensTheDomainScreen() {
        // Each screen is built with no intent, and no KEY_HOST was stored in this test.
        for (Class<? extends Activity> screen : List.of(WebActivity.class, WebBActivity.class, ActivityCWithTimer.class)) {
            assertTrue(Robolectric.buildActivity(screen).create().get().isFinishing());
            // Only DomainActivity is started, and no service. The null checks also drain the
            // queues so the next screen in the loop starts clean.
            assertEquals(DomainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertNull(shadowOf(app).getNextStartedService());
        }
    }

    @Test
    public void serviceButtonsDoNothingBeforeTheServiceIsBound() {
        prefs.edit().putString("KEY_HOST", server.httpUrl()).commit();
        // Both services refuse binding, so the screens never get their binders and every button
        // click below has to be a quiet no-op.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BoundingService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BoundingServiceRetrofit.class));
        // WebCActivity is included with the two older screens here.
        for (Class<? extends Activity> screen : List.of(WebBActivity.class, ActivityCWithTimer.class, WebCActivity.class)) {
            Activity opened = open(screen).get();
            for (int button : new int[] {R.id.btn_play, R.id.btn_tts, R.id.btn_data, R.id.btn_lastget, R.id.btn_get, R.id.btn_timer, R.id.btn_service}) {
                opened.findViewById(button).performClick();
            }
        }
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void logoutFromAnOlderScreenReturnsToTheDomainScreen() {
        bindable(BoundingService.class);
        prefs.edit().putString("KEY_HOST", server.httpUrl()).putString("LastLoginUserName", "nurse").commit();
        WebBActivity screen = open(WebBActivity.class).get();
        WebViewJsInterface bridge = (WebViewJsInterface) shadowOf(screen.webView).getJavascriptInterface("MainActivityInterface");
        // Null credentials act as a logout: the last user name is removed, KEY_HOST goes back to
        // "NA", and the screen finishes in favour of the domain screen.
        bridge.setCredentials(null, null);
        assertNull(prefs.getString("LastLoginUserName", null));
        assertEquals("NA", prefs.getString("KEY_HOST", null));
        assertTrue(screen.isFinishing());
        assertEquals(DomainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

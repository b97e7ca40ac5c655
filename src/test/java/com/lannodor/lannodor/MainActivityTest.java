/*
 * Starts MainActivity with a stored host key and host link and a fixed ANDROID_ID, then exercises
 * the JavaScript bridge the activity registers on its WebView under the name Android. Most tests
 * call the bridge's methods directly and check their effects: preferences written, services and
 * activities started, jobs scheduled, files and notifications created. Others check the scripts
 * the bridge asks the WebView to evaluate, which scripts() collects in order by stepping the main
 * looper. setUp clears the process-wide singletons before building the activity, because each test
 * gets a new Application in the same process.
 */
package com.lannodor.lannodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubHosts;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;
    private WebView webView;
    private AndroidJsInterface bridge;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must run before buildActivity, or the helpers and FileProvider's path cache would still
        // belong to the previous test's application.
        StubHosts.resetProcessSingletons(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("hostKey", "ward7").putString("hostLink", "alerts-host.example").commit();
        // A fixed ANDROID_ID lets Ping and setUserTag be checked against a known id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The bridge is taken from the WebView itself, so tests call the very object the page's
        // scripts would call.
        bridge = (AndroidJsInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    // The scripts the bridge hands to the WebView, in order
    private List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // Runs queued main-looper tasks one at a time until none are left; the bridge's scripts
        // reach the WebView only through these tasks, so nothing is collected before this loop
        // runs them.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            String before = shadowOf(webView).getLastEvaluatedJavascript();
            shadowOf(Looper.getMainLooper()).runOneTask();
            String after = shadowOf(webView).getLastEvaluatedJavascript();
            // Comparing references rather than text keeps a script that is evaluated twice in a
            // row with the same text, while tasks that evaluate nothing leave the reference
            // unchanged and add nothing.
            if (after != before) { // each evaluation hands on a new string
                scripts.add(after);
            }
        }
        return scripts;
    }

    @Test
    public void opensTheHostWithTheBridgeAndStartsTheTagScanOnceLocationIsGranted() {
        // The address is https, then hostKey, a dot and hostLink, so ward7 and the stored domain
        // give the URL asserted here.
        assertEquals("https://ward7.alerts-host.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Job id 1000 must not exist before fine location is granted.
        assertNull(jobs.getPendingJob(1000));

        // grantPermissions only changes what permission checks return; the activity reacts when
        // its result callback is called, which the next line does by hand with the request's own
        // code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // the user's answer
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(jobs.getPendingJob(1000));
    }

    @Test
    public void blobDownloadBecomesACsvReport() throws Exception {
        // The listener decides by URL scheme: a plain URL only logs to the console, while a blob
        // URL gets a script that reads the blob with XHR and hands it back as base64 to
        // Android.getBase64FromBlobData.
        DownloadListener downloads = shadowOf(webView).getDownloadListener();
        downloads.onDownloadStart("https://ward7.alerts-host.example/report.csv", "", "", "text/csv", 0);
        assertEquals("javascript: console.log('It is not a Blob URL');", shadowOf(webView).getLastLoadedUrl());
        downloads.onDownloadStart("blob:https://ward7.alerts-host.example/42", "", "", "text/csv", 0);
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.contains("xhr.open('GET', 'blob:https://ward7.alerts-host.example/42', true)"));
        assertTrue(script.contains("Android.getBase64FromBlobData(base64data)"));

        // Calls the bridge as the injected script would, with a base64 data URL of a two-line CSV;
        // the file must hold the decoded bytes after the comma.
        bridge.getBase64FromBlobData("data:text/csv;base64," + Base64.encodeToString("a,b\n1,2\n".getBytes(), 0));
        File[] reports = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, reports.length);
        // Report names begin with Report_ and end with _.csv around a part that varies, so the
        // name is matched by pattern.
        assertTrue(reports[0].getName().matches("Report_.*_\\.csv"));
        assertEquals("a,b\n1,2\n", new String(Files.readAllBytes(reports[0].toPath())));
        // Notification id 1 announces the file; its content intent carries a content URI of the
        // app's FileProvider whose last segment is the report's name, so tapping it opens that
        // file.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("File downloaded", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.lannodor.provider", open.getData().getAuthority());
        assertEquals(reports[0].getName(), open.getData().getLastPathSegment());
    }

    @Test
    public void askLoginSignsInWithTheStoredCredentialsOnce() {
        // The single quote in the password shows it is passed on unchanged inside the double
        // quotes of the script.
        bridge.setLogin("nurse", "pa'ss");
        bridge.askLogin();
        assertEquals("[signInFromAndroid( \"nurse\" ,\"pa'ss\" );]", scripts().toString());
        // After one sign-in the stored credentials are removed, so the second askLogin sends
        // signInFromAndroid with no arguments.
        assertNull(prefs.getString("userName", null));
        bridge.askLogin();
        assertEquals("[signInFromAndroid(  );]", scripts().toString());
    }

    @Test
    public void getLocationSendsTheTagLocation() {
        // tagLocation goes to SendLocation unchanged, as one single-quoted argument.
        prefs.edit().putString("tagLocation", "DEVICE:d,NAME:tag1,RSSI:-60,LOC:(1.0,2.0)").commit();
        bridge.GetLocation();
        assertEquals("[SendLocation('DEVICE:d,NAME:tag1,RSSI:-60,LOC:(1.0,2.0)');]", scripts().toString());
    }

    @Test
    public void pingRegistersThePushTokenAndUnregistersAChangedId() {
        bridge.Ping();
        assertTrue(scripts().isEmpty()); // no token yet

        // A stored androidId that differs from the device's ANDROID_ID makes Ping unregister the
        // old id first, then register the current id with the token; the current id is then saved,
        // so the third Ping registers without unregistering.
        prefs.edit().putString("token", "tok1").putString("androidId", "oldid").commit();
        bridge.Ping();
        List<String> scripts = scripts();
        assertEquals(2, scripts.size());
        assertEquals("unRegisterPushNotification('oldid');", scripts.get(0));
        // The JSON argument in the middle varies, so only the start and end of the script are
        // matched.
        assertTrue(scripts.get(1).startsWith("registerPushNotification('0123456789abcdef','tok1','android','{"));
        assertTrue(scripts.get(1).endsWith("','firebase');"));
        assertEquals("0123456789abcdef", prefs.getString("androidId", null));

        bridge.Ping();
        assertEquals(1, scripts().size()); // the same id registers again, with no unregister
    }

    @Test
    public void bridgeStoresLoginAndStartsItsServices() {
        bridge.setLogin("nurse", "secret");
        assertEquals("nurse", prefs.getString("userName", null));
        assertEquals("secret", prefs.getString("Password", null));

        // setUserTag(true) stores user_tag and starts BeaconService with the device id as
        // android_id; setUserTag(false) stops that service.
        bridge.setUserTag(true);
        assertTrue(prefs.getBoolean("user_tag", false));
        Intent beacon = shadowOf(app).getNextStartedService();
        assertEquals(BeaconService.class.getName(), beacon.getComponent().getClassName());
        assertEquals("0123456789abcdef", beacon.getStringExtra("android_id"));
        bridge.setUserTag(false);
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // newAlert builds the spoken text as name, a dash, level, a colon, value and an
        // exclamation mark, so Heart rate, high and 140 give the text below; the fourth argument
        // is passed as leng.
        bridge.newAlert("Heart rate", "high", "140", "en");
        Intent speech = shadowOf(app).getNextStartedService();
        assertEquals(MyTextToSpeech.class.getName(), speech.getComponent().getClassName());
        assertEquals("Heart rate-high:140!", speech.getStringExtra("text"));
        assertEquals("en", speech.getStringExtra("leng"));

        // setSsid schedules job id 2000.
        bridge.setSsid("ward-wifi", "secret", "WPA_WPA2");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(2000));

        bridge.copyToClipboard("ward7 report");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ward7 report", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void resetLoginForgetsTheCredentialsAndReturnsToTheLinkPage() {
        bridge.setLogin("nurse", "secret");
        // resetLogin removes the stored credentials, finishes this activity and starts
        // LinkPageActivity.
        bridge.resetLogin();
        assertNull(prefs.getString("userName", null));
        assertTrue(activity.isFinishing());
        assertEquals(LinkPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsTheTokenAndReturnsToTheLinkPage() {
        prefs.edit().putString("token", "tok1").putBoolean("loggedIn", true).commit();
        // With a host key set, logging out clears token and loggedIn and returns to the link page;
        // other activities may be started before it, so the loop skips queued intents until it
        // finds LinkPageActivity.
        bridge.setLoggedIn(false);
        assertNull(prefs.getString("token", null));
        assertFalse(prefs.getBoolean("loggedIn", true));
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(LinkPageActivity.class.getName())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
    }

    @Test
    public void logoutWithoutAHostStaysOnThePage() {
        // With an empty hostKey, logging out leaves the page open, while setLoggedIn(true) still
        // stores the flag.
        prefs.edit().putString("hostKey", "").commit();
        bridge.setLoggedIn(false);
        assertFalse(activity.isFinishing());
        bridge.setLoggedIn(true);
        assertTrue(prefs.getBoolean("loggedIn", false));
    }
}

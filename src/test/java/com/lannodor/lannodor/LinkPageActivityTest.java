/*
 * Drives LinkPageActivity under Robolectric and checks the choices it makes at launch from the
 * default shared preferences. These cover the defaults it stores on a first start, how a version
 * change clears develop mode, when it fetches a newer APK, how it fills the host field, when it
 * moves on to MainActivity and how it reacts to losing the network. Each test seeds the
 * preferences first and then calls launch. Started activities are then read back from the
 * application shadow through nextActivity.
 */
package com.lannodor.lannodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.StubHosts;

@RunWith(RobolectricTestRunner.class)
public class LinkPageActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private LinkPageActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so whatever the activity
        // decides in those callbacks, such as starting the next screen, has already happened when
        // this returns.
        return Robolectric.buildActivity(LinkPageActivity.class).setup().get();
    }

    private String nextActivity() {
        // getNextStartedActivity takes the oldest intent queued by startActivity off the queue, so
        // each call returns the next one or null; tests that expect no navigation rely on the
        // null.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    // Develop mode of the same version: the page waits for the user
    private void developMode() {
        // The version must equal BuildConfig.VERSION_CODE: any other stored version makes the
        // launch an upgrade that clears isDevelop, as upgradeTurnsDevelopModeOff shows.
        prefs.edit().putInt("version", BuildConfig.VERSION_CODE).putBoolean("isDevelop", true).commit();
    }

    @Test
    public void firstLaunchStoresDefaultsAndGoesOnToMainActivity() {
        // Each fallback below is the opposite of the expected value (-1 for version, true for
        // isFromStore, false for china, null for the strings), so an assertion fails when the key
        // was never written instead of passing on its default.
        LinkPageActivity activity = launch();
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt("version", -1));
        assertFalse(prefs.getBoolean("isFromStore", true));
        assertTrue(prefs.getBoolean("china", false));
        assertEquals("alerts-host.cn.example", prefs.getString("hostLink", null));
        assertEquals("app", prefs.getString("hostKey", null));
        assertEquals(MainActivity.class.getName(), nextActivity());
        // Finishing after starting MainActivity keeps the link page off the back stack.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeTurnsDevelopModeOff() {
        // A stored version that differs from VERSION_CODE, here 1 with isDevelop true, must come
        // back with isDevelop false and the version rewritten to the current build.
        prefs.edit().putInt("version", 1).putBoolean("isDevelop", true).commit();
        launch();
        assertFalse(prefs.getBoolean("isDevelop", true));
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt("version", -1));
    }

    @Test
    public void sameVersionOutsideTheStoreDownloadsANewerApk() throws Exception {
        // StubHosts.start sends every https URL opened in the process to its local file host and
        // records it in StubHosts.requested, so the update check reads output-metadata.json from
        // the served folder.
        StubHosts.start();
        developMode();
        // isFromStore false marks an install from outside the store, which is what makes the page
        // look for a newer APK itself.
        prefs.edit().putBoolean("isFromStore", false).commit();
        // Clears requests kept by the download manager shadow, so request 0 below is the one this
        // launch made.
        ShadowDownloadManager.reset();
        launch();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The update check hands its result back to the main looper from another thread, so the
        // test idles the looper in a loop until a download request appears or the wait runs out.
        StubHosts.waitFor(() -> shadowOf(downloads).getRequestCount() > 0);
        assertTrue(StubHosts.requested.contains("https://updates.example/android/output-metadata.json"));
        assertEquals("https://updates.example/android/app.apk",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void hostFieldComesFromTheSavedHostOfTheDomain() {
        developMode();
        // hostHash is a JSON object from a hostLink to the host key last used with it; the page
        // looks up the domain it shows in WebLink, the same default the first-launch test finds
        // stored, and prefills the field with ward7.
        prefs.edit().putString("hostHash", "{\"alerts-host.cn.example\":\"ward7\"}").commit();
        LinkPageActivity activity = launch();
        assertEquals("ward7", ((EditText) activity.findViewById(R.id.hostName)).getText().toString());
        assertEquals("alerts-host.cn.example", ((TextView) activity.findViewById(R.id.WebLink)).getText().toString());
    }

    @Test
    public void developModeWaitsForGoAndAnEmptyHostStays() {
        developMode();
        LinkPageActivity activity = launch();
        // In develop mode the launch starts nothing; only the Go button moves on.
        assertNull(nextActivity());
        EditText host = activity.findViewById(R.id.hostName);
        // An empty host is refused: the click starts nothing and the page stays.
        host.setText("");
        activity.findViewById(R.id.goButtonId).performClick();
        assertNull(nextActivity());
        host.setText("ward7");
        activity.findViewById(R.id.goButtonId).performClick();
        // A non-empty host is saved as hostKey before MainActivity is started.
        assertEquals(MainActivity.class.getName(), nextActivity());
        assertEquals("ward7", prefs.getString("hostKey", null));
    }

    @Test
    public void noInternetDialogShowsWhileOffline() {
        developMode();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the connectivity shadow reports being offline; the page
        // must see this during launch and show its dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Calling onAvailable on every callback the page registered acts as the network coming
        // back; the dialog closes only if the page registered a NetworkCallback instead of
        // checking once.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertFalse(dialog.isShowing());
    }
}

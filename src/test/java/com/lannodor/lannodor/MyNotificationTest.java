/*
 * Checks how MyNotification picks a large icon for a push, bundled or fetched from the host, and
 * that ManageSpaceActivity finishes as soon as it is created.
 */
package com.lannodor.lannodor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubHosts;

@RunWith(RobolectricTestRunner.class)
public class MyNotificationTest {

    /**
     * Posts one push and returns the newest non-summary notification, since each call adds to what
     * earlier calls in the same test posted.
     */
    private Notification pushWithIcon(Application app, String icon) {
        new MyNotification(app).SendPushNotification("Room 4", "Fall detected", 77, icon);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> !n.isGroupSummary()).reduce((first, second) -> second).get();
    }

    @Test
    public void pushIconIsBundledOrFetchedFromTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Routes https requests to the local file host and records them, so the fetch of an icon
        // that is not bundled can be seen.
        StubHosts.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("hostKey", "ward7").commit();
        assertNotNull(pushWithIcon(app, "icon_hr").getLargeIcon());
        assertNull(pushWithIcon(app, "bell").getLargeIcon()); // the host has none
        // An icon that is not bundled is requested from the address built from hostKey, under
        // push/ with a .png ending; a missing file there leaves the icon null.
        assertTrue(StubHosts.requested.contains("https://ward7.alerts-host.example/push/bell.png"));
    }

    @Test
    public void manageSpaceScreenClosesAtOnce() {
        assertTrue(org.robolectric.Robolectric.buildActivity(ManageSpaceActivity.class).create().get().isFinishing());
    }
}

/*
 * Runs BleService's work on its own thread and feeds fake scan results to the callback it
 * registers. After a scan period, the strongest device must be written to "tagLocation". A newer
 * work value in preferences must then make the loop end. Both the preference key and the intent
 * extra are resource ids written as decimal strings, and the stored "job 1" matches the intent's
 * time value.
 */
package com.lannodor.lannodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

import stubs.StubHosts;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    @Test
    public void bestTagSignalIsStoredAsTheTagLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String workKey = String.valueOf(R.string.work);
        // The stored work value has to match the intent's time value for the job to keep running.
        prefs.edit().putString(workKey, "job 1").commit();

        BleService service = Robolectric.setupService(BleService.class);
        Intent work = new Intent().putExtra(String.valueOf(R.string.time), "job 1");
        Thread worker = new Thread(() -> service.onHandleWork(work)); // the job's own thread
        worker.start();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The callback is registered from the worker thread, so the test polls for it.
        StubHosts.waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        BluetoothDevice tag1 = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(tag1).setName("tag1");
        BluetoothDevice tag2 = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(tag2).setName("tag2");
        // tag1 reports -70 and -50, an average of (-70 + -50) / 2 = -60, which beats tag2's -80.
        // So the stored record names tag1 with RSSI -60.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag1, null, -70, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag1, null, -50, 0));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(tag2, null, -80, 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the scan period ends
        StubHosts.waitFor(() -> prefs.getString("tagLocation", null) != null);
        // %f formats the expected location the same way for both -1.0 values.
        assertEquals(String.format("DEVICE:AndroidNoId,NAME:tag1,RSSI:-60,LOC:(%f,%f)", -1.0, -1.0),
                prefs.getString("tagLocation", null));

        // Once the stored work no longer matches the job's own value, the worker is expected to
        // stop after the current period.
        prefs.edit().putString(workKey, "job 2").commit(); // a newer job takes over when this scan period ends
        // Each pass advances one 5 s scan period and waits 50 ms for the thread; 100 passes bound
        // the wait.
        for (int i = 0; i < 100 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            worker.join(50);
        }
        assertFalse(worker.isAlive());
    }
}

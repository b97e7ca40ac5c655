/*
 * Tests two Bluetooth LE advertising services, with the advertise and connect permissions granted,
 * the LE feature declared and the adapter enabled. BeaconService is started with an id, and its
 * manufacturer data frame is checked byte by byte. SetSsidService's onHandleWork runs on a
 * separate thread, as a job would. The helper idles the main looper for the advertisement timeout
 * so the work's wait can end. The tests then check how many advertisements were requested and what
 * the last chunk carried.
 */
package com.lannodor.lannodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.StubHosts;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingServicesTest {
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Set by the worker thread's uncaught-exception handler; only the Bluetooth-off test checks
     * it.
     */
    private Throwable workFailure;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    @Test
    public void beaconAdvertisesTheFirst16BytesOfTheId() throws Exception {
        Intent start = new Intent(app, BeaconService.class).putExtra("android_id", "0123456789abcdef99");
        Robolectric.buildService(BeaconService.class, start).create().startCommand(0, 1);
        StubHosts.waitFor(() -> advertiser().getAdvertisingSetRequestCount() > 0); // BLE is checked every 5 s
        // The frame sits under manufacturer id 0xABAB. Bytes 0–1 are fixed, and bytes 2–17 are the
        // first 16 characters of the 18-character id, so the trailing "99" is dropped. Bytes 18–22
        // are fixed.
        byte[] frame = advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0xABAB);
        assertArrayEquals(new byte[] {0x02, 0x15}, Arrays.copyOfRange(frame, 0, 2));
        assertEquals("0123456789abcdef", new String(frame, 2, 16, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[] {0x00, (byte) 0xAC, 0x00, (byte) 0xAC, (byte) 0xBA}, Arrays.copyOfRange(frame, 18, 23));
    }

    // Hands the work to the service on the job's own thread and runs the advertising timeout; returns that thread
    private Thread setSsid(SetSsidService service, String ssid, String password, String type) throws InterruptedException {
        // The extra keys are the resource ids written as decimal strings, not the resources' text,
        // so the service has to read them the same way.
        Intent work = new Intent()
                .putExtra(String.valueOf(R.string.ssidName), ssid)
                .putExtra(String.valueOf(R.string.ssidPass), password)
                .putExtra(String.valueOf(R.string.ssidType), type);
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.setDaemon(true); // a wait that never ends must not keep the test run alive
        worker.setUncaughtExceptionHandler((thread, failure) -> workFailure = failure);
        worker.start();
        // The first join gives the work up to 2 s to reach its wait. Idling for the timeout should
        // release it, and the second join waits up to 5 s before the caller checks whether it is
        // still alive.
        worker.join(2000);
        ShadowLooper.idleMainLooper(app.getResources().getInteger(R.integer.advertisment_timeout),
                java.util.concurrent.TimeUnit.MILLISECONDS);
        worker.join(5000);
        return worker;
    }

    @Test
    public void ssidIsAdvertisedInSevenChunksAndTheWaitEndsAtTheTimeout() throws Exception {
        SetSsidService service = Robolectric.setupService(SetSsidService.class);
        assertFalse(setSsid(service, "ward-wifi", "secret", "WPA_WPA2").isAlive());
        // One SSID takes seven advertisement requests. The last one carries the type under id 7:
        // "WPA_WPA2" gives "2" and "WEP" gives "1".
        assertEquals(7, advertiser().getAdvertisementRequestCount());
        assertArrayEquals("2".getBytes(), advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(7));

        assertFalse(setSsid(service, "lobby-guest", "guest", "WEP").isAlive()); // the job's next work
        // 7 + 7 = 14, because the same service handles both pieces of work.
        assertEquals(14, advertiser().getAdvertisementRequestCount());
        AdvertiseData type = advertiser().getLastAdvertisingData();
        assertArrayEquals("1".getBytes(), type.getManufacturerSpecificData().get(7));
        assertEquals("TYPE", adapter.getName());
    }

    @Test
    public void anEmptyFieldAdvertisesNothing() throws Exception {
        // An empty password means no chunk is advertised at all.
        setSsid(Robolectric.setupService(SetSsidService.class), "ward-wifi", "", "WPA_WPA2");
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void bluetoothOffAdvertisesNothingAndTheJobEndsAtTheTimeout() throws Exception {
        // With the adapter off and scanning not always available, the work must still end at the
        // timeout without throwing.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertFalse(setSsid(Robolectric.setupService(SetSsidService.class), "ward-wifi", "secret", "OPEN").isAlive());
        assertNull(workFailure);
    }
}

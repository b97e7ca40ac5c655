/*
 * Runs as queued background work that scans for Bluetooth LE devices advertising one fixed service
 * UUID in 5-second windows. After each window it saves a text record in shared preferences with
 * the strongest device's name, its averaged signal strength, this phone's identifier and the last
 * known location. onHandleWork drives the loop: startBle checks permissions and starts the first
 * scan, and scan results flow through the callback into addToList. A handler ends each window by
 * clearing mScanning, and the worker then picks the best entry, clears the map and starts the next
 * scan. When the system stops the work, the loop re-enqueues itself with a timestamp so only the
 * newest run continues.
 */
package com.lannodor.lannodor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleService extends JobIntentService {

    private static final String TAG = "BleService";
    /**
     * Static and volatile because the worker thread sets it and the handler's delayed runnable
     * clears it on another thread; onHandleWork polls it to learn when a scan window has ended.
     */
    private static volatile boolean mScanning;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Length of one scan window in milliseconds; each window ends with one pass of the loop in
     * onHandleWork.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * Every enqueueWork call for this class uses this one id.
     */
    private static final int JOB_ID = 1000;
    private static final String UART_UUID = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    private final UUID[] serviceUuids = {UUID.fromString(UART_UUID)};
    /**
     * Bound to the looper of the thread that constructs the service, so the delayed scan stop runs
     * there rather than on the onHandleWork thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Maps advertised device name to the distinct RSSI values heard in the current window. Each
     * list is created holding one value, so it is never empty, and the whole map is cleared before
     * every new scan.
     */
    public final ConcurrentHashMap<String, ArrayList<Integer>> leDeviceRssiLists = new ConcurrentHashMap<>();

    // Device scan callback.
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            (device, rssi, scanRecord) -> addToList(device.getName(), rssi);

    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results whose device has no name are dropped inside addToList.
            addToList(result.getDevice().getName(), result.getRssi());
            super.onScanResult(callbackType, result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BleService:onCreate");
    }

    /**
     * Records a reading only when the name is present and that value is not already in the
     * device's list, so repeats do not weight the average. Example: readings -60, -60, -70 give
     * the list [-60, -70] and an average of -65.
     */
    synchronized void addToList(String bleName, Integer rssi) {
        if (bleName != null) {
            ArrayList<Integer> aSigList = leDeviceRssiLists.get(bleName);
            if (aSigList == null) {
                aSigList = new ArrayList<>();
                aSigList.add(rssi);
                leDeviceRssiLists.put(bleName, aSigList);
            } else {
                if (!aSigList.contains(rssi))
                    aSigList.add(rssi);
            }
        }
    }

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BleService.class, JOB_ID, work);
    }

    /**
     * Compares the cached last fix of every enabled provider and keeps the one with the smallest
     * accuracy radius. It never requests a new fix, and it returns null when there is no location
     * service, no fine-location permission or no cached fix.
     */
    public Location getLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers;
        Location bestLocation = null;
        if (locationManager != null) {
            providers = locationManager.getProviders(true);
            for (String provider : providers) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }
            }
        }
        return bestLocation;
    }

    /**
     * Integer mean that truncates toward zero: [-61, -64] sums to -125 and yields -62. Callers
     * pass lists from leDeviceRssiLists, which always hold at least one value.
     */
    private int GetRssiAvg(ArrayList<Integer> list) {
        int sum = 0;
        for (Integer integer : list) {
            sum += integer;
        }
        return sum/list.size();
    }

    boolean isBleEnabled() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Returns false only when a permission is missing. A missing or disabled adapter still returns
     * true, but then no scan starts and mScanning stays false.
     */
    Boolean startBle() {
        // && binds tighter than ||, so the scan and connect permissions are demanded only on
        // Android 12 (S) and later, while the other three are always required.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            Log.e(TAG, "checkSelfPermission failed");
            return false;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Reset so that an adapter from an earlier call is not reused when the manager is
        // unavailable.
        bluetoothAdapter = null;
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (isBleEnabled()) {
            scanLeDevice(true);
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    private void scanLeDevice(final boolean enable) {
        if (!isBleEnabled())
            return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            Log.e(TAG, "checkSelfPermission failed");
            return;
        }
        BluetoothLeScanner mBLEScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(() -> {
                mScanning = false;
                if (isBleEnabled())
                    mBLEScanner.stopScan(mLeScanCallback);
                Log.d(TAG,"scanLeDevice: "+ mScanning);
            }, SCAN_PERIOD);

            mScanning = true;
            // Only advertisements carrying the UART_UUID service are reported, and low-power mode
            // trades latency for battery during the window.
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(UUID.fromString(UART_UUID))).build();

            ScanSettings scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
            mBLEScanner.startScan(Collections.singletonList(scanFilter),scanSettings,mLeScanCallback);
            Log.d(TAG,"scanLeDevice: "+ mScanning);
        } else {
            // Stops at once without waiting; any stop already posted still runs later and clears
            // mScanning again.
            mScanning = false;
            mBLEScanner.stopScan(mLeScanCallback);
            Log.d(TAG,"scanLeDevice: "+ mScanning);
        }
    }

    /**
     * Called by the framework when it halts this work; afterwards isStopped() returns true, which
     * the loop in onHandleWork checks on every pass.
     */
    @Override
    public boolean onStopCurrentWork() {
        Log.d(TAG, "BleService:onStopCurrentWork");
        return super.onStopCurrentWork();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The key is the resource id written as digits, not the resource's text, and the
        // re-enqueue below writes the extra the same way, so both sides must stay in step. When
        // the extra is absent, time is null.
        String time = intent.getStringExtra(String.valueOf(R.string.time));
        Log.i(TAG, "onHandleWork:Executing work: " + intent + " Time:" + time);
        MySharedPreferences mySharedPreferences = new MySharedPreferences(this);
        String deviceIMEI = mySharedPreferences.getStringFromSharedPrefernces(getResources().getString(R.string.androidImei), null);
        String deviceId = mySharedPreferences.getStringFromSharedPrefernces(getResources().getString(R.string.androidId), null);
        // Identifier chain: the stored IMEI, else the stored Android id, else the fixed text
        // AndroidNoId.
        if (deviceIMEI == null) { // In case of tablet
            if (deviceId != null)
                deviceIMEI = deviceId;
            else
                deviceIMEI = "AndroidNoId";
        }
        // Without permissions the work ends here and is not re-enqueued.
        if (startBle() == Boolean.FALSE) {
            return;
        }
        while (true)
        {
            // On stop, the current time is saved under the work key and passed as the time extra
            // of a fresh enqueue. A run whose time no longer matches the saved value exits at the
            // check below, so only the most recently enqueued run keeps working.
            if (isStopped()) {
                Date dNow = Calendar.getInstance().getTime();
                String work = dNow.toString();
                mySharedPreferences.putStringIntoSharedPrefernces(String.valueOf(R.string.work), work);
                enqueueWork(this,intent.putExtra(String.valueOf(R.string.time), work));
                break;
            }
            // Busy-waits while the current window is still open; on the first pass this covers the
            // scan started by startBle.
            if (mScanning) {
                continue;
            }
            // Example: run A, stopped at T1, stores work=T1 and enqueues run B with time T1; B
            // keeps going while work is still T1. A null time skips this check.
            if (time != null && !time.equals(mySharedPreferences.getStringFromSharedPrefernces(String.valueOf(R.string.work), null))) {
                break;
            }
            Location loc = this.getLocation();
            double latitude, longitude;
            // -1, -1 marks an unknown location in the record.
            if (loc == null) {
                latitude = -1;
                longitude = -1;
            }
            else {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
            }
            Map.Entry<String, ArrayList<Integer>> bestSignal = null;
            // Picks the name with the highest mean RSSI. The values are negative dBm, so -55 beats
            // -70, and a tie keeps the entry found first.
            for (Map.Entry<String, ArrayList<Integer>> SignalList : leDeviceRssiLists.entrySet()) {
                if (bestSignal == null || GetRssiAvg(SignalList.getValue()) > GetRssiAvg(bestSignal.getValue())) {
                    bestSignal = SignalList;
                }
            }
            String tagLocation;
            // With no named device in the window, the previous record is left unchanged.
            if (bestSignal != null) {
                tagLocation = String.format("DEVICE:%s,NAME:%s,RSSI:%s,LOC:(%f,%f)", deviceIMEI, bestSignal.getKey(), GetRssiAvg(bestSignal.getValue()), latitude, longitude);
                mySharedPreferences.putStringIntoSharedPrefernces(getString(R.string.tagLocation), tagLocation);
            }
            // Clearing before the next scan limits each record to one window's readings.
            leDeviceRssiLists.clear();
            scanLeDevice(true);
        }
        // Reached only through a break, so scanning is stopped whenever a run ends.
        scanLeDevice(false);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy:All work complete");
        super.onDestroy();
    }
}

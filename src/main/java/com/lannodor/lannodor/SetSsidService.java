/*
 * Background work that sends Wi-Fi credentials over Bluetooth LE advertisements. onHandleWork
 * reads the name, password and security type from the intent and pads the name and password with
 * NUL characters to fixed lengths. It sends them as seven advertisements, where the device name
 * tags the field and the manufacturer ID gives the chunk order. A handler timeout equal to the
 * advertising timeout sets isTimeout, and the work thread loops until then or until the job is
 * stopped.
 */
package com.lannodor.lannodor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class SetSsidService extends JobIntentService {
    private static final String TAG = "SetSsidService";
    private static final int JOB_ID = 2000;
    /**
     * Volatile because the timeout runnable writes it on the handler's thread while the work
     * thread polls it.
     */
    private volatile boolean isTimeout = false;
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "BleService:onCreate");
    }

    @Override
    public boolean onStopCurrentWork() {
        Log.d(TAG, "BleService:onStopCurrentWork");

        return super.onStopCurrentWork();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy:All work complete");
        super.onDestroy();
    }

    static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, SetSsidService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The extra keys are the decimal text of the resource IDs, not the resource strings, so
        // senders must build keys the same way.
        String ssidName = intent.getStringExtra(String.valueOf(R.string.ssidName));
        String ssidPass = intent.getStringExtra(String.valueOf(R.string.ssidPass));
        String ssidType = intent.getStringExtra(String.valueOf(R.string.ssidType));
        final String ssidTypeNumber;
        // A missing name or password ends the work without logging. An empty one is logged and
        // also ends the work, in both cases before any timeout is armed.
        if (ssidPass == null ||ssidName == null)
            return;
        else if (ssidPass.isEmpty() ||ssidName.isEmpty()) {
            if(ssidPass.isEmpty())
                Log.e(TAG, "This field can not be blank:" + ssidPass);
            if(ssidName.isEmpty())
                Log.e(TAG, "This field can not be blank:" + ssidName);
            return;
        }
        // Clears any timeout left over from earlier work, so each run gets a full advertising
        // window.
        mHandler.removeCallbacksAndMessages(null);
        isTimeout = false;
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                isTimeout = true;
                Log.d(TAG, "onHandleWork:Timeout");
            }
        }, getResources().getInteger(R.integer.advertisment_timeout));

        // Padding only lengthens, so a value already at or past the maximum is kept as is. The
        // substrings below need the padded name to have at least 20 characters and the password at
        // least 60, so ssid_max_length and pass_max_length must be at least that.
        ssidName = rightPadding(ssidName, getResources().getInteger(R.integer.ssid_max_length), '\0');
        ssidPass = rightPadding(ssidPass, getResources().getInteger(R.integer.pass_max_length), '\0');
        // A missing type extra throws NullPointerException here. Unknown types are sent as "0",
        // the same as OPEN.
        switch(Objects.requireNonNull(ssidType)){
            case "OPEN":
                ssidTypeNumber= "0";
                break;
            case "WEP":
                ssidTypeNumber= "1";
                break;
            case "WPA_WPA2":
                ssidTypeNumber= "2";
                break;
            default:
                ssidTypeNumber= "0";
        }
        // The padded values are sent in 20 character chunks, one advertisement each
        advertise("SSID",1, ssidName.substring(0,20));
        // This chunk and the last password chunk take everything that remains, so their lengths
        // depend on ssid_max_length and pass_max_length.
        advertise("SSID",2, ssidName.substring(20));
        advertise("PASS",3, ssidPass.substring(0,20));
        advertise("PASS",4, ssidPass.substring(20,40));
        advertise("PASS",5, ssidPass.substring(40,60));
        advertise("PASS",6, ssidPass.substring(60));
        // Each advertise call renames the adapter to the field tag and starts a separate
        // advertisement. The order, 1 to 7, goes into the manufacturer ID and distinguishes the
        // chunks.
        advertise("TYPE",7, ssidTypeNumber);
        // Keep the work alive until the advertising timeout or until the job is stopped
        while(!isTimeout && !isStopped());
    }

    /**
     * Adds one pad character per recursive call; for example, rightPadding("ab", 4, '\0') gives
     * "ab\0\0". The recursion depth equals the number of characters added.
     */
    private String rightPadding(String str, int num, char padChar) {
        return num > str.length()? rightPadding(str + padChar, num, padChar): str;
    }

    private void advertise(final String id, int order, String msg){
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter, or on Android 12 and later without both the connect and advertise
        // permissions, the chunk is skipped silently.
        if (adapter == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        adapter.setName(id);
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return;
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(getResources().getInteger(R.integer.advertisment_timeout))
                .build();

        // The packet carries the device name, now the field tag, plus the chunk's UTF-8 bytes
        // under manufacturer ID order.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addManufacturerData(order, msg.getBytes(StandardCharsets.UTF_8)).build();
        Log.e("BLE", "Advertising Data : " + id + "," + order);
        AdvertiseCallback advertisingCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.e("BLE", "Advertising onStartSuccess: "+settingsInEffect);
                super.onStartSuccess(settingsInEffect);
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.e("BLE", "Advertising onStartFailure: "+errorCode);
                super.onStartFailure(errorCode);
            }
        };
        // Starting is asynchronous, and success or failure only reaches the logs, so a failed
        // chunk is neither retried nor reported to the caller.
        advertiser.startAdvertising(settings, data, advertisingCallback);
    }
}

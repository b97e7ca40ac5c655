/*
 * Runs a foreground service that broadcasts a non-connectable BLE advertisement built from the
 * android_id extra. Each start request becomes a message for a background HandlerThread. Its
 * handler polls every five seconds until Bluetooth LE is on and then advertises once. After that
 * it sleeps in a loop to keep the job alive until the thread is interrupted. onDestroy stops the
 * advertising set and interrupts that thread, which ends the loop and lets the handler call
 * stopSelf with the request's start id.
 */
package com.lannodor.lannodor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;

public class BeaconService extends Service {

    private static final String TAG = "BeaconService";
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    /**
     * Kept in a field so onDestroy can stop the advertising set on the same advertiser.
     */
    private BluetoothLeAdvertiser mAdvertiser;

    /**
     * Builds a 23-byte manufacturer-specific payload: two header bytes, the first 16 bytes of id
     * in the default charset, then fixed major, minor and power bytes. It then starts a legacy,
     * non-connectable set at the INTERVAL_HIGH interval and medium transmit power. id must encode
     * to at least 16 bytes.
     */
    public void advertise(String id) {

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // Assigned before the permission check, so onDestroy can still see it even when
        // advertising never started.
        mAdvertiser = adapter.getBluetoothLeAdvertiser();

        AdvertisingSetParameters parameters = (new AdvertisingSetParameters.Builder())
                .setLegacyMode(true)
                .setConnectable(false)
                .setInterval(AdvertisingSetParameters.INTERVAL_HIGH)
                .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM).build();

        AdvertiseData.Builder builder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false);

                ByteBuffer manufacturerData = ByteBuffer.allocate(23);
                byte[] uuid = id.getBytes();// first 16 bytes of the id are used as the beacon UUID

                manufacturerData.put(0, (byte) 0x02); //Beacon Identifier
                manufacturerData.put(1, (byte) 0x15); //Beacon length for the rest
                // Index i takes uuid[i - 2]: for a 16-character ASCII id, its bytes 0 through 15
                // fill indexes 2 through 17.
                for (int i = 2; i <= 17; i++) {
                    manufacturerData.put(i, uuid[i - 2]); // adding the UUID
                }
                manufacturerData.put(18, (byte) 0x00); // first byte of Major
                manufacturerData.put(19, (byte) 0xAC); // second byte of Major
                manufacturerData.put(20, (byte) 0x00); // first minor
                manufacturerData.put(21, (byte) 0xAC); // second minor
                manufacturerData.put(22, (byte) 0xBA); // txPower
                builder.addManufacturerData(43947, manufacturerData.array()); // using manufacturer id 0xabab
        AdvertiseData data = builder.build();

        // Before Android 12 (S) there is no BLUETOOTH_ADVERTISE runtime permission. From S on,
        // advertising starts only if that permission was granted, and otherwise nothing is
        // advertised and nothing is reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission( this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED ) {
            mAdvertiser.startAdvertisingSet(parameters, data, null, null, null, callback);
        }// End of permission checking.
    }// end of advertise method.
    /**
     * Only logs each event; this same instance is passed to stopAdvertisingSet in onDestroy to
     * identify the set.
     */
    AdvertisingSetCallback callback = new AdvertisingSetCallback() {
        @Override
        public void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
            Log.i(TAG, "onAdvertisingSetStarted(): txPower:" + txPower + " , status: " + status);
        }

        @Override
        public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
            Log.i(TAG, "onAdvertisingDataSet() :status:" + status);
        }

        @Override
        public void onScanResponseDataSet(AdvertisingSet advertisingSet, int status) {
            Log.i(TAG, "onScanResponseDataSet(): status:" + status);
        }

        @Override
        public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
            Log.i(TAG, "onAdvertisingSetStopped():");
        }
    };



    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Wait until Bluetooth LE is available, then start advertising
            while(true) {
                // Checks every five seconds. An interrupt during the wait ends the job without
                // advertising and without calling stopSelf.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // The service is gone
                    Thread.currentThread().interrupt();
                    return;
                }
                if( isBleEnabled()){
                    // msg.obj holds the android_id extra that onStartCommand put there.
                    advertise(msg.obj.toString());
                    break;
                }
            }

            // Keeps the handler thread busy, so the job lasts until onDestroy interrupts the
            // thread; later start messages queue behind it meanwhile.
            while(true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Restore interrupt status.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }
    /**
     * Returns false, logging the reason, when the device lacks the BLE feature, has no adapter or
     * has Bluetooth turned off, and returns true only when the adapter is on.
     */
    Boolean isBleEnabled()
    {
        // Check for BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "BLE not supports");
            return false;
        }

        // Get the BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;

        if (bluetoothAdapter == null ) {
            Log.e(TAG, "BLE adapter is null");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "BLE not enabled");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        Log.i(TAG, "BLE  enabled");

        return true;
    }
    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work doesn't disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
               Process.THREAD_PRIORITY_BACKGROUND);
        // getLooper blocks until the started thread has prepared its looper, so start must come
        // first.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the job

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationChannel serviceChannel = new NotificationChannel("beaconService",
        "Channel beaconService", NotificationManager.IMPORTANCE_HIGH);
        serviceChannel.setDescription("This is channel beaconService");
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Re-creating an existing channel id on every start does not add a second channel.
        manager.createNotificationChannel(serviceChannel);

        Notification notification =
         new Notification.Builder(this, "beaconService")
         .setContentTitle(getString(R.string.lannodor_is_running))
         .setSmallIcon(R.drawable.ic_stat_name)
         .setContentIntent(pendingIntent)
                 .build();

        // arg1 carries the start id for stopSelf, and obj carries the android_id. startForeground
        // below also uses startId as the notification id: start ids begin at 1, and
        // startForeground requires a non-zero id.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent.getStringExtra("android_id");
        serviceHandler.sendMessage(msg);

        // If we get killed, after returning from here, restart
        startForeground(startId, notification);
        // If the process is killed, the service restarts with the same intent, so the android_id
        // extra is available again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the set only when the advertiser was obtained and, on S and later, the permission
        // is held, which mirrors the check in advertise.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ActivityCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED) && mAdvertiser != null) {
            mAdvertiser.stopAdvertisingSet(callback);
        }
        // quit discards start messages still queued, and the interrupt wakes the sleeping handler
        // so its loop ends and it calls stopSelf.
        serviceLooper.quit();
        serviceLooper.getThread().interrupt();
    }
}

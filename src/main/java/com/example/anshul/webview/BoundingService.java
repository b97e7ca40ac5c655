/*
 * Polls a server for patient alerts every three seconds while a stored state equals 4, and turns
 * each JSON reply into notifications, speech and removals. onCreate builds the helpers and starts
 * a Timer whose background thread calls onTimerTick, which calls makeGetRequest. Each reply is
 * parsed into Alert objects and handed to AlertsManager, MyNotificationManager and MyTextToSpeech.
 * Bound clients reach the instance through MyBinder to read status text and the counter, or to
 * restart the timer and the speech engine. onDestroy cancels the timer and shuts speech down.
 */
package com.example.anshul.webview;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BoundingService extends Service {

    private static String LOG_TAG = "BoundingService";
    /**
     * Handed out by onBind on every bind; it gives clients a direct reference to this service
     * object.
     */
    private IBinder mBinder = new MyBinder();
    final String WEB_ADDRESS = "https://cloud.alertservice.example";
    AlertsManager alertsManager;
    MySharedPreferences msp;
    MyTextToSpeech mtts;
    /**
     * Its single background thread runs every tick, so the blocking network I/O in makeGetRequest
     * never runs on the main thread. resetTimer replaces it rather than reusing it.
     */
    private Timer timer = new Timer();
    /**
     * Tick counter written on the Timer thread and shown by getTimer; it wraps back to 0 after
     * passing 1000.
     */
    long counter = 0;
    /**
     * Status text for bound clients: lastGetRequest records when a request was attempted, and
     * lastConnection records when a reply was parsed, followed by its raw body.
     */
    private String lastConnection="", lastGetRequest="";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("pttt", "in onCreate");
        alertsManager = new AlertsManager();
        msp = new MySharedPreferences(this);
        mtts = new MyTextToSpeech(this);
        mtts.speak("Connect");
        // Delay 0 and period 3000 ms give a first tick right away, then one every three seconds; a
        // fixed-rate schedule catches up on late ticks instead of drifting.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0, 3000L);
    }

    private void onTimerTick() {
        // Example: the tick that logs 1000 leaves counter at 1001, so the next tick resets it and
        // logs 0.
        if(counter>1000)
            counter = 0;
        Log.d("pttt", "Timer2 doing work: " + counter++);
        // check if on
        if(getState()==4)
            makeGetRequest();
    }


    /**
     * Reads the int stored under State, defaulting to 0, so ticks send no request until 4 has been
     * stored.
     */
    private int getState() {
        return msp.getIntFromSharedPrefernces("State", 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void makeGetRequest(){
        // Stamped before the try, so it changes on every attempt, even when the request then
        // fails.
        lastGetRequest = "Get Request: " + new SimpleDateFormat("dd/MM HH:mm:ss").format(new Date(System.currentTimeMillis()));
        try {
            Log.e("makeGetRequest", "A-"+ (msp.getStringFromSharedPrefernces ("KEY_HOST", WEB_ADDRESS)));
            // The host comes from KEY_HOST, falling back to WEB_ADDRESS. The path ends with
            // alertsManager.getLastDate(), and every alert received below is passed to setMaxDate.
            URL url = new URL (msp.getStringFromSharedPrefernces ("KEY_HOST", WEB_ADDRESS) + "/apiDashboard/PatientAlert/2,1,0/2/"+ alertsManager.getLastDate());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod ("GET");
            msp.getStringFromSharedPrefernces("Cookie", null);
            // Sends the stored Cookie value under a fixed cookie name; getLastGetText shows the
            // same string.
            conn.setRequestProperty("Cookie",  ".LannodorWeb=" + msp.getStringFromSharedPrefernces("Cookie", null) );

            // Caps connect and each read at 5000 ms so a stalled server cannot hold the Timer
            // thread indefinitely. The Timer runs one task at a time, so ticks that fall due
            // meanwhile wait.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            Log.e("makeGetRequest", "B");
            conn.connect();
            Log.e("makeGetRequest", "getReadTimeout:= " + conn.getReadTimeout() + " " + conn.getExpiration());
            Log.e("makeGetRequest", "C");
            InputStreamReader streamReader = new InputStreamReader ((InputStream) conn.getContent ());
            BufferedReader br = new BufferedReader (streamReader);
            Log.e("makeGetRequest", "D");
            // Only the first line is read, so the JSON array must arrive on a single line.
            String str = br.readLine ();
            br.close();
            conn.disconnect();
            Log.e("makeGetRequest", "E");
            Gson gson = new Gson ();
            Log.d ("gson", gson.toString ());
            // Malformed JSON throws here and is caught by the last catch, leaving lastConnection
            // unchanged.
            Alert[] alerts = gson.fromJson(str, Alert[].class);
            Log.e("makeGetRequest", "F");
            Log.d("pttt", "alert= " + alerts.length + ".STR= "+ str);
            lastConnection = new SimpleDateFormat ("dd/MM HH:mm:ss").format(new Date(System.currentTimeMillis()))+ "\n" + str;
            Log.e("makeGetRequest", "F2-"+ lastConnection);
            // check for new alerts
            if(!str.equals("[]") && alerts.length > 0) {
                // Alerts are handled in reply order, and setMaxDate sees every alert whatever its
                // status.
                for (int i = 0; i < alerts.length; i++) {
                    Log.d("pttt", "alert status= " + alerts[i].getStatus());
                    alertsManager.setMaxDate(alerts[i].getDate(), alerts[i].getTime());
                    // if new active state- update the alertsTable
                    if (alerts[i].getStatus() == 0 || alerts[i].getStatus() == 1
                            || alerts[i].getStatus() == 6) {
                        // an alert that already exists gets no new notification
                        if (!alertsManager.isAlertExist(alerts[i].getAlertId())
                                && msp.getStringFromSharedPrefernces("KEY_ALERT","on").equals("on")) {

                            // add the alert to the alerts table and get the alert id
                            //alert id for the notification
                            if (msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("beep")
                            || msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("both")) {
                                // Statuses 0, 1 and 6 notify only for an id that AlertsManager
                                // does not yet hold, and only while KEY_ALERT is on. A KEY_SOUND
                                // of beep or both passes true; any other value passes false. The
                                // id returned by insertNewAlert becomes the notification id.
                                MyNotificationManager.showNotification(this, alerts[i],
                                        alertsManager.insertNewAlert(alerts[i].getAlertId()), true);
                            }
                            else
                                MyNotificationManager.showNotification(this, alerts[i],
                                        alertsManager.insertNewAlert(alerts[i].getAlertId()), false);

                            // voice or both also speaks the patient name and title. beep gets the
                            // notification only, and an unknown KEY_SOUND gets a false flag and no
                            // speech.
                            if (msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("voice")
                                    || msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("both"))
                            mtts.speak("alert! " + alerts[i].getPatientName() + ", " + alerts[i].getTitle());                        }
                    } else if (alerts[i].getStatus() == 2 || alerts[i].getStatus() == 3) {
                        // Statuses 2 and 3 drop the alert from AlertsManager and pass what
                        // removeAlert returns to removeIfExist. Other statuses only update the max
                        // date.
                        MyNotificationManager.removeIfExist(this, alertsManager.removeAlert(alerts[i].getAlertId()));
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d("pttt", "MalformedURLException: "+ e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("pttt", "IOException: "+ e.toString());
        }catch (NullPointerException e) {
            Log.d("pttt", "NullPointerException: "+ e.toString());
        } catch(Exception e) {
            // Catching every Exception keeps polling alive: an exception escaping a TimerTask
            // would cancel the Timer for good.
            Log.d("pttt", "Exception: "+ e.toString());
        }
        Log.e("makeGetRequest", "G");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(LOG_TAG, "in onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(LOG_TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(LOG_TAG, "in onUnbind");
        // Returning true makes Android call onRebind instead of onBind when a client binds again
        // later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancelling stops future ticks; a tick already running finishes.
        timer.cancel();
        mtts.getTTs().shutdown();
        super.onDestroy();
        Log.v(LOG_TAG, "in onDestroy");
    }

    public String getLastConnection(){
        return lastConnection;
    }
    public String getLastGetRequest(){
        return lastGetRequest;
    }

    public class MyBinder extends Binder {
        /**
         * Returns the service itself, so a client in the same process calls its public methods
         * directly.
         */
        BoundingService getService() {
            return BoundingService.this;
        }
    }

    /**
     * Test hook: speaks a fixed phrase and returns the speech object's toString.
     */
    public String playSound(){
        mtts.speak("one two three");
        return mtts.getTTs().toString();
    }

    public String getTimer(){
        return timer.toString() + " | "+ counter;
    }

    /**
     * Shuts the old engine down before replacing it, speaks Connect on the new one and returns its
     * default engine name.
     */
    public String resetTts(){
        mtts.getTTs().shutdown();
        mtts = new MyTextToSpeech(this);
        mtts.speak("Connect");
        return mtts.getTTs().getDefaultEngine();
    }
    public String getLastGetText(){
        // Rebuilds the request URL the way makeGetRequest does, plus the cookie line, as text for
        // display.
        return msp.getStringFromSharedPrefernces ("KEY_HOST", WEB_ADDRESS) + "/apiDashboard/PatientAlert/2,1,0/2/"+ alertsManager.getLastDate()
                        + "\n.LannodorWeb=" + msp. getStringFromSharedPrefernces("Cookie", null);
    }
    public void resetTimer(){
        Log.d("pttt", "stopThisService");
        counter = 0;
        // A cancelled Timer cannot take new tasks, so a fresh Timer is created and scheduled with
        // the same 0 ms delay and 3000 ms period.
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0, 3000L);

    }
}

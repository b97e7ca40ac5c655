/*
 * Polls a server every 3 seconds for new patient alerts and turns them into notifications and
 * spoken messages, but only while the "State" int preference equals 4. onCreate builds the
 * AlertsManager, MySharedPreferences and MyTextToSpeech helpers, speaks "Connect", and starts a
 * Timer. Each Timer tick runs onTimerTick on the Timer's background thread, which checks getState
 * and then calls makeGetRequest. AlertsManager keeps state across ticks: the newest alert date
 * seen and the set of known alert ids. Host, cookie and alert/sound settings are read fresh from
 * preferences on every request, and onDestroy stops the timer and shuts down the speech engine.
 */
package com.example.anshul.webview;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class IntervalService extends Service {

    /**
     * A Timer runs its tasks on its own background thread, so the blocking network calls never run
     * on the main thread. Once cancelled, it cannot be scheduled again.
     */
    private Timer timer = new Timer();
    AlertsManager alertsManager;
    MySharedPreferences msp;
    /**
     * Fallback host, used when no KEY_HOST value is stored.
     */
    final String WEB_ADDRESS = "https://alerts.example";
    /**
     * Tick count used only for logging; it is incremented after being read, so the first tick logs
     * 0.
     */
    long counter = 0;
    MyTextToSpeech mtts;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        Log.d("pttt", "Service onBind");
        return null;
    }


    @Override
    public void onCreate() {
        Log.d("pttt", "Service Created");
        alertsManager=new AlertsManager();
        msp=new MySharedPreferences(this);
        mtts=new MyTextToSpeech(this);
        mtts.speak("Connect");
        // The first tick runs immediately, then one every 3000 ms measured start to start. With
        // fixed-rate scheduling, a tick delayed by the 2 s connect and read timeouts is followed
        // by catch-up ticks in quick succession.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 0L, 3000L);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks before the speech engine is shut down; a tick already
        // executing is not waited for.
        timer.cancel();
        mtts.getTTs().shutdown();
        super.onDestroy();
    }

    private void onTimerTick()
    {
        Log.d("pttt", "Timer doing work: " + counter++);
        // Any other value, including the default 0, makes the tick do nothing beyond logging.
        if (getState()==4) {
            makeGetRequest();
        }
    }

    private int getState()//gets state from shared prefrence
    {
        return msp.getIntFromSharedPrefernces("State",0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void makeGetRequest()
    {
        try{
            Log.e("makeGetRequest", "A-"+msp.getStringFromSharedPrefernces("KEY_HOST",WEB_ADDRESS));
            // The path ends with alertsManager.getLastDate(), so each poll asks only for alerts
            // after the newest date seen. setMaxDate in the loop below moves that bound forward.
            URL url = new URL(msp.getStringFromSharedPrefernces("KEY_HOST",WEB_ADDRESS)+"/apiDashboard/PatientAlert/2,1,0/2/"+alertsManager.getLastDate());

            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            // The stored cookie value is appended to the fixed cookie name as text.
            connection.setRequestProperty("Cookie", ".LannodorWeb="+msp.getStringFromSharedPrefernces("Cookie",null));
            // With both timeouts at 2000 ms, one request is bounded at roughly 4 seconds.
            connection.setReadTimeout(2000);
            connection.setConnectTimeout(2000);
            Log.e("makeGetRequest", "B");
            connection.connect();
            Log.e("makeGetRequest", "getReadTimeout:= "+connection.getReadTimeout()+" "+ connection.getExpiration());
            Log.e("makeGetRequest", "C");

            //reading from server
            InputStreamReader streamReader = new
                    InputStreamReader((InputStream) connection.getContent());
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            Log.e("makeGetRequest", "D");

            // Only the first line of the body is read, so the whole JSON array must arrive on one
            // line.
            String responseString = bufferedReader.readLine();
            bufferedReader.close();
            connection.disconnect();

            Log.e("makeGetRequest", "E");
            String responseLine = responseString + "\n";
            //convert json array to java alert object
            Gson gson = new Gson();
            // If the body was empty, responseString and alerts are null, and the next line throws
            // a NullPointerException that the catch below handles.
            Alert []alerts=gson.fromJson(responseString, Alert[].class);
            Log.e("makeGetRequest", "F");
            Log.d("pttt","alert= "+alerts.length+".STR= "+responseString);
            if(!(responseString.equals("[]")) && alerts.length>0)
            {
                for(int i=0;i<alerts.length;i++)
                {
                    Log.d("pttt","alert status= "+alerts[i].getStatus());
                    // Every returned alert advances the date bound, whatever its status, so it is
                    // not fetched again.
                    alertsManager.setMaxDate(alerts[i].getDate(), alerts[i].getTime());

                    // Statuses 0, 1 and 6 count as active and are announced once per id, while 2
                    // and 3 clear the notification; any other status only moves the date. For
                    // example, an unseen status-1 alert with KEY_ALERT "on" and KEY_SOUND "both"
                    // gets a notification with sound plus speech.
                    if(alerts[i].getStatus() == 0 ||
                            alerts[i].getStatus() == 1 ||
                            alerts[i].getStatus() == 6 )
                    {
                        // Prevents a second notification for an id that an earlier poll already
                        // announced.
                        if(!alertsManager.isAlertExist(alerts[i].getAlertId()))
                        {
                            // insertNewAlert is only reached inside this branch, so when alerts
                            // are off the id is not recorded.
                            if(msp.getStringFromSharedPrefernces("KEY_ALERT","on").equals("on"))
                            {
                                // KEY_SOUND defaults to "voice". The values "beep" and "both" add
                                // the ringtone, and anything else posts a silent notification. The
                                // id returned by insertNewAlert becomes the notification id that
                                // removeAlert later hands back.
                                if(msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("beep") ||
                                        msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("both"))
                                {
                                    //show notification sound
                                    MyNotificationManager.showNotification(this,alerts[i],
                                            alertsManager.insertNewAlert(alerts[i].getAlertId()),true);
                                }else
                                    {
                                    //show notification without sound
                                    MyNotificationManager.showNotification(this,alerts[i],
                                            alertsManager.insertNewAlert(alerts[i].getAlertId()),false);
                                }

                                // Speech uses QUEUE_FLUSH, so a later alert in the same batch
                                // interrupts an earlier one.
                                if(msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("voice") ||
                                        msp.getStringFromSharedPrefernces("KEY_SOUND","voice").equals("both"))
                                {
                                    //use text to speech
                                    mtts.speak("alerte! " + alerts[i].getPatientName() + ", " + alerts[i].getTitle());
                                }
                            }

                        }
                    }
                    else if(alerts[i].getStatus() == 2 || alerts[i].getStatus() == 3) {
                        //remove if exist from notification
                        int id= alertsManager.removeAlert(alerts[i].getAlertId());
                        // Cancels the notification posted under the id that removeAlert returned
                        // for this alert.
                        MyNotificationManager.removeIfExist(this, id);
                    }

                }
            }
        } catch(MalformedURLException me){
            me.printStackTrace();
            Log.d("pttt","MalformedURLException: "+me.toString());
        }
        catch(IOException ie){
            ie.printStackTrace();
            Log.d("pttt","IOException: "+ie.toString());


        }
        catch(NullPointerException npe){
            // Also catches a null response body and a null icon code inside showNotification.
            Log.d("pttt","NullPointerException: "+npe.toString());
        }

        catch (Exception e){
            // Catches the rest, such as Gson parse errors. An exception escaping run() would end
            // the Timer thread and stop all further polling.
            Log.d("pttt","Exception: "+e.toString());
        }
        Log.e("makeGetRequest", "G");

    }
}

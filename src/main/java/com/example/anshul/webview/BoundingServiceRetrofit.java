/*
 * Polls the alert server every three seconds through Retrofit, over an OkHttp client that trusts
 * only a certificate bundled as a raw resource, and turns each reply into notifications, speech
 * and removals. onCreate stores the context, builds the shared client with getClient and posts
 * secondlyRunnable on a Handler. Each run calls onTimerTick, which enqueues the request in
 * makeGetRequestRetrofit when the stored state is 4. The asynchronous callback passes the body to
 * transferAlertData. Bound clients reach the instance through MyBinder, and onDestroy stops the
 * loop and clears the static client and context.
 */
package com.example.anshul.webview;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public class BoundingServiceRetrofit extends Service {

    private static String LOG_TAG = "BoundingServiceRetrofit";
    private IBinder mBinder = new MyBinder();
    final String WEB_ADDRESS = "https://cloud.alertservice.example";
    AlertsManager alertsManager;
    MySharedPreferences msp;
    MyTextToSpeech mtts;
    /**
     * Milliseconds between ticks, and also the delay before the first tick.
     */
    private static final long SECONDLEY_TIMER_DELAY = 3000;
    private Handler secondlyHandler;
    long counter = 0;
    private String lastConnection="", lastGetRequest="";

    // retrofit
    private static Retrofit retrofit = null;
    /**
     * Static so getClient can open the certificate resource. onCreate must set it before getClient
     * runs, and onDestroy clears it together with retrofit.
     */
    private static Context context;
    private RetrofitServiceInterface retrofitServiceInterface;

    /**
     * Builds the Retrofit instance once and caches it in a static field. Later calls return the
     * cache and ignore baseUrl until onDestroy resets retrofit to null. If any of the caught
     * exceptions occurs, retrofit stays null and null is returned.
     */
    public static Retrofit getClient(String baseUrl) {
        if (retrofit==null) {
            try {
                InputStream caInput;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The raw resource is parsed as a single X.509 certificate.
                caInput = context.getResources().openRawResource(R.raw.wildcard_lannodor_com_key);
                Certificate ca;
                ca = cf.generateCertificate(caInput);
                caInput.close();

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory keystore, so the bundled
                // certificate under alias ca is its only entry.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                // A factory initialised from that keystore yields a trust manager that accepts
                // only chains ending at the bundled certificate; the first manager is used as the
                // X509TrustManager.
                X509TrustManager x509TrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

                // Create an SSLContext that uses our TrustManager
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
                SSLSocketFactory sSLSocketFactory = sslContext.getSocketFactory();

                // OkHttp is given both the socket factory and the same trust manager, which it
                // needs for its certificate checks.
                OkHttpClient client = new OkHttpClient.Builder()
                        .sslSocketFactory(sSLSocketFactory, x509TrustManager)
                        .build();
                // The Gson converter is registered, but the one declared call returns a raw
                // ResponseBody, which transferAlertData parses itself.
                retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();

            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
        }
        return retrofit;
    }


    public interface RetrofitServiceInterface {
        @GET
        Call<ResponseBody> getAlertsDataWithRetrofit(@Url String url, @Header("Authorization") String token);
    }

    private void makeGetRequestRetrofit() {
        // Stamped before enqueue, so it records each attempt whatever the outcome.
        lastGetRequest = "Get Request: " + new SimpleDateFormat("dd/MM HH:mm:ss").format(new Date(System.currentTimeMillis()));
        String cookie = msp.getStringFromSharedPrefernces("Cookie", null);
        String token = msp.getStringFromSharedPrefernces("TOKEN", null);
        // only log whether the credentials are present, never their values
        Log.d("ptttr","cookie="+(cookie != null ? "<set>" : "null"));
        Log.d("ptttr","token="+(token != null ? "<set>" : "null"));

        // enqueue returns at once, and on Android Retrofit delivers onResponse or onFailure on the
        // main thread, so the Handler loop never blocks. The path ends with
        // alertsManager.getLastDate().
        retrofitServiceInterface.getAlertsDataWithRetrofit(
                "/api/Dashboard/PatientAlert/2,1,0/" + alertsManager.getLastDate()
                ,"Bearer " + token
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int statusCode = response.code();
                // Only 2xx codes reach parsing. Other codes are just logged, and the status text
                // stays as it was.
                if (response.isSuccessful()) {
                    Log.d("ptttr", "isSuccessful: "+ statusCode);
                    String resultString = "";
                    try {
                        // string() reads the whole body, which can be consumed only once.
                        resultString = response.body().string();
                        Log.d("ptttrB", "" + resultString);
                        if(resultString!=null) {
                            transferAlertData(resultString);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    Log.d("ptttr", "unSuccessful: "+ statusCode);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable e) {
                // Network and conversion failures end here; the next tick simply tries again.
                Log.d("ptttr", "onFailure="+e.toString());
            }
        });
    }

    /**
     * Parses the JSON array into Alert objects and walks them in order. Every alert updates the
     * max date. Statuses 0, 1 and 6 add a notification for ids not yet held, while KEY_ALERT is
     * on. Statuses 2 and 3 remove the alert, and other statuses do nothing more.
     */
    private void transferAlertData(String resultString) {
        try {
            Alert[] alerts = new Gson().fromJson(resultString, Alert[].class);
            // Set only after the JSON has parsed, so a malformed body leaves the previous text.
            lastConnection = new SimpleDateFormat("dd/MM HH:mm:ss").format(new Date(System.currentTimeMillis())) + "\n" + resultString;
            // Read once per reply, not per alert. Example: both gives a notification flagged true
            // plus speech, beep gives true and no speech, and voice gives false plus speech.
            String sound = msp.getStringFromSharedPrefernces("KEY_SOUND", "voice");
            for (Alert alert : alerts) {
                alertsManager.setMaxDate(alert.getDate(), alert.getTime());
                if (alert.getStatus() == 0 || alert.getStatus() == 1 || alert.getStatus() == 6) {
                    // an alert that already exists gets no new notification
                    if (!alertsManager.isAlertExist(alert.getAlertId())
                            && msp.getStringFromSharedPrefernces("KEY_ALERT", "on").equals("on")) {
                        MyNotificationManager.showNotification(this, alert, alertsManager.insertNewAlert(alert.getAlertId()),
                                sound.equals("beep") || sound.equals("both"));
                        if (sound.equals("voice") || sound.equals("both")) {
                            // The spoken prefix is the word that getAlert returns for the KEY_LANG
                            // code, which defaults to en.
                            mtts.speak(getAlert(msp.getStringFromSharedPrefernces("KEY_LANG", "en")) + "! "
                                    + alert.getPatientName() + ", " + alert.getTitle());
                        }
                    }
                } else if (alert.getStatus() == 2 || alert.getStatus() == 3) {
                    MyNotificationManager.removeIfExist(this, alertsManager.removeAlert(alert.getAlertId()));
                }
            }
        } catch (Exception e) {
            // Any parse or handling error is logged here, and the remaining alerts of this reply
            // are skipped.
            Log.d("pttt", "Exception: " + e.toString());
        }
    }

    private void playBeepSound() {
        // MediaPlayer.create returns a player already prepared with the raw sound.
        MediaPlayer m = MediaPlayer.create(this,R.raw.sound_beep);
        try {
            if (m.isPlaying()) {
                m.stop();
                m.release();
                m= MediaPlayer.create(this,R.raw.sound_beep);
            }
            // The player releases itself when playback completes, so each call's player is freed
            // without any kept reference.
            m.setOnCompletionListener(MediaPlayer::release);
            m.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the table on every call and returns the word for the given code, or null for a code
     * not in the table. The keys are two-letter codes, except heb.
     */
    private String getAlert(String language){
        Map h = new HashMap();
        h.put("en","Alert");
        h.put("fr","Alerte");
        h.put("es","Alerta");
        h.put("de","warnen");
        h.put("it","avvertire");
        h.put("zh","警报");
        h.put("heb","התראה");
        return (String)h.get(language);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before getClient, which reads the certificate through the static context. msp
        // must exist too, because the base URL comes from KEY_HOST.
        context = this;
        Log.v("pttt", "in onCreate");
        msp = new MySharedPreferences(this);
        retrofitServiceInterface = getClient((msp.getStringFromSharedPrefernces ("KEY_HOST", WEB_ADDRESS))).create(RetrofitServiceInterface.class);
        alertsManager = new AlertsManager();
        mtts = new MyTextToSpeech(this);
        mtts.speak("Connect");

        // Timer
        secondlyHandler = new Handler();
        // The flag is set before the first post. The no-argument Handler is tied to the thread
        // running onCreate, the main thread, so ticks run there.
        isHandlerNeedToRun = true;
        secondlyHandler.postDelayed(secondlyRunnable, SECONDLEY_TIMER_DELAY);
    }

    /**
     * Field initializers run before onCreate, so this false does not undo the true set there.
     * onDestroy clears it to stop the reposting.
     */
    private boolean isHandlerNeedToRun = false;

    /**
     * Each run does one tick and then, while the flag is true, posts itself again through
     * whichever Handler secondlyHandler holds at that moment.
     */
    private Runnable secondlyRunnable = new Runnable() {
        @Override
        public void run() {
            onTimerTick();
            if (isHandlerNeedToRun) {
                secondlyHandler.postDelayed(secondlyRunnable, SECONDLEY_TIMER_DELAY);
            }
        }
    };


    private void onTimerTick() {
        // Example: after the tick that logs 1000 the counter is 1001, so the next tick resets it
        // and logs 0.
        if(counter>1000)
            counter = 0;
        Log.d("pttt", "Timer2 doing work: " + counter++);
        // check if on
        if(getState()==4)
            makeGetRequestRetrofit();
    }

    /**
     * State defaults to 0, so no request is sent until 4 has been stored.
     */
    private int getState() {
        return msp.getIntFromSharedPrefernces("State", 0);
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
        // Returning true makes Android call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag and removing the queued callback together stop the loop, since both
        // run on the main thread.
        isHandlerNeedToRun = false;
        secondlyHandler.removeCallbacks(secondlyRunnable);
        secondlyHandler = null;
        mtts.getTTs().shutdown();
        // The static fields are cleared so they hold no reference to this service, and the next
        // instance rebuilds the client with the current KEY_HOST.
        retrofit = null;
        context = null;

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
        BoundingServiceRetrofit getService() {
            return BoundingServiceRetrofit.this;
        }
    }

    /**
     * Test hook: plays the beep, speaks a fixed phrase and returns the speech object's toString.
     */
    public String playSound(){
        playBeepSound();
        mtts.speak("one two three");
        return mtts.getTTs().toString();
    }

    public String getTimer(){
        return "Timer Counter = "+ counter;
    }

    /**
     * Shuts down the old engine before replacing it, speaks Connect and returns the new engine's
     * default engine name.
     */
    public String resetTts(){
        mtts.getTTs().shutdown();
        mtts = new MyTextToSpeech(this);
        mtts.speak("Connect");
        return mtts.getTTs().getDefaultEngine();
    }
    public String getLastGetText(){
        // Builds display text from KEY_HOST, a fixed path ending with getLastDate, and the stored
        // cookie. The path here is written out separately from the one makeGetRequestRetrofit
        // sends.
        return msp.getStringFromSharedPrefernces ("KEY_HOST", WEB_ADDRESS) + "/apiDashboard/PatientAlert/2,1,0/2/"+ alertsManager.getLastDate()
                        + "\n.LannodorWeb=" + msp. getStringFromSharedPrefernces("Cookie", null);
    }
    public void resetTimer(){
        Log.d("pttt", "stopThisService");
        counter = 0;
        // Removes the pending run from the old Handler, then restarts the loop on a new one after
        // one full delay. The runnable keeps reposting through the new Handler.
        secondlyHandler.removeCallbacks(secondlyRunnable);
        secondlyHandler = new Handler();
        secondlyHandler.postDelayed(secondlyRunnable, SECONDLEY_TIMER_DELAY);
    }
}

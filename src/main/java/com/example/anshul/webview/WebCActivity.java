/*
 * Shows a configured web host in a WebView and reloads it on a timer that ticks once per second,
 * keeping the timer's state and counter in shared preferences. onCreate sends the user to
 * DomainActivity when no host or last login name is stored, then sets up the WebView and a row of
 * diagnostic buttons. onStart starts the timer and onStop stops it. Each tick first runs an update
 * check limited to one per delay, then advances a small state machine that reloads the page after
 * a delay set by the state. In kiosk mode the activity schedules its own relaunch when it is
 * stopped in state 3 or 4.
 */
package com.example.anshul.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.anshul.webview.AppUpdater.AppVerUpdater;
import com.example.anshul.webview.AppUpdater.Callback;
import com.example.anshul.webview.AppUpdater.UpdateErrors;

import org.jsoup.Jsoup;

public class WebCActivity extends Activity {

    /**
     * Set in onCreate to the creation time plus a suffix, so log lines from different instances of
     * this activity can be told apart.
     */
    private String MY_TAG = "";
    WebView webView;

    /**
     * Fallback page, used only when KEY_HOST has no stored value.
     */
    final  String WEB_ADDRESS = "https://cloud.vendor.example";

    MySharedPreferences msp = null;

    /**
     * Only ever false within this class, so onStart skips starting and binding the service.
     */
    private boolean IS_SERVICE_MODE = false;


    /**
     * Stays null until onServiceConnected runs; every button that uses the service checks for null
     * first.
     */
    BoundingServiceRetrofit mBoundService;
    boolean mServiceBound = false;
    private static  final int REFRESH_PAGE_SECONDS = 20*60;

    private int refreshPageCounter = 0;
    Intent myService ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ptttLC","onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_b);

        // The timestamp prefix changes on each creation, so a recreated activity logs under a new
        // tag.
        MY_TAG = System.currentTimeMillis()+")A";

        // Keep screen from sleeping
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must be created before any preference read below and before initWebView, which reads
        // KEY_HOST through it.
        msp = new MySharedPreferences(this);
        boolean isRedirected = false;


        // The string "NA" marks a host that was never configured, and in that case the user is
        // sent to pick a domain.
        String KEY_DECLARD = msp.getStringFromSharedPrefernces("KEY_HOST","NA");
        if(KEY_DECLARD.equals("NA")){
            Intent nextIntent = new Intent(getBaseContext(),DomainActivity.class);
            startActivity(nextIntent);
            // finish() does not return from onCreate, so the rest of setup below still runs before
            // the activity closes.
            finish();
            // Keeps the next check from starting DomainActivity a second time when the host is
            // already missing.
            isRedirected = true;
        }


        // If last login user name not stored redirect to domain activity
        // Except if you came from DomainActivity.class
        if(!isRedirected && getIntent().getIntExtra("EXTRA_IS_FROM_DOMAIN",0) != 1) {
            if (msp.getStringFromSharedPrefernces("LastLoginUserName",null) == null) {
                Intent nextIntent = new Intent(getBaseContext(), DomainActivity.class);
                startActivity(nextIntent);
                finish();
            }
        }

        initWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is switched on only for builds marked debuggable in
            // the manifest; the API is missing before KitKat, hence the version guard.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        ImageButton btn = findViewById(R.id.btn_play);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With IS_SERVICE_MODE false the service is never bound, so this and the other
                // service buttons return here without doing anything.
                if (mBoundService == null) return; // not bound yet
                // The toast joins the playSound result with the stored language, showing "  na"
                // when KEY_LANG is unset.
                Toast.makeText(getBaseContext(),mBoundService.playSound()+ msp.getStringFromSharedPrefernces("KEY_LANG","  na") ,Toast.LENGTH_SHORT).show();
            }
        });

        btn = findViewById(R.id.btn_tts);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(),mBoundService.resetTts(),Toast.LENGTH_SHORT).show();
            }
        });

        btn = findViewById(R.id.btn_data);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(),mBoundService.getLastConnection(),Toast.LENGTH_LONG).show();
            }
        });

        btn = findViewById(R.id.btn_ping);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the stored KEY_PING_DATA, or an empty toast if nothing has been stored
                // yet.
                Toast.makeText(getBaseContext(),msp.getStringFromSharedPrefernces("KEY_PING_DATA",""),Toast.LENGTH_SHORT).show();
            }
        });

        btn = findViewById(R.id.btn_web);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(WebCActivity.this);
                alertDialog.setTitle("Web Logs:");
                // logs is a static field of CustomWebViewClient, so it collects entries from every
                // client instance until it is cleared.
                alertDialog.setMessage(CustomWebViewClient.logs);
                alertDialog.setNegativeButton("  OK  ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        });
        btn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Reset Web logs
                CustomWebViewClient.logs = "";
                return true;
            }
        });

        btn = findViewById(R.id.btn_refresh);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the configured host right away without touching the timer state or
                // counter.
                loadUrlAgain();
            }
        });


        btn = findViewById(R.id.btn_lastget);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(),mBoundService.getLastGetRequest(),Toast.LENGTH_SHORT).show();
            }
        });

        btn = findViewById(R.id.btn_get);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(),"Make Force Get\n"+mBoundService.getLastGetText(),Toast.LENGTH_LONG).show();
            }
        });

        btn = findViewById(R.id.btn_timer);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(),mBoundService.getTimer(),Toast.LENGTH_SHORT).show();
            }
        });

        btn = findViewById(R.id.btn_service);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                // The toast-free button: it only resets the service timer and gives no feedback.
                mBoundService.resetTimer();
            }
        });
    }


    /**
     * Starting the service before binding keeps it running after unbinding, until stopService is
     * called in onDestroy.
     */
    private void trigSrevice(){
        Log.d("ptttLC","trigSrevice");

        myService = new Intent(this,BoundingServiceRetrofit.class);
        startService(myService);
        // bindService returns whether binding was started; onServiceConnected later sets the flag
        // again once the binder arrives.
        mServiceBound = bindService(myService,mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when the service runs in this process and returns its MyBinder
            // from onBind.
            BoundingServiceRetrofit.MyBinder myBinder = (BoundingServiceRetrofit.MyBinder) service;
            mBoundService = myBinder.getService();
            mServiceBound = true;
       }
    };


    /**
     * One timer tick per second, in milliseconds; every delay in the state machine is counted in
     * these ticks.
     */
    private static final long SECONDLEY_TIMER_DELAY = 1000;


    AppVerUpdater appVerUpdater =null;

    @SuppressWarnings("deprecation")
    private void initWebView(){
        webView= findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setDomStorageEnabled(true);
        // Passing true also clears the disk cache, so each creation loads the page fresh rather
        // than from cached files.
        webView.clearCache(true);

        // Page scripts can call the methods of WebViewJsInterface through the global name
        // MainActivityInterface; JavaScript must be enabled, as it is above.
        webView.addJavascriptInterface(new WebViewJsInterface(this, webView), "MainActivityInterface");

        webView.setWebViewClient(new CustomWebViewClient(new CallBack_LoadingUrl() {
            @Override
            public void failedLoading404() {
                // On a 404 the user is sent back to DomainActivity, on the assumption that the
                // stored host is wrong.
                Toast.makeText(WebCActivity.this,"Error 404.",Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getBaseContext(),DomainActivity.class);
                startActivity(intent);
                finish();
            }
        }));


        String KEY_DECLARD = msp.getStringFromSharedPrefernces("KEY_HOST",WEB_ADDRESS);
        // Uses the same key as loadUrlAgain, so the first load and every timed reload go to one
        // URL.
        webView.loadUrl(KEY_DECLARD);
        webView.setScrollContainer(false);
    }

    private Handler secondlyHandler;
    /**
     * Reposts itself after each tick only while isHandlerNeedToRun is true; onStop clears that
     * flag and removes pending posts, so the loop ends there and never touches the handler after
     * it is nulled.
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


    /**
     * The update check runs before the state machine, so its preference write and AsyncTask start
     * happen on every tick that passes the throttle.
     */
    private void onTimerTick() {
        Log.d("pttt", MY_TAG + ", Timer1 doing work: ");

        // Update check from Playstore or the update JSON
        checkForUpdate();


        try {
            // State and counter are read from preferences, so they carry over activity recreation
            // and process restarts.
            int state = getState();
            Log.d("ptttT", "Counter: " + getCounter()+" .State: "+state);
            // A state outside 0 to 4 matches no case and leaves the counter unchanged, so the page
            // is never reloaded until the state changes.
            switch (state){
                case 0:
                    caseStateIs0();
                    break;
                case 1:
                    caseStateIs1();
                    break;
                case 2:
                    caseStateIs2();
                    break;
                case 3:
                    caseStateIs3();
                    break;
                case 4:
                    caseStateIs4();
                    break;
            }

        } catch (Throwable throwable) {
            Log.e("TimerTick", "Timer Tick Failed.", throwable);
        }
    }

    /**
     * Runs on every tick but passes the throttle at most once per DELAY_BETWEEN_UPDATE_CHECK
     * milliseconds. With the default of 0 the first check after install passes at once.
     */
    private void checkForUpdate(){
        long lastTimeUpdateCheck = msp.getLongFromSharedPreferences("LAST_TIME_UPDATE_CHECK",0l);
        long currentMills = System.currentTimeMillis();
        // One check per DELAY_BETWEEN_UPDATE_CHECK
        if(lastTimeUpdateCheck+Constants.DELAY_BETWEEN_UPDATE_CHECK  < currentMills ){
            // Update LAST_TIME_UPDATE_CHECK to be now
            msp.putLongIntoSharedPrefernces("LAST_TIME_UPDATE_CHECK",currentMills);
        }else{
            // Less then DELAY_BETWEEN_UPDATE_CHECK
            return;
        }

        // com.android.vending is the Play Store package; when it is present the store page is
        // scraped, otherwise the update JSON flow is used.
        if(isAppInstalled("com.android.vending")){
            GetVersionCode getVersion = new GetVersionCode();
            getVersion.execute();
        }else{
            // The updater is kept in a field so onStop and onResume can pass their lifecycle calls
            // on to it.
            appVerUpdater = new AppVerUpdater(this).setUpdateJSONUrl(Constants.API_LANNODOR_URL)
                    .setShowNotUpdated(false)
                    .setCallback(new Callback()
                    {
                        @Override
                        public void onUpdateChecked(boolean b)
                        {
                        }

                        @Override
                        public void onDownloadSuccess()
                        {
                        }

                        @Override
                        public void onFailure(UpdateErrors error)
                        {
                            // Error types not listed here show no toast.
                            if(error == UpdateErrors.NETWORK_NOT_AVAILABLE){
                                Toast.makeText(WebCActivity.this,"No internet connection.",Toast.LENGTH_LONG).show();
                            }else if(error == UpdateErrors.ERROR_CHECKING_UPDATES){
                                Toast.makeText(WebCActivity.this,"An error occurred while checking for updates.",Toast.LENGTH_LONG).show();
                            }else if(error == UpdateErrors.ERROR_DOWNLOADING_UPDATES){
                                Toast.makeText(WebCActivity.this,"An error occurred when downloading updates.",Toast.LENGTH_LONG).show();
                            }else if(error == UpdateErrors.JSON_FILE_IS_MISSING){
                                Toast.makeText(WebCActivity.this,"Json file is missing.",Toast.LENGTH_LONG).show();
                            }else if(error == UpdateErrors.FILE_JSON_NO_DATA) {
                                Toast.makeText(WebCActivity.this,"The file containing information about the updates are empty.",Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setAlertDialogCancelable(true)
                    .build(this);
        }
    }



    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only path to false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }



    /**
     * State 0 waits out the longest interval. The counter goes up by one each second and the check
     * is strict, so starting from 0 the reload fires on the tick that makes it 121, about two
     * minutes later, and the counter goes back to 0.
     */
    private void caseStateIs0(){
        addToCounter(1);
        // Every 2 minutes
        if(getCounter()>(60*2)){
            setState(0);
            setCounter(0);
            loadUrlAgain();
        }
    }
    /**
     * The strict check fires when the counter reaches 31, so the page reloads 31 ticks after
     * entering state 1, and the state then returns to 0.
     */
    private void caseStateIs1(){
        addToCounter(1);
        // Every 30 seconds refresh
        if(getCounter()>(10*3)){
            setState(0);
            setCounter(0);
            loadUrlAgain();
        }
    }
    /**
     * Fires when the counter reaches 11, so the reload happens 11 ticks after entering state 2.
     */
    private void caseStateIs2(){
        addToCounter(1);
        // Every 10 seconds refresh
        if(getCounter()>(10*1)){
            setState(0);
            setCounter(0);
            loadUrlAgain();
        }
    }

    /**
     * State 3 does not reload; after 11 ticks it moves to state 4 with a zeroed counter.
     */
    private void caseStateIs3(){
        addToCounter(1);
        // After 10 seconds ==> state 4
        if(getCounter()>(10*1)){
            setState(4);
            setCounter(0);
        }
    }
    /**
     * Fires when the counter reaches 4, so four ticks after entering state 4 the page reloads and
     * the machine returns to state 0. From the start of state 3 this takes 11 plus 4, or 15 ticks.
     */
    private void caseStateIs4(){
        // WebView - Reload => State 0
        addToCounter(1);
        // Give only 3 seconds for ofline reload
        if(getCounter()>(3)){
            // Load url again.
            setState(0);
            setCounter(0);
            loadUrlAgain();
        }

    }

    /**
     * Posting to the WebView runs loadUrl on the UI thread whatever thread calls this. The host is
     * read again on each call, so a changed KEY_HOST takes effect on the next reload.
     */
    private void loadUrlAgain(){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(  msp.getStringFromSharedPrefernces("KEY_HOST",WEB_ADDRESS));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down half of the back key is handled; returning true stops the default back
        // handling, which would otherwise finish the activity even when the page has history.
        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the current value and writes the sum back, with 0 when no counter is stored yet.
     */
    private void addToCounter(int amount){
        msp.putIntIntoSharedPrefernces("Counter",msp.getIntFromSharedPrefernces("Counter",0)+amount);
    }
    private int getCounter(){
        return msp.getIntFromSharedPrefernces("Counter",0);
    }
    private void setCounter(int counter){
        msp.putIntIntoSharedPrefernces("Counter",counter);
    }
    /**
     * Defaults to state 0, the two-minute reload, when no state has been stored.
     */
    private int getState(){
        return msp.getIntFromSharedPrefernces("State",0);
    }
    private void setState(int newState){
        msp.putIntIntoSharedPrefernces("State",newState);
    }

    /**
     * Read each time it is needed, so a change to KioskMode in preferences applies on the next
     * stop or destroy.
     */
    private boolean getIsKioskMode(){
        return msp.getBooleanFromSharedPreferences("KioskMode",false);
    }
    @Override
    protected void onStop() {
        Log.d("ptttLC","onStop");
        super.onStop();
        if(appVerUpdater !=null ){
            appVerUpdater.onStop(this);
        }

        isHandlerNeedToRun = false;
        // secondlyHandler was created in onStart, which always runs before onStop, so it is not
        // null here; onStart builds a new one.
        secondlyHandler.removeCallbacks(secondlyRunnable);
        secondlyHandler = null;

        // Only states 3 and 4 trigger a relaunch; in other states the kiosk activity is allowed to
        // stay in the background.
        if(getIsKioskMode() && (getState() == 3 || getState() == 4)){
            // App goes to background in Kiosk mode with state 3 or 4, so start it again
            startActivityAgain();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("ptttLC","onDestroy");

        if (mServiceBound) {
            // The service was both started and bound, so it is stopped and unbound here.
            stopService(new Intent(this,BoundingServiceRetrofit.class));
            unbindService(mServiceConnection);
            mServiceBound = false;
        }

        // Stops the service even when it was never bound.
        stopService(new Intent(this,BoundingServiceRetrofit.class));

        // In kiosk mode the stored state is kept, so a relaunched activity continues the same
        // reload cycle; only the state is reset, not the counter.
        if(!getIsKioskMode()){
            // Not in KioskMode => reset state
            setState(0);
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {

        Log.d("ptttLC","onStart");

        super.onStart();

        // The service is started only in service mode, but the timer below always runs while the
        // activity is started.
        if(IS_SERVICE_MODE) {
            trigSrevice();
        }
        secondlyHandler = new Handler();
        // The flag must be true before the first post, or the runnable would stop after a single
        // tick.
        isHandlerNeedToRun = true;
        secondlyHandler.postDelayed(secondlyRunnable, SECONDLEY_TIMER_DELAY);

    }

    private void startActivityAgain() {
        Log.d("pttt", "startActivityAgain");
        Intent i = new Intent(this, WebCActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code and
        // intent, so repeated stops leave only the newest relaunch scheduled.
        PendingIntent pi = PendingIntent.getActivity(this, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm fires one second from now by wall-clock time and does not wake a sleeping
        // device; it goes off when the device next wakes.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
    }

    /**
     * Written in onStart and onStop and read by the timer runnable, all on the main thread.
     */
    private boolean isHandlerNeedToRun ;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // These lifecycle overrides only log the callback name under the same tag, then hand off
        // to the superclass.
        Log.d("ptttLC","onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.d("ptttLC","onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        Log.d("ptttLC","onPostCreate");
        super.onPostCreate(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        Log.d("ptttLC","onPostCreate");
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestart() {
        Log.d("ptttLC","onRestart");
        super.onRestart();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStateNotSaved() {
        Log.d("ptttLC","onStateNotSaved");
        super.onStateNotSaved();
    }

    @Override
    protected void onResume() {
        Log.d("ptttLC","onResume");
        super.onResume();

        if(appVerUpdater !=null){
            // Passes resume on to the update dialog flow, if the JSON-based updater has been
            // built.
            appVerUpdater.onResume(this);
        }
    }


    @SuppressLint("MissingSuperCall")
    @Override
    protected void onPostResume() {
        Log.d("ptttLC","onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("ptttLC","onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.d("ptttLC","onSaveInstanceState");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onPause() {
        Log.d("ptttLC","onPause");
        super.onPause();
    }

    /**
     * IMMERSIVE_STICKY hides the status and navigation bars. A swipe shows them for a moment and
     * they then hide again by themselves, without the layout changing, because of the
     * LAYOUT_STABLE and LAYOUT_* flags.
     */
    private void hideSystemUI() {
        Log.d("pttt","Activity Full Screen");
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @SuppressLint("StaticFieldLeak")
    private class GetVersionCode extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String newVersion = null;
            try {
                // The page is fetched in Italian with a 30-second timeout. The version is the text
                // directly inside the first element matching the selector.
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div[itemprop=softwareVersion]")
                        .first()
                        .ownText();
            } catch (Exception e) {
                // No version when the store page can't be read
            }
            return newVersion;
        }

        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String currentVersion = pInfo.versionName;

                // A null or empty result, from a failed fetch or a missing element, skips the
                // comparison, so no dialog is shown.
                if (onlineVersion != null && !onlineVersion.isEmpty()) {
                    Log.d("update", "Current version " + currentVersion + "playstore version " + onlineVersion);
                    // This is a plain string comparison: any difference shows the dialog,
                    // including a store version older than the installed one.
                    if (!currentVersion.equals(onlineVersion)) {
                        AlertDialog.Builder builder;
                        // The Material alert theme is available only from Lollipop on; older
                        // devices get the default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(WebCActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(WebCActivity.this);
                        }

                        builder.setTitle("Update Available");
                        builder.setIcon(R.drawable.rotate);
                        builder.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.vendorapp")));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.example.vendorapp")));
                                }
                            }
                        }).setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Thrown only if this app's own package cannot be found; the dialog is then
                // skipped.
                e.printStackTrace();
            }
        }
    }
}

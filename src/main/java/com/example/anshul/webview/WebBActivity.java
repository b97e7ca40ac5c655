/*
 * Shows the configured host page in the layout's WebView beside a row of debug buttons, after
 * sending the user to DomainActivity when no host or user is saved. The activity both starts and
 * binds BoundingService, and most buttons call the bound service, read a stored ping string, or
 * show and clear the static log in CustomWebViewClient. From onStart a Timer ticks about once a
 * second; each tick reads State and Counter from MySharedPreferences, bumps the counter and, past
 * the limit for that state, resets both and reloads the page. State 4 also keeps an in-memory
 * counter that forces an extra reload. onStop cancels the Timer and, in kiosk mode during state 3
 * or 4, schedules a relaunch; onDestroy stops and unbinds the service.
 */
package com.example.anshul.webview;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class WebBActivity extends Activity {

    WebView webView;
    MySharedPreferences msp;
    final String WEB_ADDRESS = "https://cloud.monitor.example";

    private Timer timer = new Timer();
    /**
     * Kept as a field so that the same Intent is used for both starting and binding the service.
     */
    Intent myService;

    /**
     * Stays null until onServiceConnected runs, which happens some time after bindService returns.
     */
    BoundingService mBoundService;
    /**
     * Set from the bindService result and updated by the connection callbacks; onDestroy checks it
     * to decide whether to unbind.
     */
    boolean mServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("ptttLC", "onCreate");


        super.onCreate(savedInstanceState);
        // This layout supplies the WebView that initWebView uses, plus the debug buttons wired
        // below.
        setContentView(R.layout.activity_web_b);


        //KEEP SCREEN ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        msp = new MySharedPreferences(this);

        //Check if user point to site
        if (msp.getStringFromSharedPrefernces("KEY_HOST","NA").equals("NA")){
            startActivity(new Intent(getBaseContext(),DomainActivity.class));
            finish();
            return;
        }

        //Check if user has been set
        if (getIntent().getIntExtra("EXTRA_IS_FROM_DOMAIN",0)!=1
                && msp.getStringFromSharedPrefernces("LastLoginUserName", null)==null){
            startActivity(new Intent(getBaseContext(),DomainActivity.class));
            finish();
            return;
        }

        initWebView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        hideSystemUI();

        trigSrevice();

        // The service handlers return early while mBoundService is null, because the connection
        // arrives asynchronously and a tap right after launch can come before it.
        findViewById(R.id.btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(), mBoundService.playSound(),Toast.LENGTH_SHORT).show();

            }
        });

        findViewById(R.id.btn_tts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(), mBoundService.resetTts(),Toast.LENGTH_SHORT).show();

            }
        });

        findViewById(R.id.btn_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(), mBoundService.getLastConnection(),Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btn_ping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads straight from preferences, so it works without the service; shows an empty
                // toast if nothing is stored.
                Toast.makeText(getBaseContext(), msp.getStringFromSharedPrefernces("KEY_PING_DATA", ""),Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.btn_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows whatever CustomWebViewClient has gathered in its static logs string; the
                // OK button just closes the dialog.
                new AlertDialog.Builder(WebBActivity.this)
                        .setTitle("Web Logs:")
                        .setMessage(CustomWebViewClient.logs)
                        .setNegativeButton("  OK  ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        });

        findViewById(R.id.btn_web).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so clearing the log does not also open
                // the dialog.
                CustomWebViewClient.logs = "";
                return true;
            }
        });

        findViewById(R.id.btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reloads now without touching State or Counter, so the timer cycle continues
                // where it was.
                loadUrlAgain();

            }
        });

        findViewById(R.id.btn_lastget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(), mBoundService.getLastGetRequest(),Toast.LENGTH_SHORT).show();

            }
        });

        findViewById(R.id.btn_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                // Asks the service for a request right away, then shows whatever getLastGetText
                // returns at that moment.
                mBoundService.makeGetRequest();
                Toast.makeText(getBaseContext(), "Make Force Get\n"+mBoundService.getLastGetText(),Toast.LENGTH_LONG).show();

            }
        });

        findViewById(R.id.btn_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                Toast.makeText(getBaseContext(), mBoundService.getTimer(),Toast.LENGTH_SHORT).show();

            }
        });

        findViewById(R.id.btn_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBoundService == null) return; // not bound yet
                // Gives no feedback; the effect is visible through the timer button.
                mBoundService.resetTimer();

            }
        });




    }
    private void trigSrevice(){

        Log.d("ptttLC", "trigSrevice");
        myService = new Intent(this,BoundingService.class);

        startService(myService);

        // Starting keeps the service alive on its own terms, while binding yields mBoundService;
        // the stored result is whether binding was accepted, not that the connection has arrived.
        mServiceBound = bindService(myService, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    private void initWebView(){
        // Uses the WebView from the layout, so the buttons stay on screen beside it.
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.addJavascriptInterface(new WebViewJsInterface(this, webView),"MainActivityInterface");
        webView.setWebViewClient(new CustomWebViewClient(null));
        webView.loadUrl(msp.getStringFromSharedPrefernces("KEY_HOST",WEB_ADDRESS));
        webView.setScrollContainer(false);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSystemUI();
                return false;
            }
        });
    }


    /**
     * Runs on the Timer thread; catching Throwable keeps one failed tick from ending the Timer
     * thread and every tick after it.
     */
    private void onTimerTick(){
        try {

            int state = getState();
            Log.d("ptttT", "Counter: "+getCounter()+ " .State: "+state);


            // Limits in ticks, roughly seconds: state 0 reloads after 121, state 1 after 31, state
            // 2 after 11; state 3 turns into 4 after 11, and state 4 reloads after 21 more. Values
            // outside 0 to 4 do nothing.
            switch (state){
                case 4:
                    caseStateIs4();
                    break;
                case 3:
                    caseStateIs3();
                    break;
                case 2:
                    caseStateIs2();
                    break;
                case 1:
                    caseStateIs1();
                    break;
                case 0:
                    caseStateIs0();
                    break;
            }

        }catch (Throwable t){
            Log.e("TimerTick", "Timer Tick Failed.", t);
        }
    }

    private void caseStateIs0(){

        //refresh page once in a while!
        addToCounter(1);
        if (getCounter()>120){
            setState(0);
            setCounter(0);


            loadUrlAgain();

        }
    }

    private void caseStateIs1(){
        //refresh page once in a while!
        addToCounter(1);
        if (getCounter()>30){
            setState(0);
            setCounter(0);


            loadUrlAgain();

        }
    }

    private void caseStateIs2(){
        //refresh page once in a while!
        addToCounter(1);
        if (getCounter()>10){
            setState(0);
            setCounter(0);


            loadUrlAgain();
        }
    }

    private void caseStateIs3(){
        //move on to state 4 and reset the Counter
        addToCounter(1);
        // No reload here; the counter restarts so state 4 gets its own 21-tick span.
        if (getCounter()>10){
            setState(4);
            setCounter(0);

        }
    }

    /**
     * Counted in ticks, which are about one second each; the counter below lives only in memory
     * and starts at 0 with each new activity.
     */
    private static final int REFRESH_PAGE_SECONDS = 20 * 60;
    private int refreshPageCounter = 0;
    private void caseStateIs4(){

        //load url every 1200 secongs!
        refreshPageCounter++;
        // Nothing resets refreshPageCounter when State leaves 4, so it adds up over every visit to
        // state 4 and reloads on the 1201st of those ticks overall.
        if (refreshPageCounter > REFRESH_PAGE_SECONDS) {
            refreshPageCounter = 0;
            loadUrlAgain();
        }

        addToCounter(1);


        // After 21 ticks in state 4 the page reloads and the cycle drops back to state 0.
        if (getCounter()>20){
            setState(0);
            setCounter(0);
            loadUrlAgain();
        }
    }

    private void loadUrlAgain(){
        // Posting moves the reload onto the UI thread, which the WebView requires.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(msp.getStringFromSharedPrefernces("KEY_HOST",WEB_ADDRESS));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first and finishes only when there is no earlier page;
        // returning true consumes the key.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            if (webView.canGoBack()) {
                webView.goBack();
            }else {
                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void hideSystemUI() {

        // The touch listener in initWebView reapplies these flags, since the system clears the
        // hide flags when the user brings the bars back.
        webView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void addToCounter(int i){
        // Reads and writes the stored value, so the count survives the activity being recreated.
        msp.putIntIntoSharedPrefernces("Counter",
                msp.getIntFromSharedPrefernces("Counter",0)+ i);
    }

    private int getCounter(){
        return msp.getIntFromSharedPrefernces("Counter",0);
    }

    private void setCounter(int i){
        msp.putIntIntoSharedPrefernces("Counter",i);
    }

    private int getState(){
        return msp.getIntFromSharedPrefernces("State",0);
    }
    private void setState(int i){
        msp.putIntIntoSharedPrefernces("State",i);
    }

    private boolean getIsKioskMode(){ return msp.getBooleanFromSharedPreferences("KioskMode",false);
    }

    @Override
    protected void onStop() {
        Log.d("ptttLC", "onStop");
        super.onStop();

        // In kiosk mode, leaving during state 3 or 4 sets an alarm that brings this activity back.
        if (getIsKioskMode()){
            if (getState()==3 || getState()==4)
                startActivityAgain();
        }

        // A cancelled Timer is dead for good; onStart replaces it.
        timer.cancel();
    }

    @Override
    protected void onDestroy() {
        Log.d("ptttLC", "onDestroy");
        super.onDestroy();


        // Unbind from the service
        if(mServiceBound) {
            // A started and bound service ends only once it is both stopped and has no bound
            // clients, so both calls are needed.
            stopService(new Intent(this,BoundingService.class));
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        // Runs even when binding failed, so the started service still gets stopped.
        stopService(new Intent(this,BoundingService.class));


        // Outside kiosk mode the next launch starts in state 0; in kiosk mode the stored state
        // carries over.
        if (!getIsKioskMode())
            setState(0);
    }

    @Override
    protected void onStart() {
        Log.d("ptttLC", "onStart");
        super.onStart();

        // Cancelling before replacing keeps a single Timer ticking if onStart runs twice.
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTimerTick();
            }
        }, 2000,1000);

    }

    private void startActivityAgain(){
        Log.d("pttt","startActivityAgain");
        PendingIntent pending=null;
        Intent notifyIntent =null;
        notifyIntent=new Intent(this,WebBActivity.class);
        int pendingIntentId=123456;
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so only
        // the newest alarm can launch the activity; the RTC alarm fires about one second later and
        // does not wake the device.
        pending=PendingIntent.getActivity(this, pendingIntentId, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
    }

    //*****************************************************
    //SERVICE CONNECTION

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; it can come back later through
            // onServiceConnected, because the binding was made with BIND_AUTO_CREATE.
            mServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when the service's onBind returns its MyBinder, which hands back
            // the service object itself.
            BoundingService.MyBinder myBinder = (BoundingService.MyBinder) service;
            mBoundService = myBinder.getService();
            mServiceBound = true;
        }
    };
    //*****************************************************


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This override and the lifecycle overrides after it only log the callback under the
        // ptttLC tag and then pass it to Activity unchanged.
        Log.d("ptttLC", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.d("ptttLC", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        Log.d("ptttLC", "onPostCreate");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        Log.d("ptttLC", "onPostCreate");
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestart() {
        Log.d("ptttLC", "onRestart");
        super.onRestart();
    }

    @Override
    public void onStateNotSaved() {
        Log.d("ptttLC", "onStateNotSaved");
        super.onStateNotSaved();
    }

    @Override
    protected void onResume() {
        Log.d("ptttLC", "onResume");
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        Log.d("ptttLC", "onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("ptttLC", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.d("ptttLC", "onSaveInstanceState");
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onPause() {
        Log.d("ptttLC", "onPause");
        super.onPause();
    }
}

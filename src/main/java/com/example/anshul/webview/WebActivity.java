/*
 * Shows the configured host page full screen in a WebView built in code, after sending the user to
 * DomainActivity when no host or user is saved, and starts IntervalService. From onStart a Timer
 * ticks about once a second, after a 2 second delay; each tick reads an integer State and a
 * Counter from MySharedPreferences, bumps the counter and, once the counter passes the limit for
 * that state, resets both and reloads the page. Since State and Counter live in preferences, they
 * survive restarts, and any writer of the State key changes the reload cadence. onStop cancels the
 * Timer and, in kiosk mode while State is 3 or 4, sets an alarm that relaunches this activity.
 */
package com.example.anshul.webview;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends Activity {

    WebView webView;
    MySharedPreferences msp;
    /**
     * Fallback handed to the preference lookup when KEY_HOST has no stored value.
     */
    final String WEB_ADDRESS = "https://cloud.monitor.example";

    private Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);


        //KEEP SCREEN ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        msp = new MySharedPreferences(this);

        //Check if user point to site
        if (msp.getStringFromSharedPrefernces("KEY_HOST","NA").equals("NA")){
            // "NA" is the lookup default, so it means no host was ever saved; finish and return
            // keep the rest of onCreate, including the WebView, from running.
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
            // Remote inspection of the page is turned on only for debuggable builds; the guard
            // exists because this call needs API 19.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        hideSystemUI();

        // startService on a service that is already running does not create a second one; it just
        // delivers another start request.
        trigSrevice();

    }
    private void trigSrevice(){

        Intent service = new Intent(this,IntervalService.class);
        startService(service);
    }


    private void initWebView(){
        webView = new WebView(WebActivity.this);
        // Replaces the activity_web layout set in onCreate with this WebView as the whole content.
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.addJavascriptInterface(new WebViewJsInterface(this, webView),"MainActivityInterface");
        webView.setWebViewClient(new CustomWebViewClient(null));
        webView.loadUrl(msp.getStringFromSharedPrefernces("KEY_HOST",WEB_ADDRESS));
        webView.setScrollContainer(false);
        // The system clears the hide flags when the user brings the bars back, so every touch
        // reapplies them; returning false leaves the touch to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSystemUI();
                return false;
            }
        });
    }


    /**
     * Runs on the Timer thread, not the UI thread; catching Throwable matters because an uncaught
     * exception would end the Timer thread and stop all later ticks.
     */
    private void onTimerTick(){
        try {

            int state = getState();
            Log.d("ptttT", "Counter: "+getCounter()+ " .State: "+state);


            // Limits in ticks, roughly seconds: state 0 reloads after 121, state 1 after 31, state
            // 2 after 11; state 3 moves to 4 after 11 without a reload, and state 4 reloads after
            // 21 more, so state 3 reaches a reload after 32. Other values do nothing, and their
            // counter does not move.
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
        // With the counter at 120 the check still fails; at 121 the page reloads and both keys
        // reset, so the next cycle counts again from 0.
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
        if (getCounter()>10){
            setState(4);
            setCounter(0);

        }
    }

    private void caseStateIs4(){
        addToCounter(1);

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
        // Back steps through the WebView history first and finishes only when there is no earlier
        // page; returning true keeps the default back handling from also running.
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

        webView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void addToCounter(int i){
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
        super.onStop();

        // In kiosk mode, leaving the screen during state 3 or 4 schedules a relaunch.
        if (getIsKioskMode()){
            if (getState()==3 || getState()==4)
                startActivityAgain();
        }

        // A cancelled Timer cannot take new tasks, so onStart creates a fresh one.
        timer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Outside kiosk mode the next launch starts in state 0; in kiosk mode the stored state
        // carries over.
        if (!getIsKioskMode())
            setState(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Cancelling first makes sure only one Timer ticks even if onStart runs again without a
        // matching onStop.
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
        notifyIntent=new Intent(this,WebActivity.class);
        int pendingIntentId=123456;
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code, so an
        // alarm set by a previous call can no longer fire it; the RTC alarm goes off about one
        // second later and does not wake the device.
        pending=PendingIntent.getActivity(this, pendingIntentId, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pending);
    }
}

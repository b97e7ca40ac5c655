/*
 * Runs a full-screen, always-on WebView page that loads the host saved under KEY_HOST, and starts
 * and binds BoundingServiceRetrofit so that debug buttons can show what the service returns. On
 * every start, a java.util.Timer ticks once a second on a background thread and drives a small
 * state machine. The state number and its tick counter are kept in MySharedPreferences under
 * "State" and "Counter", so they outlive the activity. Each state reloads the page after its own
 * number of ticks and returns to state 0. In kiosk mode with state 3 or 4, stopping the activity
 * sets an alarm that starts it again.
 */
package com.example.anshul.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityCWithTimer extends Activity {
	/**
	 * Default passed whenever KEY_HOST is read for a page load.
	 */
	final String WEB_ADDRESS = "https://cloud.carewatch.example";
	MySharedPreferences msp;
	WebView webView;
	/**
	 * Timer Data Members
	 */
	private Timer timer = new Timer();

	/**
	 * Service vars
	 */
	boolean mServiceBound = false;
	Intent myService;
	/**
	 * Stays null until onServiceConnected, so each button that calls the service returns early
	 * until then.
	 */
	BoundingServiceRetrofit mBoundService;

	/**
	 * Refresh welcome page vars
	 */
	private int refreshPageCounter = 0;
	/**
	 * The check is strictly greater, so the reload happens on the 1201st state-4 tick.
	 * refreshPageCounter is a plain field, so it restarts at 0 for each new activity instance.
	 */
	private static final int REFRESH_PAGE_SECONDS = 1200; // timer ticks once a second, so 1200 ticks = 20 minutes


	/**
	 * **********************************************************************
	 * onCreate
	 * **********************************************************************
	 */
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("ptttLC", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_b);
		this.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);		//need to keep the screen on all the time
		msp = new MySharedPreferences(this);

		/**
		 * Check if need to send user to Domain Activitiy
		 */
		if(msp.getStringFromSharedPrefernces("KEY_HOST", "NA").equals("NA")) {
			// The "NA" default means no host has been saved yet. finish() followed by return stops
			// the rest of onCreate, so the WebView, service and buttons are never set up on this
			// path.
			startActivity(new Intent(getBaseContext(), DomainActivity.class));	//Send user to DomainActivity
			finish();	//finsh this Activity
			return;
		}

		/**
		 * Check if need to send user to Domain Activitiy
		 */
		if(getIntent().getIntExtra("EXTRA_IS_FROM_DOMAIN", 0) != 1 && msp.getStringFromSharedPrefernces("LastLoginUserName", null)
				== null) {
			// Both conditions must hold to redirect. For example, a launch with
			// EXTRA_IS_FROM_DOMAIN of 1 and no saved LastLoginUserName still goes on to the page.
			startActivity(new Intent(getBaseContext(), DomainActivity.class));	//Send user to DomainActivity
			finish();	//finsh this Activity
			return;
		}

		// Must run before hideSystemUI, which uses webView.
		initWebView();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging is turned on only when the app is built debuggable; the API
			// exists from KitKat on.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		hideSystemUI();
		trigSrevice();

		// Each debug button shows the string returned by the bound service (or by shared
		// preferences) in a toast.
		findViewById(R.id.btn_play).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBoundService == null) return; // not bound yet
				Toast.makeText(getBaseContext(), mBoundService.playSound(), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.btn_tts).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBoundService == null) return; // not bound yet
				Toast.makeText(getBaseContext(), mBoundService.resetTts(), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.btn_data).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBoundService == null) return; // not bound yet
				Toast.makeText(getBaseContext(), mBoundService.getLastConnection(), Toast.LENGTH_LONG).show();
			}
		});

		findViewById(R.id.btn_ping).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shows an empty toast if no ping data has been stored.
				Toast.makeText(getBaseContext(), msp.getStringFromSharedPrefernces("KEY_PING_DATA", ""), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.btn_web).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityCWithTimer.this);
				builder.setTitle("Web Logs:");
				// CustomWebViewClient.logs is a static string, so it keeps its log across WebView
				// clients and activity instances.
				builder.setMessage(CustomWebViewClient.logs);
				builder.setNegativeButton("  OK  ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});

		findViewById(R.id.btn_web).setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Returning true consumes the long press, so the click that shows the log dialog
				// does not also fire.
				CustomWebViewClient.logs = "";
				return true;
			}
		});

		findViewById(R.id.btn_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				loadUrlAgain();
			}
		});

		findViewById(R.id.btn_lastget).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBoundService == null) return; // not bound yet
				Toast.makeText(getBaseContext(), mBoundService.getLastGetRequest(), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.btn_get).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBoundService == null) return; // not bound yet
				Toast.makeText(getBaseContext(), "Make Force Get\n" + mBoundService.getLastGetText(), Toast.LENGTH_LONG).show();
			}
		});

		findViewById(R.id.btn_timer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBoundService == null) return; // not bound yet
				Toast.makeText(getBaseContext(), mBoundService.getTimer(), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.btn_service).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mBoundService == null) return; // not bound yet
				// Only calls the service; no toast is shown.
				mBoundService.resetTimer();
			}
		});
	}

	private void trigSrevice(){
		Log.d("ptttLC", "trigSrevice");
		myService = new Intent(this, BoundingServiceRetrofit.class);
		// The service is both started and bound, so it is not tied to the binding alone; onDestroy
		// stops it explicitly.
		startService(myService);
		// Holds bindService's result until onServiceConnected sets it to true.
		mServiceBound = bindService(myService, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initWebView() {
		/**
		 * Init web view attributes
		 */
		webView = findViewById(R.id.webView);
		// JavaScript must be on for the page to call the interface added below.
		webView.getSettings().setJavaScriptEnabled(true);		//enable java script.
		webView.setVerticalScrollBarEnabled(false);				//Disable vertical scrolling
		webView.setHorizontalScrollBarEnabled(false);			//disable horizontal scrolling
		webView.getSettings().setUseWideViewPort(false);
		// Page JavaScript reaches WebViewJsInterface under the name MainActivityInterface.
		webView.addJavascriptInterface(new WebViewJsInterface(this, webView), "MainActivityInterface");	//set javascript interface
		webView.setWebViewClient(new CustomWebViewClient(null));
		webView.loadUrl(msp.getStringFromSharedPrefernces("KEY_HOST", WEB_ADDRESS));

		webView.setScrollContainer(false);

		/**
		 * Auto hide navigation bar when touch screen
		 */
		webView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch (View v, MotionEvent event) {
				hideSystemUI();
				// Returning false leaves the touch to the WebView, so taps and scrolling still
				// work while the bars are re-hidden.
				return false;
			}
		});
	}

	private ServiceConnection mServiceConnection  = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder is this service's in-process MyBinder.
			BoundingServiceRetrofit.MyBinder myBinder = (BoundingServiceRetrofit.MyBinder) service;
			mBoundService = myBinder.getService();
			mServiceBound = true;
		}
	};

	/**
	 * **********************************************************************
	 * Timer
	 * **********************************************************************
	 */

	private void onTimerTick(){
		// Called from the Timer's background thread. Catching Throwable keeps that thread alive,
		// because an exception escaping a TimerTask ends the Timer and stops all later ticks.
		try{
			int state = getState();
			Log.d("ptttT", "Counter: "+getCounter()+" ."+"State: "+state);
			// A stored state outside 0–4 matches no case, so nothing happens and the counter does
			// not advance.
			switch (state) {
			//state ==0
			case 0: caseStateIs0();
			break;
			//state==1
			case 1: caseStateIs1();
			break;
			//state==2
			case 2: caseStateIs2();
			break;
			//state==3
			case 3: caseStateIs3();
			break;
			//state==4
			case 4: caseStateIs4();
			break;
			}

		}catch (Throwable t) {
			Log.e("TimerTick", "Timer Tick Failed.", t);
		}
	}

	private void caseStateIs0(){
		addToCounter(1);

		// Counter reaches 121 after about 121 ticks, roughly two minutes, then the page reloads
		// and the cycle restarts.
		if(getCounter()>120){
			setState(0);
			setCounter(0);
			loadUrlAgain();
		}
	}

	private void caseStateIs1() {
		addToCounter(1);

		// Reloads after 31 ticks and falls back to state 0.
		if(getCounter()>30){
			setState(0);
			setCounter(0);
			loadUrlAgain();
		}
	}

	private void caseStateIs2() {
		addToCounter(1);

		// Reloads after 11 ticks and falls back to state 0.
		if(getCounter() > 10){
			setState(0);
			setCounter(0);
			loadUrlAgain();
		}
				
	}

	private void caseStateIs3() {
		addToCounter(1);

		// After 11 ticks it moves on to state 4 without reloading the page.
		if(getCounter()>10) {
			setState(4);
			setCounter(0);
		}

	}


	
	private void caseStateIs4() {
		// State 4 keeps two counts: the in-memory refreshPageCounter and the stored counter, which
		// ends the state after 21 ticks.
		refreshPageCounter++;
		if(refreshPageCounter > REFRESH_PAGE_SECONDS) {
			refreshPageCounter = 0;
			loadUrlAgain();
		}

		addToCounter(1);

		// On the 21st tick it returns to state 0 with a reload.
		if(getCounter()>20){
			setState(0);
			setCounter(0);
			loadUrlAgain();
		}

	}


	private void loadUrlAgain(){
		// Timer ticks run off the main thread, so the load is posted to the WebView's UI thread,
		// where WebView calls must be made.
		webView.post(new Runnable() {
			@Override
			public void run() {
				// KEY_HOST is read again on every reload, so a changed host takes effect on the
				// next one.
				webView.loadUrl(msp.getStringFromSharedPrefernces("KEY_HOST", WEB_ADDRESS));
			}
		});
	}


	/**
	 * Back key goes back in the web view, or closes the activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed: it steps back through the web history, or closes the
		// activity once there is none left.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))  {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void hideSystemUI() {
		// Immersive flags hide the status and navigation bars. The system shows the bars again on
		// interaction, so the touch listener reapplies these flags.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE;
		webView.setSystemUiVisibility(uiOptions);
	}

		//update counter
		private void addToCounter(int addToCount){
		// Read-then-write on the stored value, so the counter survives the activity being
		// recreated.
		int counter = msp.getIntFromSharedPrefernces("Counter", 0);
		msp.putIntIntoSharedPrefernces("Counter", counter+addToCount);
	}
	private int getCounter(){
		return msp.getIntFromSharedPrefernces("Counter", 0);
	}
	private void setCounter(int val){
		msp.putIntIntoSharedPrefernces("Counter", val);
	}

	//update state
	private int getState(){
		// Missing state defaults to 0, the two-minute reload cycle.
		return msp.getIntFromSharedPrefernces("State", 0);
	}
	private void setState(int val){
		msp.putIntIntoSharedPrefernces("State", val);
	}

	private boolean getIsKioskMode() {
		return msp.getBooleanFromSharedPreferences("KioskMode", false);
	}

	@Override
	protected void onStop() {
		Log.d("ptttLC", "onStop");
		super.onStop();

		//In kiosk mode with state 3 or 4, schedule the activity to start again
		if(getIsKioskMode() && (getState() ==3 || getState() ==4)) {
			// Only kiosk mode combined with state 3 or 4 sets up the relaunch.
			startActivityAgain();
		}
		// No ticks run while stopped; onStart makes a fresh timer.
		timer.cancel();
	}

	@Override
	protected void onDestroy() {
		Log.d("ptttLC", "onDestroy");
		super.onDestroy();

		//UnBind service data
		if(mServiceBound) {
			// The service is stopped and unbound only if the bind succeeded; the stopService that
			// follows runs on every path.
			stopService(new Intent(this, BoundingServiceRetrofit.class));
			unbindService(mServiceConnection);
			mServiceBound = false;
		}

		//stop the service
		stopService(new Intent(this, BoundingServiceRetrofit.class));

		//return to state == 0 when not in kiosk mode
		if(!getIsKioskMode()) {
			// Outside kiosk mode, the next launch always begins in state 0. Kiosk mode keeps the
			// stored state.
			setState(0);
		}
	}

	@Override
	protected void onStart() {
		Log.d("ptttLC", "onStart");
		super.onStart();

		//trigger the timer
		timer.cancel();
		// A cancelled java.util.Timer cannot schedule again, so a new one is made on every start.
		timer = new Timer();
		// First tick 2 s after start, then every 1000 ms at fixed rate, so ticks delayed by a busy
		// thread are caught up in bursts.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				onTimerTick();
			}
		}, 2000L, 1000L);
	}

	private void startActivityAgain(){
		Log.d("pttt", "startActivityAgain");
		Intent mStartActivity = new Intent(this, ActivityCWithTimer.class);
		int mPendingIntentId = 123456;
		// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so repeated
		// stops leave only one relaunch.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake a sleeping device, so the relaunch fires
		// about one second later, or once the device wakes.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This and the lifecycle overrides below only log the callback name under ptttLC and pass
		// the call on to the superclass.
		Log.d("ptttLC", "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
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

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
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
	protected void onSaveInstanceState(Bundle outState) { //save the state
		Log.d("ptttLC", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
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

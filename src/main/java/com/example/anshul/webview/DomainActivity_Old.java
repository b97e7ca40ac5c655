/*
 * Shows a start screen where the user either taps one of four preset buttons, whose label is
 * stored directly as KEY_HOST, or types a name that is wrapped into an https host under
 * alerts.example. Both paths open WebCActivity with EXTRA_IS_FROM_DOMAIN set to 1 and finish this
 * screen. A label shows the CPU architecture and app version, an image button leads to
 * UpgradeActivity, and a toggle writes the KioskMode flag, with every handler going through the
 * msp wrapper set in onCreate. Update checks either scrape the Play Store listing in the
 * background or build an AppVerUpdater, which then gets the activity's onResume and onStop calls.
 */
package com.example.anshul.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.anshul.webview.AppUpdater.AppVerUpdater;
import com.example.anshul.webview.AppUpdater.UpdateErrors;

import org.jsoup.Jsoup;

public class DomainActivity_Old extends AppCompatActivity
{
    /**
     * Assigned in onCreate; all listeners below depend on it being set first.
     */
    MySharedPreferences msp;
    Context context;
    EditText edt_address;
    Button btn_address;
    Button btn_domain0;
    Button btn_domain1;
    Button btn_domain2;
    ImageButton btn_version;
    Button btn_domain3;
    ToggleButton btn_screen;
    private TextView lbl_version;

    /**
     * Shared by all four preset buttons: the tapped button's text becomes KEY_HOST unchanged, so a
     * label is used as the complete host with no https prefix or suffix added. The view must be a
     * Button or the cast throws ClassCastException.
     */
    View.OnClickListener domainCliclListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            Button btn = (Button)view;
            String domain = btn.getText().toString();
            msp.putStringIntoSharedPrefernces("KEY_HOST",domain);

            Intent intent = new Intent(getBaseContext(),WebCActivity.class);
            intent.putExtra("EXTRA_IS_FROM_DOMAIN",1);
            startActivity(intent);
            // finish() removes this screen from the back stack after WebCActivity is launched.
            finish();
        }
    } ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("update","DomainActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain);
        context = this;
        msp = new MySharedPreferences(context);
        // KioskMode is forced to true on each creation. The toggle here is never set from the
        // stored value, so its initial checked state comes from the layout alone.
        msp.putBooleanIntoSharedPrefernces("KioskMode", true);

        edt_address = findViewById(R.id.edt_address);
        btn_address = findViewById(R.id.btn_address);

        btn_domain0 = findViewById(R.id.btn_domain0);
        btn_domain1 = findViewById(R.id.btn_domain1);
        btn_domain2 = findViewById(R.id.btn_domain2);

        btn_version = findViewById(R.id.btn_version);

        btn_domain3 = findViewById(R.id.btn_domain3);

        btn_screen = findViewById(R.id.btn_screen);

        // One listener serves all four presets because it reads the host from whichever button was
        // tapped.
        btn_domain0.setOnClickListener(domainCliclListener);
        btn_domain1.setOnClickListener(domainCliclListener);
        btn_domain2.setOnClickListener(domainCliclListener);
        btn_domain3.setOnClickListener(domainCliclListener);

        // Restores the last typed name; any exception while reading is swallowed and the field
        // keeps its layout text.
        try {
            String lastDomain = msp.getStringFromSharedPrefernces("KEY_LAST_DOMAIN", "");
            edt_address.setText(lastDomain);
        } catch (Exception e){}

        //We set the button to the event listener
        btn_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String domainName = edt_address.getText().toString();
                // The bare name is saved, not the built host, so the field is refilled with just
                // the name next time.
                msp.putStringIntoSharedPrefernces("KEY_LAST_DOMAIN", domainName);

                String host = "https://" + domainName + ".alerts.example";
                msp.putStringIntoSharedPrefernces("KEY_HOST",host);

                Intent intent = new Intent(getBaseContext(),WebCActivity.class);
                intent.putExtra("EXTRA_IS_FROM_DOMAIN",1);
                startActivity(intent);
                finish();
            }
        });

        btn_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Persists every change immediately, overwriting the true written in onCreate.
                msp.putBooleanIntoSharedPrefernces("KioskMode", isChecked);
            }
        });

        lbl_version = findViewById(R.id.lbl_version);
        // Cleared first so the label stays blank if the package lookup fails or versionName is
        // null.
        lbl_version.setText("");
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            if (version != null) {
                // os.arch is the Java system property for the CPU architecture, e.g. "aarch64",
                // giving a label such as "aarch64 V 2.1".
                String os_arch =  System.getProperty("os.arch");
                lbl_version.setText(os_arch + " V " + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        btn_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes, so coming back goes through onCreate again, which resets
                // KioskMode to true.
                Intent intent = new Intent(DomainActivity_Old.this.getBaseContext(), UpgradeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onRestart() {
        Log.d("update","DomainActivity onRestart");
        super.onRestart();
    }

    /**
     * Stays null until checkForUpdate takes the JSON-feed branch; the lifecycle methods check for
     * null so they do nothing otherwise.
     */
    AppVerUpdater appVerUpdater = null;

    @Override
    protected void onResume() {
        Log.d("update","DomainActivity onResume");
        super.onResume();
        if(appVerUpdater != null){
            appVerUpdater.onResume(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(appVerUpdater != null){
            appVerUpdater.onStop(this);
        }
    }

    // Checks the Play Store when it is installed, otherwise the JSON update feed
    private void checkForUpdate(){
        // com.android.vending is the Play Store package. When it is present, the version is
        // scraped asynchronously, and appVerUpdater stays null.
        if (isAppInstalled("com.android.vending"))
            new GetVersionCode().execute();
        else{
            // Records the check time in epoch milliseconds, only on the JSON-feed branch.
            msp.putLongIntoSharedPrefernces("LAST_TIME_UPDATE_CHECK", System.currentTimeMillis());
            appVerUpdater = new AppVerUpdater(DomainActivity_Old.this)
                    .setUpdateJSONUrl(Constants.API_LANNODOR_URL)
                    .setShowNotUpdated(false)
                    .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                        @Override
                        public void onFailure(UpdateErrors errorType) {

                            // Only these five error types produce a toast; any other value passes
                            // silently.
                            if (errorType == UpdateErrors.NETWORK_NOT_AVAILABLE){
                                Toast.makeText(DomainActivity_Old.this,"No internet connection.",Toast.LENGTH_LONG).show();
                            }else if (errorType == UpdateErrors.ERROR_CHECKING_UPDATES){
                                Toast.makeText(DomainActivity_Old.this,"An error occurred while checking for updates.",Toast.LENGTH_LONG).show();
                            }else if(errorType == UpdateErrors.ERROR_DOWNLOADING_UPDATES){
                                Toast.makeText(DomainActivity_Old.this,"An error occurred when downloading updates.",Toast.LENGTH_LONG).show();
                            }else if(errorType == UpdateErrors.JSON_FILE_IS_MISSING){
                                Toast.makeText(DomainActivity_Old.this,"Json file is missing.",Toast.LENGTH_LONG).show();
                            }else if (errorType == UpdateErrors.FILE_JSON_NO_DATA){
                                Toast.makeText(DomainActivity_Old.this,"The file containing information about the updates are empty.",Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onDownloadSuccess() {

                        }

                        @Override
                        public void onUpdateChecked(boolean isUpdateAvailable) {

                        }
                    })
                    .setAlertDialogCancelable(true)
                    .build(DomainActivity_Old.this);
        }
    }
    /**
     * doInBackground runs off the main thread, and its result, or null, is delivered to
     * onPostExecute on the main thread, where the dialog can be shown.
     */
    private class GetVersionCode extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String newVersion = null;
            try {
                // Fetches the store page with a 30-second timeout and reads the own text of the
                // first element with itemprop softwareVersion. A missing element makes first()
                // return null, and the NullPointerException is caught below.
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + DomainActivity_Old.this.getPackageName() + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com") .get().select("div[itemprop=softwareVersion]").first() .ownText(); return (newVersion);
            }
            catch (Exception e) {
                // Still null whenever any step threw, so a failed fetch reaches onPostExecute as
                // null.
                return newVersion;
            }
        }

        @Override
        protected void onPostExecute(String latestVersion) {
            super.onPostExecute(latestVersion);
            try {
                PackageManager pm = DomainActivity_Old.this.getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);

                String version = pInfo.versionName;

                // Null or empty means the scrape gave nothing, and no dialog is shown.
                if (latestVersion != null && !latestVersion.isEmpty()) {
                    Log.d("update", "Current version " + version + "playstore version " + latestVersion);
                    // String inequality, not a version ordering: installed "1.2" against store
                    // "1.3" triggers the dialog, and so would any installed version that differs
                    // from the store's.
                    if (!version.equals(latestVersion)) {
                        AlertDialog.Builder d = new AlertDialog.Builder(DomainActivity_Old.this);
                        d.setTitle("Update Available");
                        d.setIcon(R.drawable.rotate);
                        d.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Tries the market: scheme first and falls back to the https store
                                // page when no activity handles it.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=YOUR_PLAY_STORE_APP_ID")));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=YOUR_PLAY_STORE_APP_ID")));
                                }

                            }
                        });
                        // The empty handler leaves only the dialog's own dismissal on LATER.
                        d.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        d.show();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only if getPackageInfo succeeds; NameNotFoundException means the package is not found
     * and yields false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}

/*
 * Shows a start screen where the user types a name that is wrapped into an https host under
 * alerts.example, saved under KEY_HOST and KEY_LAST_DOMAIN, and then WebCActivity is opened with
 * EXTRA_IS_FROM_DOMAIN set to 1 while this screen finishes. A settings button goes to
 * UpgradeActivity, and a toggle writes the KioskMode flag. Every handler shares the msp
 * preferences wrapper assigned in onCreate. Update checks go either through a background scrape of
 * the Play Store listing, compared with the installed versionName, or through an AppVerUpdater
 * built against a JSON feed. Once that updater exists, it receives the activity's onResume and
 * onStop calls.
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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.anshul.webview.AppUpdater.AppVerUpdater;
import com.example.anshul.webview.AppUpdater.UpdateErrors;

import org.jsoup.Jsoup;

public class DomainActivity extends AppCompatActivity
{
    /**
     * Assigned in onCreate; every listener reads or writes through it, so none of them may run
     * before onCreate has set it.
     */
    MySharedPreferences msp;
    Context context;
    private EditText edt_address;
    private Button btn_address;
    private ToggleButton btn_screen;
    private Button btn_settings;
    /**
     * Stores the tapped button's label itself as the whole KEY_HOST value, unlike the address
     * button, which builds a URL around the typed text. The view must be a Button or the cast
     * throws ClassCastException.
     */
    View.OnClickListener domainCliclListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            Button btn = (Button)view;
            String domain = btn.getText().toString();
            msp.putStringIntoSharedPrefernces("KEY_HOST",domain);

            Intent intent = new Intent(getBaseContext(), WebCActivity.class);
            intent.putExtra("EXTRA_IS_FROM_DOMAIN",1);
            startActivity(intent);
            // finish() drops this screen from the back stack once WebCActivity is launched, so
            // Back from there does not return here.
            finish();
        }
    } ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("update","DomainActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_new);
        context = this;
        msp = new MySharedPreferences(context);
        // KioskMode is forced to true on each creation, before the toggle below reads it, so any
        // value saved on an earlier visit is overwritten.
        msp.putBooleanIntoSharedPrefernces("KioskMode", true);

        edt_address = findViewById(R.id.edt_address);
        btn_address = findViewById(R.id.btn_address);

        btn_settings = findViewById(R.id.btn_settings);
        btn_screen = findViewById(R.id.btn_screen);

        // A null transformation method keeps the button text from being transformed, for example
        // by the theme's all-caps style, so labels show exactly as written.
        btn_address.setTransformationMethod(null);
        btn_settings.setTransformationMethod(null);
        btn_screen.setTransformationMethod(null);

        // Refills the field with the last submitted name; any exception while reading is
        // swallowed, and the field then keeps its layout text.
        try {
            String lastDomain = msp.getStringFromSharedPrefernces("KEY_LAST_DOMAIN", "");
            edt_address.setText(lastDomain);
        } catch (Exception e){}

        //We set the button to the event listener
        btn_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trims the ends, then strips every plain space inside, e.g. " my site " becomes
                // "mysite"; tabs in the middle are not removed.
                String domainName = edt_address.getText().toString().trim();
                domainName = domainName.replaceAll(" ","");
                // Input made only of spaces is empty by now and is rejected with a toast, without
                // touching preferences or leaving the screen.
                if (domainName.equals("")){
                    Toast.makeText(DomainActivity.this,"Empty Input",Toast.LENGTH_SHORT).show();
                }else{
                    msp.putStringIntoSharedPrefernces("KEY_LAST_DOMAIN", domainName);

                    String host = "https://" + domainName + ".alerts.example";
                    msp.putStringIntoSharedPrefernces("KEY_HOST",host);

                    Intent intent = new Intent(getBaseContext(), WebCActivity.class);
                    intent.putExtra("EXTRA_IS_FROM_DOMAIN",1);
                    startActivity(intent);
                    finish();
                }

            }
        });

        // The false default only matters if nothing is stored, and the write of true in onCreate
        // above comes before this read.
        boolean isKioskMode = msp.getBooleanFromSharedPreferences("KioskMode", false);
        btn_screen.setChecked(isKioskMode);
        btn_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each change is persisted at once, so the stored flag always matches the toggle's
                // last state.
                msp.putBooleanIntoSharedPrefernces("KioskMode", isChecked);
            }
        });

        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes, so reaching it again goes through onCreate, which sets
                // KioskMode back to true.
                Intent intent = new Intent(DomainActivity.this.getBaseContext(), UpgradeActivity.class);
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
     * Stays null until checkForUpdate takes the JSON-feed branch, so the lifecycle forwards below
     * do nothing on the Play Store branch or before any check.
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
        // scraped asynchronously and no updater is built.
        if (isAppInstalled("com.android.vending"))
            new GetVersionCode().execute();
        else{
            // The check time, in epoch milliseconds, is recorded only on this branch, not when the
            // Play Store path is taken.
            msp.putLongIntoSharedPrefernces("LAST_TIME_UPDATE_CHECK", System.currentTimeMillis());
            appVerUpdater = new AppVerUpdater(DomainActivity.this)
                    .setUpdateJSONUrl(Constants.API_LANNODOR_URL)
                    .setShowNotUpdated(false)
                    .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                        @Override
                        public void onFailure(UpdateErrors errorType) {

                            // Only these five error types produce a toast; any other value passes
                            // silently.
                            if (errorType == UpdateErrors.NETWORK_NOT_AVAILABLE){
                                Toast.makeText(DomainActivity.this,"No internet connection.",Toast.LENGTH_LONG).show();
                            }else if (errorType == UpdateErrors.ERROR_CHECKING_UPDATES){
                                Toast.makeText(DomainActivity.this,"An error occurred while checking for updates.",Toast.LENGTH_LONG).show();
                            }else if(errorType == UpdateErrors.ERROR_DOWNLOADING_UPDATES){
                                Toast.makeText(DomainActivity.this,"An error occurred when downloading updates.",Toast.LENGTH_LONG).show();
                            }else if(errorType == UpdateErrors.JSON_FILE_IS_MISSING){
                                Toast.makeText(DomainActivity.this,"Json file is missing.",Toast.LENGTH_LONG).show();
                            }else if (errorType == UpdateErrors.FILE_JSON_NO_DATA){
                                Toast.makeText(DomainActivity.this,"The file containing information about the updates are empty.",Toast.LENGTH_LONG).show();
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
                    .build(DomainActivity.this);
        }
    }

    /**
     * Runs the network fetch off the main thread and hands the scraped version string, or null, to
     * onPostExecute on the main thread.
     */
    private class GetVersionCode extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String newVersion = null;
            try {
                // Fetches the store page with a 30-second timeout and takes the own text of the
                // first element whose itemprop is softwareVersion. If there is no such element,
                // first() yields null, and the resulting NullPointerException lands in the catch
                // below.
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + DomainActivity.this.getPackageName() + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com") .get().select("div[itemprop=softwareVersion]").first() .ownText(); return (newVersion);
            }
            catch (Exception e) {
                // newVersion is still null whenever the chain threw, so every failure reaches
                // onPostExecute as null.
                return newVersion;
            }
        }

        @Override
        protected void onPostExecute(String latestVersion) {
            super.onPostExecute(latestVersion);
            try {
                PackageManager pm = DomainActivity.this.getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);

                String version = pInfo.versionName;

                // A null or empty value means the scrape failed, and then no dialog is shown.
                if (latestVersion != null && !latestVersion.isEmpty()) {
                    Log.d("update", "Current version " + version + "playstore version " + latestVersion);
                    // Plain string inequality, not an ordering: installed "1.2" against store
                    // "1.3" shows the dialog, and so would an installed version newer than the
                    // store's.
                    if (!version.equals(latestVersion)) {
                        AlertDialog.Builder d = new AlertDialog.Builder(DomainActivity.this);
                        d.setTitle("Update Available");
                        d.setIcon(R.drawable.rotate);
                        d.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Tries the market: scheme first; if no app handles it,
                                // ActivityNotFoundException leads to opening the https store page
                                // instead.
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
     * Returns true only when getPackageInfo finds the package; NameNotFoundException maps to
     * false.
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

/*
 * Runs the start-up screen where the user confirms a host name for the build's domain before the
 * app moves on to MainActivity. onCreate first brings stored preferences up to date for a first
 * run or an upgrade and may check for an update outside the store. It then fills the host field
 * from a per-domain map kept in shared preferences. Edits are saved back to that map and to
 * hostKey; HostNameValidation decides whether to leave, and DoneButton performs the hand-off. A
 * NetworkStatus listener keeps a blocking no-connection dialog in step with connectivity and
 * retries validation on reconnect.
 */
package com.lannodor.lannodor;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkPageActivity extends AppCompatActivity {

    private static final String TAG = "LinkPageActivity";
    private NetworkStatus networkStatus;
    private EditText mHostName;
    private TextView mLink;
    private Button mGoBtn;
    /**
     * Last connectivity state acted upon. The network listener compares against it so the dialog
     * changes only on a transition, and HostNameValidation requires it in develop mode.
     */
    private boolean mConnectionStatus;
    private MySharedPreferences mSp;
    private AlertDialog mAlertDialog;

    public LinkPageActivity() {
        mConnectionStatus = false;
    }

    /**
     * Any non-empty installer package name counts as a store install; an empty name or any thrown
     * error yields false.
     */
    public static boolean isStoreVersion(Context context) {
        boolean result = false;
        try {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            result = !TextUtils.isEmpty(installer);
        } catch (Throwable e) {
            // keep default
        }
        return result;
    }

    void ShowNoInternet(boolean status)
    {
        // The dialog is built once and reused. The user cannot cancel it, so only a later call
        // with false removes it.
        if (status) {
            if (mAlertDialog == null) {
                    mAlertDialog = new AlertDialog.Builder(this).create();
                    mAlertDialog.setTitle(getString(R.string.network_connection_title));
                    mAlertDialog.setIcon(R.drawable.ic_stat_name);
                    mAlertDialog.setMessage(getString(R.string.network_connection_msg));
                    mAlertDialog.setCanceledOnTouchOutside(false);
                    mAlertDialog.setCancelable(false);
            }
            // Showing on a finishing activity is skipped, and other show errors are logged rather
            // than thrown.
            if (!this.isFinishing()) {
                try {
                    mAlertDialog.show();
                }
                catch (Exception e) {
                    Log.e(TAG, "ShowNoInternet:" + e.getMessage());
                }
            }
        }
        else {
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
        }
    }

    /**
     * Only downloads the package to Lannodor.apk in the app's external Downloads folder;
     * installing it is not started here. An existing file of that name is deleted first, and any
     * error, such as a malformed link, is only logged.
     */
    public void Update(String APK_Link){
        try {
            File toInstall = new File(this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Lannodor.apk");
            if (toInstall.exists()) {

                if (toInstall.delete()) {
                    Log.i(TAG, "Same file exists and deleted ");
                }
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(APK_Link));
            request.setDescription("Download Update");
            request.setTitle(getString(R.string.app_name));
            request.setMimeType("application/vnd.android.package-archive");
            Uri uri = Uri.fromFile(toInstall);
            request.setDestinationUri(uri);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (Exception e) {
            Log.e(TAG, "Download fail:" + e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the dialog when the screen is hidden; it reappears only on the next network loss
        // or a new onCreate.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_page);

        // Devices that report no phone radio get a fullscreen window; requireNonNull throws if the
        // telephony service is absent.
        int phoneType = Objects.requireNonNull((TelephonyManager) getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();

        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must exist before FirstRunProccess, which reads and writes preferences through it.
        mSp = new MySharedPreferences(this);
        FirstRunProccess();
        // The build flag is text, so only the exact string true selects the China domain.
        boolean isChina = BuildConfig.ENABLE_CHINA.equals("true");
        mGoBtn = findViewById(R.id.goButtonId);
        // Validation may already start MainActivity and finish this screen; the isFinishing check
        // keeps DoneButton from launching it a second time.
        mGoBtn.setOnClickListener(view -> {
            HostNameValidation();
            if (!isFinishing())
                DoneButton();
        });

        mHostName = findViewById(R.id.hostName);
        mLink = findViewById(R.id.WebLink);
        Map<String, String> hostKeys = mSp.SharedPreferncesLoadMap(getString(R.string.hostHash));
        String hostName;
        // Default host name, used when the map has no entry for the chosen domain.
        boolean isDevelop = mSp.getBooleanFromSharedPrefernces(getString(R.string.isDevelop),false);
        if (isDevelop)
            hostName = "app-dev";
        else
            hostName = "app";

        if (!isChina) {
            // A host saved earlier for this domain wins over the default. The domain is also shown
            // in mLink and stored as hostLink, along with the china flag.
            hostName = hostKeys.getOrDefault(getString(R.string.domain_name_int), hostName);
            mSp.putBooleanIntoSharedPrefernces(getString(R.string.china), false);
            mLink.setText(getString(R.string.domain_name_int));
            mSp.putStringIntoSharedPrefernces(getString(R.string.hostLink), getString(R.string.domain_name_int));
        } else {
            hostName = hostKeys.getOrDefault(getString(R.string.domain_name_china), hostName);
            mSp.putBooleanIntoSharedPrefernces(getString(R.string.china), true);
            mLink.setText(getString(R.string.domain_name_china));
            mSp.putStringIntoSharedPrefernces(getString(R.string.hostLink), getString(R.string.domain_name_china));
        }
        mHostName.setText(hostName);
        // The field's text becomes hostKey and is written into the per-domain map, so the default
        // is stored on the first launch.
        mSp.putStringIntoSharedPrefernces(getString(R.string.hostKey), mHostName.getText().toString());
        SaveLinks();
        // Losing focus saves the edit and hides the keyboard.
        mHostName.setOnFocusChangeListener((view, b) -> {
            if (!b) {
                SaveLinks();
                hideKeyboard(view);
            }
        });

        // Next, Done and Previous validate, save and hide the keyboard, and are consumed; other
        // actions fall through to default handling.
        mHostName.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                {
                    HostNameValidation();
                    SaveLinks();
                    hideKeyboard(view);
                }
                return true;
            }
            return false;
        });

        // Reloads the field from hostKey, which was just written from it, so the text normally
        // stays the same; any error is ignored.
        try {
            String host = mSp.getStringFromSharedPrefernces(getString(R.string.hostKey),"");
            mHostName.setText(host);
        }
        catch (Exception e)
        {
        }

        mHostName.getBackground().setColorFilter(Color.rgb(0,153,204), PorterDuff.Mode.SRC_IN);
        networkStatus = new NetworkStatus(this);
        // The initial state from NetworkStatus decides whether the dialog opens right away.
        if (!networkStatus.mIsNetworkConnected) {
            ShowNoInternet(true);
            mConnectionStatus = false;
        }
        else {
            ShowNoInternet(false);
            mConnectionStatus = true;
        }
        // Acts only on transitions: reconnecting hides the dialog and retries validation, and
        // losing the link shows it.
        networkStatus.setCustomObjectListener(isInternetAvailable -> {
            Log.i(TAG,String.format("Network Status connected:%b", isInternetAvailable));
            if (isInternetAvailable) {
                if (!mConnectionStatus) {
                    ShowNoInternet(false);
                    mConnectionStatus = true;
                    HostNameValidation();
                }
            }
            else {
                if (mConnectionStatus) {
                    ShowNoInternet(true);
                    mConnectionStatus = false;
                }
            }
        });
        // Outside develop mode a non-empty host leaves the screen at once. For example, with
        // isDevelop false and host app, DoneButton opens MainActivity during onCreate.
        HostNameValidation();
    }

    public void checkExternalUpdate(int version) {
        boolean isChina = mSp.getBooleanFromSharedPrefernces(getString(R.string.china),false);
        boolean isStoreVersion = mSp.getBooleanFromSharedPrefernces(getString(R.string.isFromStore),true);
        // Runs only for China builds or installs not marked as from the store. isFromStore
        // defaults to true when missing, so an unknown origin means no check.
        if (isChina || ! isStoreVersion) {
            RequestQueue queue = Volley.newRequestQueue(LinkPageActivity.this);

            StringRequest request = new StringRequest(Request.Method.GET,
                    "https://updates.example/android/output-metadata.json",
                    response -> {
                        Log.i("My success",""+response);
                        try {
                            JSONObject main = new JSONObject(response);
                            JSONArray jsonArray = main.getJSONArray("elements");
                            JSONObject build = jsonArray.getJSONObject(0);
                            int versionCode = build.getInt("versionCode");
                            // The response is read as elements[0].versionCode, and the download
                            // starts only when it is strictly greater. For example, 260020838
                            // against 260020837 triggers Update, but an equal value does not;
                            // parse errors and request failures are only logged.
                            if (versionCode > version) {
                                String APK_Link = "https://updates.example/android/app.apk";
                                Update(APK_Link);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Silver rate", "Json parsing error: " + e.getMessage());
                        }
                    }, volleyError -> Log.i("My error",""+ volleyError)) {
            };

            queue.add(request);
        }
    }
    
    public void FirstRunProccess() {
        try {
            // -1 means no version has been stored yet, that is, the first launch.
            int version = mSp.getIntFromSharedPrefernces(getString(R.string.version),-1);
            // On the same version only the external update check runs, and the early return skips
            // rewriting the version; first runs and upgrades therefore skip the check on that
            // launch.
            if (BuildConfig.VERSION_CODE == version) {
                Log.i(TAG,"FirstRunProccess:same version");
                checkExternalUpdate(BuildConfig.VERSION_CODE);
                return;
            }
            else if (version == -1) {// First time
                // A first launch records the install source and resets host, domain, credentials,
                // login and notification settings. It also deletes all WebView storage data.
                boolean isFromStore = isStoreVersion(this);
                mSp.putBooleanIntoSharedPrefernces(getString(R.string.isFromStore), isFromStore);
                mSp.putStringIntoSharedPrefernces(getString(R.string.hostKey),"");
                mSp.putStringIntoSharedPrefernces(getString(R.string.hostLink),getString(R.string.domain_name_int));
                mSp.putBooleanIntoSharedPrefernces(getString(R.string.china),false);
                mSp.putStringIntoSharedPrefernces(getResources().getString(R.string.userName),null);
                mSp.putStringIntoSharedPrefernces(getResources().getString(R.string.Password),null);
                mSp.putBooleanIntoSharedPrefernces(getResources().getString(R.string.loggedIn),false);
                mSp.putBooleanIntoSharedPrefernces(getResources().getString(R.string.Nottification_settings), false);
                WebStorage.getInstance().deleteAllData();
                Log.i(TAG,"FirstRunProccess:first time");
            }
            else if (BuildConfig.VERSION_CODE > version) {// Upgrade
                Log.i(TAG,"FirstRunProccess:upgrade");
                mSp.putBooleanIntoSharedPrefernces(getString(R.string.isDevelop),false); // Force disable isDevelop
            }
            // Reached on first run, upgrade and downgrade, so the next launch of the same build
            // takes the same-version path.
            mSp.putIbtIntToSharedPrefernces(getString(R.string.version),BuildConfig.VERSION_CODE);
        }
        catch (Exception e)
        {
            Log.e(TAG,"FirstRunProccess:"+e.getMessage());
        }
    }

    public void DoneButton() {
        // Unlike HostNameValidation this trims, so a host of only spaces is stored but never leads
        // on.
        if(mHostName.getText().toString().trim().length()>0) {
            // Detaching first stops network callbacks from acting on a closing screen, and
            // disabling the button blocks a second tap.
            networkStatus.unSetCustomObjectListener();
            mGoBtn.setEnabled(false);
            Intent intent = new Intent(this, MainActivity.class);
            // An existing MainActivity is brought to the front with everything above it cleared,
            // instead of a new one being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    public void SaveLinks()
    {
        // Read-modify-write of the host map, keyed by the displayed domain; saving again for the
        // same domain replaces its host.
        Map<String, String> hostKeys =  mSp.SharedPreferncesLoadMap(getString(R.string.hostHash));
        hostKeys.put(mLink.getText().toString(), mHostName.getText().toString());
        mSp.SharedPreferncesSaveMap(getString(R.string.hostHash), hostKeys);

    }

    public void HostNameValidation()
    {
        // Always stores the current text as hostKey first. It moves on when develop mode is off,
        // or when connected and either logged in or holding both a stored user name and password.
        if(mHostName.getText().length() > 0) {
            mSp.putStringIntoSharedPrefernces(getResources().getString(R.string.hostKey), mHostName.getText().toString());
            String userName = mSp.getStringFromSharedPrefernces(getResources().getString(R.string.userName), null);
            String password = mSp.getStringFromSharedPrefernces(getResources().getString(R.string.Password), null);
            boolean loggedIn = mSp.getBooleanFromSharedPrefernces(getString(R.string.loggedIn),false);
            boolean isDevelop = mSp.getBooleanFromSharedPrefernces(getString(R.string.isDevelop),false);
            if (!isDevelop || (loggedIn && mConnectionStatus) ||
                    (userName != null && password != null && mConnectionStatus)) {
                DoneButton();
            }
        }
    }

    public void hideKeyboard(View view) {
        // Throws if the input method service is missing, rather than skipping.
        InputMethodManager imm = Objects.requireNonNull((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

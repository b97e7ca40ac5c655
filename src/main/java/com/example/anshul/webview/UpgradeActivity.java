/*
 * Installs or updates companion apps and speech engines, downloads voice data files to external
 * storage, and plays a spoken greeting for each language. Each install button builds an
 * AppVerUpdater aimed at a JSON URL from Constants and keeps it in appVerUpdater, so onResume and
 * onStop can pass lifecycle calls on to it. A voice download first makes its folders, then runs
 * DownloadFileFromURL tasks one after another: each finished task calls fileDownloded, which
 * advances downloadedFilesCounter and starts the next file. resetButtonsView runs after the last
 * file, on every resume, and updates buttons whose targets are already present.
 */
package com.example.anshul.webview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.anshul.webview.AppUpdater.AppVerUpdater;
import com.example.anshul.webview.AppUpdater.FileDownloadCallback;
import com.example.anshul.webview.AppUpdater.UpdateErrors;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import org.jsoup.Jsoup;

/**
 * Implements FileDownloadCallback so that each DownloadFileFromURL task, built with this activity
 * as its callback, can report a complete file and trigger the next download in the chain.
 */
public class UpgradeActivity extends AppCompatActivity implements FileDownloadCallback {

    /**
     * Install, settings and voice-download buttons, bound in findViews and given listeners in
     * onCreate; resetButtonsView changes their text, colour and enabled state.
     */
    Button btn_back, btn_updateLauncher, btn_updateLannodor, btn_openTtsSettings,
            btn_updateSystemWebview, btn_updateLannodorManually,
            btn_installgoogleTts,
            btn_installVocalizer,
            btn_hebrew,
            btn_chinese
    ;
    /**
     * Greeting buttons; each click stores a language code and speaks the button's own label text.
     */
    Button btn_helloAustralia, btn_helloChinese, btn_helloFrench, btn_helloGerman, btn_helloHebrew, btn_helloTurkish, btn_helloPortuguese, btn_helloEnglish;
    /**
     * Created in onCreateDialog and then used by DownloadFileFromURL from both threads to show the
     * message and percentage of the file being fetched.
     */
    private ProgressDialog pDialog;
    /**
     * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    public static final int progress_bar_type = 0;
    private TextView lbl_version;
    /**
     * Index into currentFilesToDownload of the file being fetched; downloadFiles sets it to -1 so
     * the first fileDownloded call moves it to 0.
     */
    int downloadedFilesCounter = 0;
    /**
     * File list of the voice download in progress; it is read for the dialog text, the next file
     * to fetch, and the set of files deleted after a failed download.
     */
    String[] currentFilesToDownload;
    /**
     * Replaced on every greeting click and on every resume.
     */
    MyTextToSpeech mtts;

    /**
     * Stays null until an install or manual-update button builds one, so the lifecycle forwarding
     * in onResume and onStop is skipped until then.
     */
    AppVerUpdater appVerUpdater = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // Must run before the listeners below are attached, because every button field stays null
        // until findViewById fills it.
        findViews();

        btn_updateSystemWebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateForceSystemWebview();
            }
        });
        btn_updateLauncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateForceLauncher();
            }
        });
        btn_updateLannodor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateForceLannodor();
            }
        });
        btn_updateLannodorManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });
        btn_installgoogleTts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoogleTtsGooglePlay();

            }
        });
        btn_installVocalizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateVocalizer();
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to DomainActivity and finishes this screen, so it is removed from the
                // back stack instead of staying under the new activity.
                Intent intent = new Intent(getBaseContext(), DomainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btn_openTtsSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTTSSettings();
            }
        });

        btn_hebrew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the folder list and the file list for one engine; folders are created
                // before any file is fetched into them.
                startVocalDownloading(Constants.hebrewFolders, Constants.hebrewFiles);
            }
        });
        btn_chinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVocalDownloading(Constants.chinaFolders, Constants.chinaFiles);
            }
        });
        btn_helloEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The language code is written before the new MyTextToSpeech is built, and each
                // greeting button below follows the same pattern with its own code, stored exactly
                // as written.
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "en");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                // speak is called 200 ms after the fresh MyTextToSpeech is built, not straight
                // away; the runnable reads mtts when it runs, so a later click in that window
                // replaces the instance that speaks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloEnglish.getText().toString());
                    }
                }, 200);
            }
        });
        btn_helloChinese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "zh");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloChinese.getText().toString());
                    }
                }, 200);
            }
        });
        btn_helloFrench.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "fr");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloFrench.getText().toString());
                    }
                }, 200);
            }
        });
        btn_helloHebrew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "heb");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloHebrew.getText().toString());
                    }
                }, 200);
            }
        });
        btn_helloPortuguese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "pt");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloPortuguese.getText().toString());
                    }
                }, 200);
            }
        });
        btn_helloGerman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "de");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloGerman.getText().toString());
                    }
                }, 200);
            }
        });
        btn_helloAustralia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "au");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloAustralia.getText().toString());
                    }
                }, 200);
            }
        });
        btn_helloTurkish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MySharedPreferences(UpgradeActivity.this).putStringIntoSharedPrefernces("KEY_LANG", "tr");
                mtts = new MyTextToSpeech(UpgradeActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        mtts.speak(btn_helloTurkish.getText().toString());
                    }
                }, 200);
            }
        });
        // The label is cleared first, so it stays empty if the package lookup fails or versionName
        // is null.
        lbl_version.setText("");
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (version != null) {
                // The text joins the CPU architecture property with the app version; for example
                // "aarch64" and "1.2" produce "aarch64 V 1.2".
                String os = System.getProperty("os.arch");

                lbl_version.setText(os + " V " + version);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * The market scheme opens the Play Store app; if no activity handles it, the same listing is
     * opened through the https address instead.
     */
    private void openGoogleTtsGooglePlay() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.tts")));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
        }
    }

    /**
     * Starts the AppVerUpdater flow for the system WebView package, using its own dialog texts and
     * JSON URL; the builder result replaces any earlier updater in appVerUpdater.
     */
    private void updateForceSystemWebview() {
        try {
            // Hidden StrictMode method found by reflection; it turns off the check on exposing
            // file URIs to other apps, and any failure is only printed so the update flow still
            // goes on.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // build(this) is the last call in the chain, after every dialog text, URL and callback has
        // been set on the builder.
        appVerUpdater = new AppVerUpdater(this)
                .setAlertDialogUpdateAvailableTitle("Install Last Update")
                .setAlertDialogUpdateAvailableContent("Install System Web View")
                .setAlertDialogUpdateAvailablePositiveText("Install")
                .setAlertDialogUpdateAvailableNegativeText("Cancel")
                .setUpdateJSONUrl(Constants.API_FORCE_SYSTEM_WEBVIEW_URL)
                .setShowNotUpdated(false)
                .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                    @Override
                    public void onUpdateChecked(boolean update) {

                    }

                    @Override
                    public void onFailure(UpdateErrors error) {
                        // Only these five errors show a toast; any other UpdateErrors value is
                        // ignored without a message.
                        if (error == UpdateErrors.NETWORK_NOT_AVAILABLE)
                            Toast.makeText(UpgradeActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_CHECKING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred while checking for updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_DOWNLOADING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred when downloading updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.JSON_FILE_IS_MISSING)
                            Toast.makeText(UpgradeActivity.this, "Json file is missing.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.FILE_JSON_NO_DATA)
                            Toast.makeText(UpgradeActivity.this, "The file containing information about the updates are empty.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDownloadSuccess() {

                    }
                })
                .setAlertDialogCancelable(true)
                .build(this);


    }


    /**
     * Same flow as the system WebView install, but with the launcher JSON URL and dialog content.
     */
    private void updateForceLauncher() {
        try {
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaces any earlier updater, so lifecycle calls reach only the most recently built one.
        appVerUpdater = new AppVerUpdater(this)
                .setAlertDialogUpdateAvailableTitle("Install Last Update")
                .setAlertDialogUpdateAvailableContent("Install Launcher")
                .setAlertDialogUpdateAvailablePositiveText("Install")
                .setAlertDialogUpdateAvailableNegativeText("Cancel")
                .setUpdateJSONUrl(Constants.API_FORCE_LAUNCHER_URL)
                .setShowNotUpdated(false)
                .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                    @Override
                    public void onUpdateChecked(boolean update) {

                    }

                    @Override
                    public void onFailure(UpdateErrors error) {
                        if (error == UpdateErrors.NETWORK_NOT_AVAILABLE)
                            Toast.makeText(UpgradeActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_CHECKING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred while checking for updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_DOWNLOADING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred when downloading updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.JSON_FILE_IS_MISSING)
                            Toast.makeText(UpgradeActivity.this, "Json file is missing.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.FILE_JSON_NO_DATA)
                            Toast.makeText(UpgradeActivity.this, "The file containing information about the updates are empty.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDownloadSuccess() {

                    }
                })
                .setAlertDialogCancelable(true)
                .build(this);


    }

    /**
     * Opens the system text-to-speech settings by action string; NEW_TASK starts that screen in a
     * task of its own.
     */
    private void openTTSSettings() {
        Intent settingsActivity = new Intent();
        settingsActivity.setAction("com.android.settings.TTS_SETTINGS");
        settingsActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(settingsActivity);
    }

    /**
     * Only moves buttons toward the installed state and never sets them back, so a target removed
     * while the screen is open is not shown again until the activity is recreated.
     */
    private void resetButtonsView() {
        // Installed-ness comes from isAppInstalled, which is true whenever the package manager
        // knows the package.
        if (isAppInstalled("com.google.android.tts")) {
            btn_installgoogleTts.setEnabled(false);
            btn_installgoogleTts.setTextColor(Color.parseColor("#FF00711A"));
            btn_installgoogleTts.setText("Google TTS is already installed");
            btn_openTtsSettings.setEnabled(true);
        }
        // Either engine being installed enables the TTS settings button.
        if (isAppInstalled("vocalizer_e.tts")) {
            btn_installVocalizer.setEnabled(false);
            btn_installVocalizer.setTextColor(Color.parseColor("#FF00711A"));
            btn_installVocalizer.setText("Vocalizer is already installed");
            btn_openTtsSettings.setEnabled(true);
        }
        // The first file of an engine's list is the marker for the whole engine; the path is built
        // by joining strings, so each Constants entry must begin with a separator, e.g. "/a/b"
        // becomes "<external storage>/a/b".
        if (new File(Environment.getExternalStorageDirectory() + Constants.chinaFiles[0]).exists()) {
            btn_chinese.setEnabled(false);
            btn_chinese.setTextColor(Color.parseColor("#FF00711A"));
            btn_chinese.setText("Chineses engine is already installed");
        }
        // Only the text and colour change here; the Hebrew button stays enabled.
        if (new File(Environment.getExternalStorageDirectory() + Constants.hebrewFiles[0]).exists()) {
            btn_hebrew.setTextColor(Color.parseColor("#FF00711A"));
            btn_hebrew.setText("Hebrew engine is already installed");
        }


    }

    /**
     * Runs on return from the Play Store or the settings screens, so the buttons show apps
     * installed meanwhile; the TTS object is rebuilt each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (appVerUpdater != null)
            appVerUpdater.onResume(this);
        mtts = new MyTextToSpeech(UpgradeActivity.this);
        resetButtonsView();
    }

    /**
     * Only lets the active updater know about the stop; mtts is not touched here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (appVerUpdater != null)
            appVerUpdater.onStop(this);

    }

    /**
     * Same AppVerUpdater flow for the Vocalizer APK; unlike the other install flows it does not
     * make the StrictMode reflection call first.
     */
    private void updateVocalizer() {
        appVerUpdater = new AppVerUpdater(this)
                .setAlertDialogUpdateAvailableTitle("Install App")
                .setAlertDialogUpdateAvailableContent("Install Vocalizer APK")
                .setAlertDialogUpdateAvailablePositiveText("Install")
                .setAlertDialogUpdateAvailableNegativeText("Cancel")
                .setUpdateJSONUrl(Constants.API_VOCALIZER_URL)
                .setShowNotUpdated(false)
                .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                    @Override
                    public void onUpdateChecked(boolean update) {

                    }

                    @Override
                    public void onFailure(UpdateErrors error) {
                        if (error == UpdateErrors.NETWORK_NOT_AVAILABLE)
                            Toast.makeText(UpgradeActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_CHECKING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred while checking for updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_DOWNLOADING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred when downloading updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.JSON_FILE_IS_MISSING)
                            Toast.makeText(UpgradeActivity.this, "Json file is missing.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.FILE_JSON_NO_DATA)
                            Toast.makeText(UpgradeActivity.this, "The file containing information about the updates are empty.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDownloadSuccess() {

                    }
                })
                .setAlertDialogCancelable(true)
                .build(this);


    }


    /**
     * Same flow as the launcher install, with the Lannodor forced-install JSON URL.
     */
    private void updateForceLannodor() {
        try {
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        appVerUpdater = new AppVerUpdater(this)
                .setAlertDialogUpdateAvailableTitle("Install Last Update")
                .setAlertDialogUpdateAvailableContent("Install Lannodor")
                .setAlertDialogUpdateAvailablePositiveText("Install")
                .setAlertDialogUpdateAvailableNegativeText("Cancel")
                .setUpdateJSONUrl(Constants.API_FORCE_LANNODOR_URL)
                .setShowNotUpdated(false)
                .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                    @Override
                    public void onUpdateChecked(boolean update) {

                    }

                    @Override
                    public void onFailure(UpdateErrors error) {
                        if (error == UpdateErrors.NETWORK_NOT_AVAILABLE)
                            Toast.makeText(UpgradeActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_CHECKING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred while checking for updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_DOWNLOADING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred when downloading updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.JSON_FILE_IS_MISSING)
                            Toast.makeText(UpgradeActivity.this, "Json file is missing.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.FILE_JSON_NO_DATA)
                            Toast.makeText(UpgradeActivity.this, "The file containing information about the updates are empty.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDownloadSuccess() {

                    }
                })
                .setAlertDialogCancelable(true)
                .build(this);


    }

    /**
     * Same flow as the forced installs, with the TTS engine JSON URL and the texts for an app
     * install.
     */
    private void updateGoogleTts() {

        try {
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        appVerUpdater = new AppVerUpdater(this)
                .setAlertDialogUpdateAvailableTitle("Install App")
                .setAlertDialogUpdateAvailableContent("Install TTS Engine")
                .setAlertDialogUpdateAvailablePositiveText("Install")
                .setAlertDialogUpdateAvailableNegativeText("Cancel")
                .setUpdateJSONUrl(Constants.API_GOOGLETTS_URL)
                .setShowNotUpdated(false)
                .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                    @Override
                    public void onUpdateChecked(boolean update) {

                    }

                    @Override
                    public void onFailure(UpdateErrors error) {
                        if (error == UpdateErrors.NETWORK_NOT_AVAILABLE)
                            Toast.makeText(UpgradeActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_CHECKING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred while checking for updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.ERROR_DOWNLOADING_UPDATES)
                            Toast.makeText(UpgradeActivity.this, "An error occurred when downloading updates.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.JSON_FILE_IS_MISSING)
                            Toast.makeText(UpgradeActivity.this, "Json file is missing.", Toast.LENGTH_LONG).show();
                        else if (error == UpdateErrors.FILE_JSON_NO_DATA)
                            Toast.makeText(UpgradeActivity.this, "The file containing information about the updates are empty.", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDownloadSuccess() {

                    }
                })
                .setAlertDialogCancelable(true)
                .build(this);


    }

    /**
     * Binds every button and the version label from activity_upgrade; any id missing from that
     * layout leaves its field null, and the listener setup in onCreate would then fail.
     */
    private void findViews() {
        btn_back = findViewById(R.id.btn_back);
        btn_updateLauncher = findViewById(R.id.btn_updateLauncher);
        btn_updateSystemWebview = findViewById(R.id.btn_updateSystemWebview);
        btn_updateLannodor = findViewById(R.id.btn_updateLannodor);
        btn_updateLannodorManually = findViewById(R.id.btn_updateLannodorManually);
        btn_installgoogleTts = findViewById(R.id.btn_installgoogleTts);
        btn_installVocalizer = findViewById(R.id.btn_installVocalizer);
        btn_openTtsSettings = findViewById(R.id.btn_openTtsSettings);
        btn_chinese = findViewById(R.id.btn_chinese);
        btn_hebrew = findViewById(R.id.btn_hebrew);
        btn_helloEnglish = findViewById(R.id.btn_helloEnglish);
        btn_helloChinese = findViewById(R.id.btn_helloChinese);
        btn_helloFrench = findViewById(R.id.btn_helloFrench);
        btn_helloHebrew = findViewById(R.id.btn_helloHebrew);
        btn_helloPortuguese = findViewById(R.id.btn_helloPortuguese);
        btn_helloGerman = findViewById(R.id.btn_helloGerman);
        btn_helloAustralia = findViewById(R.id.btn_helloAustralia);
        btn_helloTurkish = findViewById(R.id.btn_helloTurkish);
        lbl_version = findViewById(R.id.lbl_version);
    }

    /**
     * Drives the sequential download. With three files: downloadFiles sets the counter to -1 and
     * calls this, so the counter becomes 0 and file 0 starts; each complete file brings it to 1,
     * then 2, then 3; at 3 it is no longer below the length, so resetButtonsView runs. A failed
     * file never calls back, so the chain stops there.
     */
    @Override
    public void fileDownloded() {
        downloadedFilesCounter++;
        if (downloadedFilesCounter < currentFilesToDownload.length) {
            // The base URL and the relative file path are passed separately; the task joins them
            // for the address and reuses the path for the local file.
            new DownloadFileFromURL(this).execute(Constants.BASE_FILES_URL, currentFilesToDownload[downloadedFilesCounter]);
        } else {
            resetButtonsView();

        }
    }

    /**
     * No file is fetched unless every destination folder exists or could be created.
     */
    private void startVocalDownloading(String[] destinationFolders, String[] fileNames) {
        if (createFolders(destinationFolders)) {
            downloadFiles(fileNames);
        }
    }

    private void downloadFiles(String[] fileNames) {
        currentFilesToDownload = fileNames;
        // Starts one below zero so the increment in fileDownloded lands on the first file.
        downloadedFilesCounter = -1;
        fileDownloded();
    }


    /**
     * Tries every folder even after one fails, then ANDs the results; an empty array gives true.
     */
    private boolean createFolders(String[] destinationFolders) {
        boolean run = true;
        boolean[] resAll = new boolean[destinationFolders.length];
        for (int i = 0; i < destinationFolders.length; i++) {
            resAll[i] = createFolder(new File(Environment.getExternalStorageDirectory() + destinationFolders[i]));
        }
        for (int i = 0; i < resAll.length; i++) {
            run = run && resAll[i];
        }
        return run;
    }

    /**
     * mkdir makes only the last path element, so the folder arrays must list parents before their
     * children; a file already at that path also counts as existing and returns true.
     */
    private boolean createFolder(File dir) {
        if (!dir.exists()) {
            return dir.mkdir();
        } else {
            return true;
        }
    }


    /**
     * A managed dialog: the activity calls this only on the first showDialog for this id and
     * reuses the dialog after that, so later files get their message from DownloadFileFromURL
     * instead.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type:
                pDialog = new ProgressDialog(this);
                // The max of 100 matches the percentage values sent by onProgressUpdate.
                pDialog.setMessage(downloadedFilesCounter + "/" + currentFilesToDownload.length + "Downloading file.\n\n" + "\nPlease wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * When the Play Store package is present, the version is read from the store listing;
     * otherwise an AppVerUpdater without custom dialog texts checks the Lannodor JSON URL.
     */
    private void checkForUpdate() {

        if (isAppInstalled("com.android.vending")) {
            new GetVersionCode().execute();
        } else {
            appVerUpdater = new AppVerUpdater(this)
                    .setUpdateJSONUrl(Constants.API_LANNODOR_URL)
                    .setShowNotUpdated(false)
                    .setCallback(new com.example.anshul.webview.AppUpdater.Callback() {
                        @Override
                        public void onUpdateChecked(boolean update) {

                        }

                        @Override
                        public void onFailure(UpdateErrors error) {
                            if (error == UpdateErrors.NETWORK_NOT_AVAILABLE)
                                Toast.makeText(UpgradeActivity.this, "No internet connection.", Toast.LENGTH_LONG).show();
                            else if (error == UpdateErrors.ERROR_CHECKING_UPDATES)
                                Toast.makeText(UpgradeActivity.this, "An error occurred while checking for updates.", Toast.LENGTH_LONG).show();
                            else if (error == UpdateErrors.ERROR_DOWNLOADING_UPDATES)
                                Toast.makeText(UpgradeActivity.this, "An error occurred when downloading updates.", Toast.LENGTH_LONG).show();
                            else if (error == UpdateErrors.JSON_FILE_IS_MISSING)
                                Toast.makeText(UpgradeActivity.this, "Json file is missing.", Toast.LENGTH_LONG).show();
                            else if (error == UpdateErrors.FILE_JSON_NO_DATA)
                                Toast.makeText(UpgradeActivity.this, "The file containing information about the updates are empty.", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onDownloadSuccess() {

                        }
                    })
                    .setAlertDialogCancelable(true)
                    .build(this);

        }


    }

    /**
     * Same navigation as the back button, so system back also opens DomainActivity instead of just
     * closing this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getBaseContext(), DomainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the published version for this app's package from its Play Store web page in the
     * background, then compares it with the installed version on the UI thread.
     */
    private class GetVersionCode extends AsyncTask<Void, String, String> {
        @Override
        protected String doInBackground(Void... voids) {

            // Stays null on any failure, so onPostExecute does nothing.
            String newVersion = null;
            try {
                // Takes the text of the first element matching the selector; if the page has none,
                // first() returns null and the ownText call throws, which the catch turns into a
                // null result.
                newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + getPackageName() + "&hl=it")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div[itemprop=softwareVersion]")
                        .first()
                        .ownText();
                return newVersion;
            } catch (Exception e) {
                return newVersion;
            }
        }

        /**
         * Any string difference prompts an update, older or newer: "1.2" against "1.10" shows the
         * dialog, and "1.2" against "1.2" does not.
         */
        @Override
        protected void onPostExecute(String onlineVersion) {
            super.onPostExecute(onlineVersion);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String currentVersion = pInfo.versionName;
                // A null or empty online version ends the flow without a dialog.
                if (onlineVersion != null && !onlineVersion.isEmpty()) {
                    Log.d("update", "Current version " + currentVersion + "playstore version " + onlineVersion);
                    if (!currentVersion.equals(onlineVersion)) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(UpgradeActivity.this);

                        dialog.setTitle("Update Available");
                        dialog.setIcon(R.drawable.rotate);
                        dialog.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The UPDATE button opens the listing for the fixed
                                    // com.lannodor package, not the one from getPackageName, first
                                    // in the store app and then through https.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + "com.lannodor")));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.lannodor")));
                                }
                            }
                        });
                        // LATER only closes the dialog; nothing records the choice, so the next
                        // check asks again.
                        dialog.setNegativeButton("LATER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.show();
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * getPackageInfo throws NameNotFoundException for unknown packages, and that exception becomes
     * false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * Takes two arguments, a base URL and a relative path; the path is added to the URL and also
     * to the external storage root to make the local file.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Kept as a field so onPostExecute can log the name on the UI thread after doInBackground
         * has set it.
         */
        String fileName = "";
        FileDownloadCallback fileDownloadCallback;


        public DownloadFileFromURL(FileDownloadCallback fileDownloadCallback) {
            this.fileDownloadCallback = fileDownloadCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the progress dialog exists by
            // the time the background code writes to it.
            showDialog(progress_bar_type);
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            fileName = f_url[1];
            try {
                try {
                    pDialog.setMessage(downloadedFilesCounter + "/" + currentFilesToDownload.length + "\n\nDownloading file: " + fileName + "\n\nPlease wait...");
                } catch (RuntimeException e) {
                    // failures updating the dialog message are ignored
                }
                // The address is plain string joining, so the base URL in Constants must end where
                // the relative path begins.
                URL url = new URL(f_url[0] + f_url[1]);
                // This connection is used only to read the content length; the bytes are read
                // through a second stream from url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int lenghtOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + f_url[1]);

                // Each read moves at most 1024 bytes; count holds how many bytes really arrived
                // and is the only part written out.
                byte data[] = new byte[1024];

                // A long, so total * 100 stays exact for large files: 30,000,000 bytes times 100
                // is 3,000,000,000, beyond the int range. Progress is the integer percentage, e.g.
                // 512 of 2048 bytes gives 25.
                long total = 0;

                // read returns -1 at end of stream; when the server sends no length,
                // getContentLength gives -1 and no progress is published, but the file is still
                // written.
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    if (lenghtOfFile > 0)
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing stream
                output.close();
                // Both streams are closed only on the success path; any exception skips to the
                // catch below.
                input.close();

            } catch (Exception e) {
                // String.valueOf keeps a null exception message from breaking the log call.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // The engine's files are not kept when one of them did not come whole
                for (String file : currentFilesToDownload) {
                    // Deletes every file of the current engine list, including ones already
                    // fetched, so the marker file checked by resetButtonsView is gone too; delete
                    // on a file that is not there just returns false.
                    new File(Environment.getExternalStorageDirectory() + file).delete();
                }
                // A non-null result marks failure for onPostExecute.
                return fileName;
            }

            // Null marks a complete file.
            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            pDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            Log.d("pttt", fileName);
            // The dialog is dismissed whether or not the file came whole.
            dismissDialog(progress_bar_type);
            // On failure the callback is skipped, which ends the chain; pressing an engine button
            // again starts over from the first file through downloadFiles.
            if (file_url == null) // the file came whole
                fileDownloadCallback.fileDownloded();
        }
    }


}

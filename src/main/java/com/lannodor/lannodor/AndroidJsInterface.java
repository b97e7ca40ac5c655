/*
 * Bridges JavaScript running in a WebView to native Android features. Methods marked
 * @JavascriptInterface can be called from page script, and replies go back by building a
 * JavaScript call string and posting it through EvalueteJsFromString. Stored credentials, the push
 * token, device ids and flags all live in one MySharedPreferences instance that every method
 * shares. Ping drives push registration: it picks a device id, unregisters a stale one, sends
 * MetadataGet's JSON and then starts or stops BeaconService through setUserTag. CSV reports are
 * fetched in the page by the script from getBase64StringFromBlobUrl, returned to
 * getBase64FromBlobData, written to the app's downloads folder and announced by a notification
 * that opens the file.
 */
package com.lannodor.lannodor;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJsInterface implements JsInterface  {
    private static final String TAG = "AndroidJsInterface";
    private final Context mContext;
    private final WebView mWebView;
    private final MySharedPreferences mSp;
    /**
     * Used only by SendNitify, which posts through it when the app is not in the foreground.
     */
    private final MyNotification mN;
    /**
     * The channel is created again on every download before notifying, and re-creating an existing
     * channel id does not add a second channel.
     */
    String CHANNEL_ID = "DownloadReports";

    /**
     * resetLogin and setLoggedIn cast context to MainActivity, so it must be that activity. The
     * preference and notification helpers are built once here and shared by all bridge calls.
     */
    AndroidJsInterface(Context context,WebView webView) {
        mContext = context;
        mWebView= webView;
        mSp = new MySharedPreferences(mContext);
        mN = new MyNotification(mContext);
    }


    @Override
    @JavascriptInterface
    public void newAlert(String variableName,String variableType,String variableValue,String alertLength) {
        Log.d(TAG, "newAlert");
        // For name "temp", type "C" and value "40", the spoken text is "temp-C:40!".
        String text = String.format("%s-%s:%s!", variableName, variableType,variableValue);
        Intent intent = new Intent(mContext, MyTextToSpeech.class);
        intent.putExtra(MyTextToSpeech.EXTRA_ALERT, text);
        intent.putExtra(MyTextToSpeech.EXTRA_LENGUAGE, alertLength);
        // startForegroundService obliges MyTextToSpeech to call startForeground shortly after it
        // starts, and alertLength travels under the EXTRA_LENGUAGE key.
        mContext.startForegroundService(intent);
    }

    @Override
    public void newAlerts(String text) {
    }

    @Override
    @JavascriptInterface
    public void askLogin(){
        Log.d(TAG, "askLogin");
            // Both values default to null, so if either entry is missing the page receives the
            // empty signInFromAndroid() call.
            String userName = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.userName),null);
            String Password = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.Password),null);
            if(userName != null && Password != null ){
                // Quoted as JS string literals so quotes in the credentials cannot break the script
                String str = String.format("signInFromAndroid( %s ,%s );",JSONObject.quote(userName),JSONObject.quote(Password));
                EvalueteJsFromString(str);
                // The credentials are cleared right after they are handed to the page, so a second
                // askLogin sends no arguments until setLogin stores them again.
                localResetLogin();
            }else{
                EvalueteJsFromString("signInFromAndroid(  );");
            }
            return;
    }

    @Override
    @JavascriptInterface
    public void setLogin(String name,String password){
        Log.d(TAG, "setLogin");
        // Only stores the values; askLogin later reads them and clears them.
        mSp.putStringIntoSharedPrefernces(mContext.getResources().getString(R.string.userName),name);
        mSp.putStringIntoSharedPrefernces(mContext.getResources().getString(R.string.Password),password);
    }

    @Override
    @JavascriptInterface
    public void setUserTag(boolean isBeaconEnabled){
        Log.d(TAG, "setUserTag:"+isBeaconEnabled);
        // The flag is saved first so that Ping can replay it later through this same method.
        mSp.putBooleanIntoSharedPrefernces(mContext.getResources().getString(R.string.user_tag),isBeaconEnabled);
        if(isBeaconEnabled){
            // ANDROID_ID becomes the android_id extra, whose bytes BeaconService places in its
            // advertisement.
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            Intent bsIntent = new Intent(mContext, BeaconService.class);
            bsIntent.putExtra("android_id", androidId);
            mContext.startForegroundService(bsIntent);
        }else{
            // stopService leads to BeaconService.onDestroy, which stops advertising and interrupts
            // its worker thread.
            mContext.stopService(new Intent(mContext, BeaconService.class));
        }
        return;
    }

    @Override
    @JavascriptInterface
    public void resetLogin(){
        Log.d(TAG, "resetLogin");
        // Credentials are cleared in every case. Navigation happens only when a host is stored,
        // and the empty default means length() is never called on null.
        localResetLogin();
        String host = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.hostKey),"");
        if( host.length() > 0 ){
            ((MainActivity)mContext).finish();
            Intent intent = new Intent(mContext, LinkPageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mContext.startActivity(intent);
        }
    }

    /**
     * Returns "Null" when there is no TelephonyManager or no operator code, a carrier name for the
     * listed codes, and otherwise the code, a colon and the network operator name.
     */
    public String getisChinaSimOperatorByMnc(TelephonyManager telephonyManager)
    {
        String operator = telephonyManager!=null?telephonyManager.getSimOperator() :null;
        if (operator==null) {
            return "Null";
        }else{
            // A String switch compares with equals and throws on null, which the null check above
            // rules out.
            switch (operator) {
                // China Mobile
                case "46000":case "46002":
                case "46004":
                case "46007":case "46008":
                    Log.i(TAG, "China Mobile");
                    return "China Mobile";
                // China Unicom
                case "46001":
                case "46006":
                case "46009":
                    Log.i(TAG, "China Unicom");
                    return "China Unicom";
                // China Telecom
                case "46003":
                case "46005":
                case "46011":
                    Log.i(TAG, "China Telecom");
                    return "China Telecom";
                // China Tietong
                case "46020":
                    Log.i(TAG, "China Tietong");
                    return "China Tietong";
                default:
                    Log.i(TAG, telephonyManager.getNetworkOperatorName());
                    return  operator+":"+telephonyManager.getNetworkOperatorName();

            }
        }
    }
    /**
     * Builds a flat JSON object of build and OS fields, the app version, the stored web client
     * version and the SIM operator label. The result is a string that Ping embeds in its
     * registerPushNotification call.
     */
    private String MetadataGet(){
        JSONObject jMetadata = new JSONObject();
        try {

            jMetadata.put("board",Build.BOARD);
            jMetadata.put("bootloader",Build.BOOTLOADER);
            jMetadata.put("brand",Build.BRAND);
            jMetadata.put("device",Build.DEVICE);
            jMetadata.put("display",Build.DISPLAY);
            jMetadata.put("hardware",Build.HARDWARE);
            jMetadata.put("manufacturer",Build.MANUFACTURER);
            jMetadata.put("model",Build.MODEL);
            jMetadata.put("product",Build.PRODUCT);
            jMetadata.put("id",Build.ID);
            jMetadata.put("type",Build.TYPE);
            jMetadata.put("user",Build.USER);
            jMetadata.put("host",Build.HOST);
            jMetadata.put("radioVersion",Build.getRadioVersion());
            jMetadata.put("tags",Build.TAGS);
            jMetadata.put("versionRelease",Build.VERSION.RELEASE);
            jMetadata.put("buildVersion",Build.VERSION.SDK_INT);
            jMetadata.put("incremental",Build.VERSION.INCREMENTAL);
            jMetadata.put("codeName",Build.VERSION.CODENAME);
            // A fixed constant, identical on every device.
            jMetadata.put("base",Build.VERSION_CODES.BASE);

            // getFingerprintedPartitions exists only from API 29 (Q), so both keys are added only
            // on those versions, and "partition" is a fixed string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                jMetadata.put("partition","system");
                jMetadata.put("FingerprintedPartitions",Build.getFingerprintedPartitions());
            }

            jMetadata.put("baseOs",Build.VERSION.BASE_OS);
            jMetadata.put("previewSdk",Build.VERSION.PREVIEW_SDK_INT);

            // A missing package drops only AndroidAppVersion; the later fields are still added.
            try {
                jMetadata.put("AndroidAppVersion",
                        mContext.getPackageManager().
                                getPackageInfo(mContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("AndroidJsInterface", "Ping:versionName:"+e.getMessage());
            }
            jMetadata.put("AndoroidWebCleintVersion",mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.webClientVersion),""));
            // Any exception while reading telephony leaves SimOperatorByMnc out without losing the
            // rest of the metadata.
            try {
                TelephonyManager mTelephonyMgr= (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);;
                jMetadata.put("SimOperatorByMnc",getisChinaSimOperatorByMnc(mTelephonyMgr));
            } catch (Exception e) {
                Log.d(TAG, "MetadataGet: error");
            }


        } catch (JSONException e) {
            Log.e("AndroidJsInterface", "Ping:jMetadata:"+e.getMessage());
        }
        // If a put throws JSONException, the fields added before it are still returned.
        return jMetadata.toString();
    }

    @Override
    @JavascriptInterface
    public void copyToClipboard(String data) {
        // setPrimaryClip replaces whatever clip is current with this plain-text clip.
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("demo",data);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    @JavascriptInterface
    public void setDebug(boolean enable){
        try {
            // Bridge calls arrive on a background thread, not the UI thread, so the setting is
            // applied on the WebView's thread through post.
            mWebView.post(() -> {
                WebView.setWebContentsDebuggingEnabled(enable);
            });
        } catch (Exception e) {
            Log.e(TAG,  Objects.requireNonNull(e.getMessage()));
        }
    }

    @Override
    @JavascriptInterface
    public void GetLocation(){
        // Replies by calling the page's SendLocation with the stored text inside single quotes.
        // When nothing is stored, %s formats null as the text "null".
        String str = String.format("SendLocation('%s');",mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.tagLocation),null));
        EvalueteJsFromString(str);
    }

    @Override
    public void setPreferences(String type,String tag,String community,String name){
    }

    @Override
    public void setToken(String token) {
    }

    @Override
    public void setCookie(String cookie) {
    }

    @Override
    @JavascriptInterface
    public void Ping() {
        Log.d(TAG, "Ping");
        // Nothing happens until a push token has been stored.
        String token = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.token), null);
        if (token != null) {
            Log.d(TAG, "Ping New Token");
            // When no token type is stored, it defaults to the Firebase token type string.
            String token_type = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.token_type), mContext.getResources().getString(R.string.token_type_firebase));
            // A stored androidImei takes priority, and the androidId key remembers the last
            // ANDROID_ID sent so that a change can be detected.
            String android_id = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.androidImei), null);
            String android_id_prev = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.androidId), null);

            if(android_id == null) {
                android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                // On a changed ANDROID_ID, the new value is saved and the page is told to
                // unregister the old one. Both scripts are posted to the WebView thread in call
                // order, so the unregister runs before the register below. On the first run there
                // is no old id, so only the save happens.
                if(!android_id.equals(android_id_prev)) {
                    mSp.putStringIntoSharedPrefernces(mContext.getResources().getString(R.string.androidId), android_id);
                    if (android_id_prev != null)
                        EvalueteJsFromString(String.format("unRegisterPushNotification('%s');", android_id_prev));
                }
            }else{ // an IMEI is stored, use it instead of the android id
                // When an IMEI is in use, a saved ANDROID_ID is cleared and unregistered, so only
                // the IMEI stays registered.
                if (android_id_prev != null){
                    mSp.putStringIntoSharedPrefernces(mContext.getResources().getString(R.string.androidId), null);
                    EvalueteJsFromString(String.format("unRegisterPushNotification('%s');", android_id_prev));
                }
            }

            // The metadata JSON is inserted between single quotes as a JavaScript string argument.
            EvalueteJsFromString(String.format("registerPushNotification('%s','%s','android','%s','%s');", android_id, token, MetadataGet(), token_type));
            Log.d(TAG, "Ping New Token Send");

            // Replays the saved beacon flag, so each registration also starts or stops
            // BeaconService to match it.
            setUserTag(mSp.getBooleanFromSharedPrefernces(mContext.getResources().getString(R.string.user_tag), false));
        }
    }

    @Override
    @JavascriptInterface
    public void setSsid(String ssidName,String ssidPass,String ssidType) {
        Intent intent = new Intent();
        // The keys are the decimal text of the resource ids, not the strings they point to, so the
        // reader in SetSsidService must build its keys the same way.
        intent.putExtra(String.valueOf(R.string.ssidName), ssidName);
        intent.putExtra(String.valueOf(R.string.ssidPass), ssidPass);
        intent.putExtra(String.valueOf(R.string.ssidType), ssidType);

        SetSsidService.enqueueWork(mContext, intent);
    }

    @Override
    public void setCredentials(String username, String password) {
    }

    @Override
    @JavascriptInterface
    public void setLoggedIn(boolean loggedIn) {
        Log.d(TAG,"loggedIn:"+loggedIn);
        // The flag is stored for both values, and only logging out triggers the cleanup below.
        mSp.putBooleanIntoSharedPrefernces(mContext.getResources().getString(R.string.loggedIn), loggedIn);
        if(!loggedIn) {
            ((MainActivity) mContext).ClearToken();
            String host = mSp.getStringFromSharedPrefernces(mContext.getResources().getString(R.string.hostKey), "");

            // Clears the data of the WebView's JavaScript storage APIs, such as localStorage, for
            // every origin, whether or not a host is set.
            WebStorage.getInstance().deleteAllData();
            if (host.length() > 0) {
                ((MainActivity) mContext).finish();
                Intent intent = new Intent(mContext, LinkPageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void Error(String msg,int line) {
    }

    /**
     * evaluateJavascript must run on the WebView's thread, so the script is posted there. The
     * callback logs the script's result, which arrives as a JSON-encoded string.
     */
    @Override
    public void EvalueteJsFromString(String text) {
        // The script may carry credentials or tokens, so only its length is logged
        Log.d(TAG,"EvalueteJsFromString:"+text.length());
        try {
            mWebView.post(() -> mWebView.evaluateJavascript(text, s -> Log.d(TAG, s)));
        } catch (Exception e) {
            Log.e(TAG,  Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Shared by askLogin and resetLogin; both stored credentials are overwritten with null.
     */
    private void localResetLogin() {
        Log.d(TAG, "localResetLogin");
        mSp.putStringIntoSharedPrefernces(mContext.getResources().getString(R.string.userName),null);
        mSp.putStringIntoSharedPrefernces(mContext.getResources().getString(R.string.Password),null);

    }

    /**
     * The app counts as foreground when a process named after its package has
     * IMPORTANCE_FOREGROUND. A null process list counts as not foreground.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = Objects.requireNonNull((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts a notification titled with the app name, and only when the app is not in the
     * foreground.
     */
    private void SendNitify(String text) {
        if(!isAppOnForeground(mContext)) {
            String name = mContext.getResources().getString(R.string.app_name);
            mN.SendNotification(name,text);
        }

    }

    // Called from JavaScript with a base64 data URL; decodes it and stores it as a CSV report
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {
        // Runs on the bridge's background thread, so decoding and the file write stay off the UI
        // thread.
        convertBase64StringToCsvAndStoreIt(base64Data);
    }

    /**
     * Returns a javascript: URL to load in the WebView. For blob URLs, the script fetches the
     * blob, reads it as a data URL and passes it to Android.getBase64FromBlobData, so this
     * interface must be registered under the name Android. Any other URL gets a script that only
     * logs.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        if(blobUrl.startsWith("blob")){
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ blobUrl +"', true);" +
                    "xhr.setRequestHeader('Content-type','text/csv');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobCsv = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobCsv);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    private void convertBase64StringToCsvAndStoreIt(String base64Csv) throws IOException {

        // hh is the 12-hour field with no AM/PM marker, so 14:05:09 becomes "02-05-09" and the
        // file is named "Report_yyyy-MM-dd 02-05-09_.csv" with the date filled in.
        final String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd hh-mm-ss", Locale.getDefault()).format(new Date());
        // App-specific external storage, which needs no storage permission from API 19 on.
        final File dwldsPath = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Report"+"_" + currentDateandTime + "_.csv");

        // Only a leading CSV data-URL prefix is removed. Base64.decode throws
        // IllegalArgumentException on input that is not valid base64.
        byte[] csvAsBytes = Base64.decode(base64Csv.replaceFirst("^data:text/csv;base64,", ""), Base64.DEFAULT);
        FileOutputStream os;
        // false truncates any existing file that has the same name.
        os = new FileOutputStream(dwldsPath, false);
        try {
            os.write(csvAsBytes);
            os.flush();
        } finally {
            // The stream is closed even if the write fails; the exception still propagates, so no
            // notification is posted.
            os.close();
        }

        if( dwldsPath.exists( ) ){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider". It must match a FileProvider
            // declared in the manifest whose paths cover this directory, otherwise getUriForFile
            // throws IllegalArgumentException.
            intent.setDataAndType(FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName()+".provider", dwldsPath),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv"));
            // Lets the app chosen to view the file read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,1,intent,PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "name", importance);
            Notification notification = new Notification.Builder(mContext, CHANNEL_ID).setContentTitle("File downloaded").setContentIntent(contentIntent).setChannelId(CHANNEL_ID).setSmallIcon(R.drawable.ic_stat_name).build();
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
                // The content intent opens the downloaded file when the notification is tapped
                int NOTIFY_ID = 1;
                // The fixed id 1 makes each download replace the previous download notification
                // instead of adding another one.
                notificationManager.notify(NOTIFY_ID, notification);
            }
        }
    }
    private static void cancelNotification(NotificationManager notifManager) {
        // Uses the same id 1 that the download notification is posted with.
        notifManager.cancel(1);
    }
}

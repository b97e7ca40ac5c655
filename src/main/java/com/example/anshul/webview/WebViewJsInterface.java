/*
 * Bridges a page running in a WebView to the app. The page calls the @JavascriptInterface methods
 * to hand over credentials, cookies, tokens, preferences and alert lists, and the class answers by
 * calling page JavaScript through WebViewUtils. Login progress is kept as an integer State in msp,
 * next to a Counter that nearly every call resets to 0. The expected login order is askLogin, then
 * setCredentials, then setCookie or setToken, which turns the pending credentials into saved ones.
 * newAlerts turns a JSON array into notifications and spoken text according to the stored sound,
 * alert and language settings.
 */
package com.example.anshul.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebViewJsInterface {

    private WebView webView;
    private Context context;
    private MySharedPreferences msp;
    /**
     * Credentials from the last setCredentials call, held only in memory until setCookie or
     * setToken saves them while State is 2.
     */
    private String tempUserName = "";
    private String tempUserPass = "";

    public WebViewJsInterface(Context context, WebView webView) {
        this.webView = webView;
        this.context = context;
        msp = new MySharedPreferences(context);

        // Each new instance restarts at State 0, so State 2 can only come from setCredentials on
        // this instance, which also fills the temp fields.
        setState(0);
        setCounter(0);
    }

    @JavascriptInterface
    public void askLogin() {
        Log.d("ptttLog","askLogin");

        // Both values are null when nothing was saved, and they are passed to signInFromAndroid as
        // they are.
        String userName = msp.getStringFromSharedPrefernces("LastLoginUserName", null);
        String userPass = msp.getStringFromSharedPrefernces("LastLoginPassword", null);

        Log.d("ptttLog", "signInFromAndroid" + userName);
        String script = WebViewUtils.formatScript("signInFromAndroid", new String[]{userName, userPass});
        WebViewUtils.callJavaScriptFunction(webView, script);

        // State 1 needs a saved non-empty user name and a non-null password; otherwise State keeps
        // its current value.
        if (userName != null && userPass != null && !userName.equals(""))
            setState(1); // can move to Login State
        setCounter(0);
    }

    @JavascriptInterface
    public void setCookie(String cookie) {
        Log.d("ptttLog","setCookie");

        msp.putStringIntoSharedPrefernces("Cookie", cookie);
        // State 2 means setCredentials ran with a user name, so this sign-in result confirms those
        // credentials and they become the last login.
        if (getState() == 2) {
            msp.putStringIntoSharedPrefernces("LastLoginUserName", tempUserName);
            msp.putStringIntoSharedPrefernces("LastLoginPassword", tempUserPass);
        }
        setState(3); // move to User is Connected
        setCounter(0);
    }

    @JavascriptInterface
    public void setToken(String token) {
        Log.d("ptttLog","setToken");
        // Same flow as setCookie, except the value is stored under TOKEN.
        msp.putStringIntoSharedPrefernces("TOKEN", token);
        if (getState() == 2) {
            msp.putStringIntoSharedPrefernces("LastLoginUserName", tempUserName);
            msp.putStringIntoSharedPrefernces("LastLoginPassword", tempUserPass);
        }
        setState(3); // move to User is Connected
        setCounter(0);
    }

    @JavascriptInterface
    public void setCredentials(String userName, String userPass) {
        Log.d("ptttLog","setCredentials | userName= " + userName + ".");

        tempUserName = userName;
        tempUserPass = userPass;
        // A null user name is the sign-out signal: the saved login and cookie are cleared, the
        // host is set to "NA", and the app returns to DomainActivity.
        if (userName == null) {
            setState(0); // move to login state
            msp.putStringIntoSharedPrefernces("LastLoginUserName", null);
            msp.putStringIntoSharedPrefernces("LastLoginPassword", null);
            msp.putStringIntoSharedPrefernces("Cookie", null);
            msp.putStringIntoSharedPrefernces("KEY_HOST", "NA");

            ((Activity) context).finish();
            Intent intent = new Intent(context, DomainActivity.class);
            ((Activity) context).startActivity(intent);

        } else {
            setState(2); // means user try to connected but didn't actually.
        }
        setCounter(0);
    }

    @JavascriptInterface
    public void Ping() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm:ss");
        String date = dateFormat.format(new Date(System.currentTimeMillis()));
        // The stored text is "Ping: " followed by day/month hour:minute:second, then a newline and
        // "State: " with the current number.
        msp.putStringIntoSharedPrefernces("KEY_PING_DATA", "Ping: " + date + "\nState: " + getState());
        // Only in State 4 does a ping reset Counter; in every other state Counter is left
        // untouched.
        if (getState() == 4) {
            setCounter(0);
        }
    }

    @JavascriptInterface
    public void Error(String errorText, int errorCode) {
        Log.d("ptttLog","Error");
        // An error code of 0 is only logged; any other code shows a short toast with the error
        // text.
        if (errorCode != 0) {
            Toast.makeText(context, "Error " + errorText, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void setPreferences(String sound, String host, String alert, String language) {
        Log.d("ptttLog","setPreferences:");
        // Null or empty arguments leave the stored setting unchanged, so the page can change one
        // setting by passing "" for the others.
        if (sound != null && !sound.equals("")) {
            msp.putStringIntoSharedPrefernces("KEY_SOUND", sound);
            Log.d("ptttLog", "sound=" + sound);
        }

        if (host != null && !host.equals("")) {
            msp.putStringIntoSharedPrefernces("KEY_HOST", host);
            Log.d("ptttLog", "host=" + host);
        }

        if (alert != null && !alert.equals("")) {
            msp.putStringIntoSharedPrefernces("KEY_ALERT", alert);
            Log.d("ptttLog", "alert=" + alert);
        }

        if (language != null && !language.equals("")) {
            msp.putStringIntoSharedPrefernces("KEY_LANG", language);
            Log.d("ptttLog", "language=" + language);
        }
    }

    private void setCounter(int counter) {
        msp.putIntIntoSharedPrefernces("Counter", counter);
    }

    private int getState() {
        return msp.getIntFromSharedPrefernces("State", 0);
    }

    private void setState(int state) {
        msp.putIntIntoSharedPrefernces("State", state);
    }

    /**
     * Maps a language code from KEY_LANG to the spoken prefix word; codes not in the map, such as
     * "pt", give null.
     */
    private String getAlert(String lang) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("en", "Alert");
        map.put("fr", "Alerte");
        map.put("es", "Alerta");
        map.put("de", "warnen");
        map.put("it", "avvertire");
        map.put("zh", "警报");
        map.put("heb", "התראה");

        return map.get(lang);
    }

    @JavascriptInterface
    public void newAlerts(String input) {
        Log.d("ptttLog", "newAlerts");
        Log.d("newAlert", "json=" + input);

        // Speech is reset when the stored language differs from the one MyTextToSpeechV3 reports,
        // so the next utterance uses the new language.
        String lang = msp.getStringFromSharedPrefernces("KEY_LANG", "en");
        Log.d("ptttgson", "A: |" + lang + "|" + MyTextToSpeechV3.getLang() + "|");
        if(!lang.equals(MyTextToSpeechV3.getLang())){
            MyTextToSpeechV3.reset();
        }


        Gson gson = new Gson();
        Alert[] pojo = gson.fromJson(input, Alert[].class);
        // Gson turns "[]" into an empty array, so empty input does nothing.
        if(!input.equals("[]") && pojo.length>0) {

            for (int i = 0; i < pojo.length; i++) {
                Log.d("pttt", "alert status= " + pojo[i].getStatus());
                // The max date is updated for every alert, whatever its status.
                AlertsManagerPro.setMaxDate(pojo[i].getDate(), pojo[i].getTime()); // update max date
                // Statuses 0, 1 and 6 announce an alert, but only once per alert id and only when
                // KEY_ALERT is "on", which is also the default.
                if (pojo[i].getStatus() == 0 || pojo[i].getStatus() == 1 || pojo[i].getStatus() == 6) {
                    if (!AlertsManagerPro.isAlertExist(pojo[i].getAlertId()) &&
                            msp.getStringFromSharedPrefernces("KEY_ALERT", "on").equals("on")) {
                        // KEY_SOUND defaults to "voice". "beep" or "both" pass true to
                        // showNotification and anything else passes false, while "voice" or "both"
                        // also speak. For example, "both" gives a notification with true plus
                        // speech, and "beep" gives no speech.
                        if (msp.getStringFromSharedPrefernces("KEY_SOUND", "voice").equals("beep") ||
                                msp.getStringFromSharedPrefernces("KEY_SOUND", "voice").equals("both")) {
                            NotificationManagerPro.showNotification(pojo[i], AlertsManagerPro.insertNewAlert(pojo[i].getAlertId()),
                                    true);
                        } else {
                            NotificationManagerPro.showNotification(pojo[i], AlertsManagerPro.insertNewAlert(pojo[i].getAlertId()),
                                    false);

                        }
                        if (msp.getStringFromSharedPrefernces("KEY_SOUND", "voice").equals("voice") ||
                                msp.getStringFromSharedPrefernces("KEY_SOUND", "voice").equals("both")) {
                            Log.d("ptttAlerts", "B: |" + pojo[i].PatientName+"|" + pojo[i].Description +"|");
                            // The spoken line is the localized alert word, "! ", the patient name,
                            // ", " and the title; with "fr" it starts "Alerte! ".
                            MyTextToSpeechV3.speak(getAlert(lang) + "! " + pojo[i].getPatientName() +
                                    ", " + pojo[i].getTitle());
                        }
                    }
                } if(pojo[i].getStatus() == 2){
                    NotificationManagerPro.removeIfExist(AlertsManagerPro.removeAlert(pojo[i].getAlertId()));
                } if (pojo[i].getStatus() == 3) {
                    NotificationManagerPro.removeIfExist(AlertsManagerPro.removeAlert(pojo[i].getAlertId()));
                }
            }
        }
    }
}

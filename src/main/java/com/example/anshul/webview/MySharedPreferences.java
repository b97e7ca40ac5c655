package com.example.anshul.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MySharedPreferences {
    private final SharedPreferences prefs;

    public MySharedPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getStringFromSharedPrefernces(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putStringIntoSharedPrefernces(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getIntFromSharedPrefernces(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putIntIntoSharedPrefernces(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBooleanFromSharedPreferences(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBooleanIntoSharedPrefernces(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLongFromSharedPreferences(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void putLongIntoSharedPrefernces(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}

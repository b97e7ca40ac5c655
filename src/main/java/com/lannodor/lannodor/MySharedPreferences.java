/*
 * Wraps the app's default SharedPreferences with typed get and put helpers, plus saving and
 * loading a string map as one JSON string. Each typed put opens a new editor, keeps it in the
 * editor field and ends with apply, which writes asynchronously. Getters return the given default
 * when the key is absent.
 */
package com.lannodor.lannodor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class MySharedPreferences {
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    MySharedPreferences(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    String getStringFromSharedPrefernces(String namekey, String defaultString) {
        return prefs.getString(namekey, defaultString);
    }

    void putStringIntoSharedPrefernces ( String namekey,String namevalue) {
        editor = prefs.edit();
        editor.putString(namekey, namevalue);
        editor.apply();
    }

    void putBooleanIntoSharedPrefernces ( String namekey, boolean namevalue) {
        editor = prefs.edit();
        editor.putBoolean(namekey, namevalue);
        editor.apply();
    }

    boolean getBooleanFromSharedPrefernces(String namekey, boolean defaultbool) {
        return prefs.getBoolean(namekey, defaultbool);
    }

    void putIbtIntToSharedPrefernces(String namekey, int namevalue) {
        editor = prefs.edit();
        editor.putInt(namekey, namevalue);
        editor.apply();
    }

    int getIntFromSharedPrefernces(String namekey, int defaultInt) {
        return prefs.getInt(namekey, defaultInt);
    }

    // Stores the map as a JSON string
    void SharedPreferncesSaveMap(String namekey, Map<String,String> inputMap){
        if(prefs != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            editor = prefs.edit();
            // The old value is removed and applied first. The new string is then put on the same
            // editor and committed synchronously, so it is on disk when this returns. For example,
            // a map {a=1} is stored as the string {"a":"1"}.
            editor.remove(namekey).apply();
            editor.putString(namekey, jsonString);
            editor.commit();
        }
    }

    // Reads a map stored as a JSON string
    Map<String,String> SharedPreferncesLoadMap(String namekey){
        Map<String,String> outputMap = new HashMap<>();
        try{
            SharedPreferences pSharedPref = prefs;
            if (pSharedPref != null){
                // A missing key yields "{}" and therefore an empty map. Malformed JSON is caught
                // below and also gives an empty map.
                String jsonString = pSharedPref.getString(namekey, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    // A non-string JSON value throws ClassCastException, which is caught below, so
                    // the returned map holds only the entries read before that value.
                    String value = (String) jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputMap;
    }
}

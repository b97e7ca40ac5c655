/*
 * Same id list and latest-date logic as AlertsManager, but all state is static and shared across
 * the process. initHelper creates the single instance only on its first call. The private
 * constructor ignores its Context and resets indexer and the id list. The static methods work on
 * the shared list whether or not initHelper has run. Only getLastDate is an instance method, so it
 * needs the instance returned by initHelper, yet it reads the same static lastDate.
 */
package com.example.anshul.webview;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AlertsManagerPro {

    static final int NOTIFICATION_SIZE = 5;//Set the size() of the arrayList
    static int indexer;
    static ArrayList<String> ids = new ArrayList<String>();

    static String lastDate = "1970-01-01T00:00:00.000Z";

    /**
     * Set on the first initHelper call and returned unchanged after that.
     */
    private static AlertsManagerPro instance = null;

    private AlertsManagerPro(Context context) {
        // Runs once, since initHelper builds the instance only while instance is null.
        indexer = 0;
        ids = new ArrayList<String>();
    }


    public static AlertsManagerPro initHelper(Context context) {
        if (instance == null) {
            instance = new AlertsManagerPro(context);
        }
        return instance;
    }

    public static int insertNewAlert(String id) {
        Log.d("pttt", "ID= " + id);
        // With ids a–f, a new id clears slot indexer, moves indexer forward modulo the list size,
        // and then takes that freed slot. Returns -1 for an id already present.
        if (ids.size() > NOTIFICATION_SIZE && !ids.contains(null)) {
            ids.set(indexer, null);    //delete the oldest notification, its index goes to the new one
            indexer = (indexer + 1) % ids.size();
        }
        if (!isAlertExist(id)) {//The ID is unique
            //insert to the array, in the place of a deleted one if there is one
            if (ids.contains(null)) ids.set(ids.indexOf(null), id);
            else ids.add(id);
            return ids.indexOf(id);    //return the index in the array
        } else {     //The iD is not unique
            return -1;
        }
    }

    public static boolean isAlertExist(String id) {
        //Check whenever the id is exist in the array or not
        for (int i = 0; i < ids.size(); i++) {
            if (id.equals(ids.get(i))) {
                return true;
            }
        }
        return false;
    }

    public static int removeAlert(String id) {
        for (int i = 0; i < ids.size(); i++) {
            if (id.equals(ids.get(i))) {
                // Clearing the slot instead of removing it keeps later indexes stable; the next
                // insert reuses the slot.
                ids.set(i, null);    //the later alerts keep their indexes
                return i;
            }
        }
        return -1;
    }

    public static void setMaxDate(String date1, String date2) {
        Date lastDateObj = null, date1Obj = null, date2Obj = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        try {
            date1Obj = simpleDateFormat.parse(date1);
            date2Obj = simpleDateFormat.parse(date2);
            lastDateObj = simpleDateFormat.parse(lastDate);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        // lastDate changes only when the later of the two dates is newer than it, and then takes
        // that later date's original string.
        if (date1Obj.getTime() > lastDateObj.getTime() || date2Obj.getTime() > lastDateObj.getTime()) {//check it it is bigger than last date, if so , we need to set it
            if (date1Obj.getTime() >= date2Obj.getTime()) {
                lastDate = date1;
            } else {
                lastDate = date2;
            }
        }
    }

    public String getLastDate() {
        return lastDate;
    }

}

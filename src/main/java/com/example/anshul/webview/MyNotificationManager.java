/*
 * Static helpers that post and cancel system notifications keyed by an int id. The Alert variant
 * builds its title from the id and alert title, uses the patient name as text, picks a large icon
 * from the alert's icon code, and plays the default notification tone only on request. The generic
 * variant takes title, text and icon resources directly and always plays the tone. Both open
 * WebCActivity when tapped and notify under the given id, so posting the same id again replaces
 * the notification and removeIfExist cancels it.
 */
package com.example.anshul.webview;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

public final class MyNotificationManager {

    static int counter=0;
    Context context;
    /**
     * shows notification
     * @param context
     * @param alert
     * @param id
     * @param sound
     */
    public static void showNotification(Context context, Alert alert,int id, boolean sound) {
        Log.d("pttt","showNotification= "+id);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null URI leaves the notification silent.
        Uri soundUri = (sound? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION):null);
        long when = System.currentTimeMillis();
        // For example, id 7 and title "High HR" give "7 High HR", which is used as the content
        // title below.
        String tickerText = "" + id + " "+alert.getTitle();
        String contentTitle = alert.getPatientName();
        Log.d("pttt",""+alert.getTitle()+"/"+alert.getPatientName());
        // Default large icon, kept when the icon code matches none of the codes below.
        int largeIcon = R.drawable.vitals6;
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), largeIcon);

        // getIcon() is dereferenced here, so a null icon code throws NullPointerException to the
        // caller.
        if(alert.getIcon().equals("hr")){
            icon= BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_hr);
        }else if(alert.getIcon().equals("hrv")){
            icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_hrv);
        }else if(alert.getIcon().equals("head")){
            icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_head);
        }else if(alert.getIcon().equals("rr")){
            icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_rr);
        }else if(alert.getIcon().equals("fall")){
            icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_fall);
        }else if(alert.getIcon().equals("tback")){
            icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_tback);
        }else if(alert.getIcon().equals("tright")){
            icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_tright);
        }else if(alert.getIcon().equals("tleft")){
            icon=BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_tleft);
        }

        Intent notificationIntent = new Intent(context, WebCActivity.class);
        PendingIntent contentIntent;
        // Using the notification id as the request code keeps each notification's PendingIntent
        // distinct, even though all of them share the same target Intent.
        contentIntent = PendingIntent.getActivity(context,id, notificationIntent, 0);

        Notification notification;

        // The ticker text here is fixed and does not depend on the alert.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(tickerText)
                .setContentText(contentTitle)
                .setSmallIcon(R.drawable.logo_s) // required
                .setContentIntent(contentIntent)
                .setWhen(when)
                .setTicker("Hello")
                .setLargeIcon(icon)
                .setSound(soundUri)  // Sound
                .setAutoCancel(true);  // Dismiss From The Notification Bar After It's Pressed
        notification = builder.build();
        // Posting under an id already showing replaces that notification rather than adding a
        // second one.
        notificationManager.notify(id, notification);
    }

    /**
     * shows notification with sound
     * @param context
     * @param id
     * @param contentTitle
     * @param contentText
     * @param largeIcon
     * @param smallIcon
     */
    public static void showNotification(Context context,int id ,
                                        String contentTitle, String contentText  ,int largeIcon, int smallIcon) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();
        // For example, title "A" and text "B" give the ticker "A B".
        String tickerText=contentTitle+" "+contentText;
        Intent notificationIntent = new Intent(context, WebCActivity.class);
        PendingIntent contentIntent;
        contentIntent = PendingIntent.getActivity(context,id, notificationIntent, 0);
        Notification notification ;

        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(smallIcon) // required
                .setContentIntent(contentIntent)
                .setWhen(when)
                .setTicker(tickerText)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))  // Sound
                .setAutoCancel(true);  // Dismiss From The Notification Bar After It's Pressed
        notification = builder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * remove notification from notification center
     * @param context
     * @param id
     */
    public static void removeIfExist(Context context, int id) {
        Log.d("pttt","removeIfExist= "+id);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing has no effect.
        notificationManager.cancel(id);
    }

}

/*
 * Posts and cancels status-bar notifications through the device NotificationManager, using a
 * Context kept in a static field. initHelper must run once before any other method, because every
 * static method reads that field and nothing else sets it. The Alert overload builds the title
 * from the id and the alert title, uses the patient name as text, picks the large icon from the
 * alert's icon code, and plays the default sound only when asked. The second overload takes title,
 * text and both icon resources from the caller. Both pass the id as the PendingIntent request code
 * and the notification id, so removeIfExist with the same id cancels what they posted.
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

public final class NotificationManagerPro {
    /**
     * Single shared instance; the static methods never read it, they only depend on the context
     * field its constructor sets.
     */
    private static NotificationManagerPro instance;
    /**
     * Shared by all static methods; it stays null until initHelper has run once.
     */
    private static Context context;
    private static int counter=0;

    /**
     * Creates the instance, and so stores the Context, only on the first call; later calls return
     * the same instance and their Context argument is never stored.
     */
    public static NotificationManagerPro initHelper(Context context){
        if (instance==null)
            instance =new NotificationManagerPro(context);
        return instance;
    }

    //-------------------------------------------------------------

    private NotificationManagerPro(Context context){
        NotificationManagerPro.context =context;
    }

    /**
     * Posts the notification for one alert under the given id; when isFirstNotificationFromUser is
     * false the sound is null and the notification is silent.
     */
    public static void showNotification(Alert alert, int id, boolean isFirstNotificationFromUser){
        Log.d("pttt","showNotification= "+id);


        // get NotificationManager Of Device
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sound
        Uri soundUri = isFirstNotificationFromUser ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;

        // Icon = default Icon . icon should be at RES
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.vitals6);

        // Time
        Long when = System.currentTimeMillis();

        // Title
        String txtTitle = id + " " + alert.getTitle();

        // Content
        String txtContent =  alert.getPatientName();

        Log.d("pttt",alert.getTitle()+"/"+alert.getPatientName());
        // PendingIntent : The intent to execute when the notification is clicked
        Intent notifyIntent = new Intent(context, WebCActivity.class);

        // Using id as the request code gives each id its own PendingIntent, each opening
        // WebCActivity when tapped.
        PendingIntent pending = PendingIntent.getActivity(context, id, notifyIntent, 0);

        // The icon code picks the large icon, for example "rr" gives icon_rr; an unmatched code
        // keeps the vitals6 image decoded above, and the code must be non-null since equals is
        // called on it.
        if (alert.getIcon().equals("hr")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_hr);

        } else if (alert.getIcon().equals("hrv")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_hrv);

        }else if (alert.getIcon().equals("head")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_head);

        }else if (alert.getIcon().equals("rr")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_rr);

        }else if (alert.getIcon().equals("fall")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_fall);

        }else if (alert.getIcon().equals("tback")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tback);

        }else if (alert.getIcon().equals("tright")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tright);

        }else if (alert.getIcon().equals("tleft")) {
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tleft);

        }

        // build & deploy notification
        Notification notif = new Notification.Builder(context).setContentTitle(txtTitle).setContentText(
                txtContent).setSmallIcon(R.drawable.logo_s).setContentIntent(pending).setWhen(when)
                .setTicker("Hello").setLargeIcon(icon).setSound(soundUri).setAutoCancel(true).build();

        // Posting again with an id already shown replaces that notification instead of adding a
        // second; auto-cancel removes it once tapped.
        nm.notify(id, notif);

    }

    /**
     * Builds the same kind of notification without an Alert: the ticker joins title and detail
     * text, the icons come from the caller's resource ids, and the default sound always plays.
     */
    public static void showNotification(int id,
                                        String title,
                                        String detailedInfo,
                                        int iconBig,
                                        int iconSmall)
    {

        // get NotificationManager Of Device
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Time
        Long when = System.currentTimeMillis();

        // Ticker
        String txtTicker = title + " " + detailedInfo;

        // Content
        String txtContent =  detailedInfo;

        // PendingIntent : The intent to execute when the notification is clicked
        Intent notifyIntent = new Intent(context, WebCActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, id, notifyIntent, 0);

        Notification notif = new Notification.Builder(context).setContentTitle(title).setContentText(
                txtContent).setSmallIcon(iconSmall).setContentIntent(pending).setWhen(when)
                .setTicker(txtTicker)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconBig))
                .setSound(soundUri).setAutoCancel(true).build();


        nm.notify(id, notif);
    }

    /**
     * Cancels the notification posted under alertId; if none is shown under that id, the call has
     * no effect.
     */
    public static void removeIfExist(int alertId){

        Log.d("pttt","removeIfExist= "+alertId);
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(alertId);
    }

}

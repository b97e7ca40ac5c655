/*
 * Builds, posts and cancels app notifications on one silent channel. Each instance keeps the
 * application context, refreshes the static channel ID and group name from resources, and
 * registers the channel before any notify call, so every method posts to an existing channel.
 * Notification IDs come from the current day and time, and tapping any notification opens
 * MainActivity in a fresh task. One variant adds an action button that broadcasts to
 * MyBroadcastReceiver. The static ClearNotification methods cancel without an instance, so they
 * skip channel setup.
 */
package com.lannodor.lannodor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

class MyNotification {

    /**
     * This is the extra key under which the action broadcast carries the ID of the notification it
     * belongs to.
     */
    static final String EXTRA_NOTIFICATION_ID = "notification id";
    private final NotificationManagerCompat notificationManager;
    private final Context mContext;
    /**
     * These are static and overwritten by every constructor, so all instances share the values
     * most recently read from resources.
     */
    private static String CHANNEL_ID;
    private static String GROUP;

    MyNotification(Context context) {
        this.mContext = context.getApplicationContext();
        CHANNEL_ID = context.getString(R.string.notifications_channel_id);
        GROUP = context.getString(R.string.notifications_group);
        CreateNotificationChannel();
        notificationManager = NotificationManagerCompat.from(mContext);
    }

    /**
     * Formats the current time as ddHHmmss and parses it; for example, day 5 at 14:03:27 gives
     * 5140327, and the largest value, 31235959, fits in an int. Calls within the same second
     * return the same ID, so a later notification with it replaces the earlier one, and IDs repeat
     * from month to month.
     */
    private int createID(){
        Date date = new Date();
        @SuppressLint("SimpleDateFormat") String id = new SimpleDateFormat("ddHHmmss", Locale.US).format(date);
        return Integer.parseInt(id);
    }

    void ClearAllNotifications(){
        notificationManager.cancelAll();
    }

    private void CreateNotificationChannel() {
        String channelName = mContext.getString(R.string.channel_name);
        String channelDescription = mContext.getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
        channel.setDescription(channelDescription);
        // A null sound makes every notification posted on this channel silent.
        channel.setSound(null, null);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = Objects.requireNonNull(mContext.getSystemService(NotificationManager.class));
        notificationManager.createNotificationChannel(channel);
    }

    void SendNotificationWithAction(String title, String message, String linkActionText) {
        int notificationId = createID();
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Every method uses request code 0 with the same intent, so all content taps resolve to
        // one equivalent PendingIntent that opens MainActivity with its task cleared.
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The action string serves both as the button label and as the broadcast action, so the
        // receiver can tell which action was chosen from the action alone.
        Intent actionIntent = new Intent(mContext, MyBroadcastReceiver.class)
                .setAction(linkActionText)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        // Using notificationId as the request code keeps each notification's broadcast
        // PendingIntent distinct. FLAG_UPDATE_CURRENT therefore only refreshes the extras of an
        // intent with the same ID.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
                mContext, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .addAction(R.drawable.ic_stat_name, linkActionText, actionPendingIntent);

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Posts a high-priority message in GROUP under a fresh time-based ID, then a group summary
     * under groupId. All messages share the one group key; groupId only picks which summary slot
     * is replaced.
     */
    void SendPushNotification(String title, String message, int groupId, String iconStr){
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The large icon is resolved in two steps: a drawable bundled under iconStr is tried
        // first, then a PNG downloaded from the host. If both fail, the notification simply has no
        // large icon.
        Bitmap icon = null;
        if (iconStr != null) {
            icon = BitmapFactory.decodeResource(mContext.getResources(),mContext.getResources().getIdentifier(iconStr, "drawable", mContext.getPackageName()));
            if (icon==null) {
                // Icon is not bundled; download it from the host
                try {
                    // A non-empty stored host key selects a host built from the trimmed key;
                    // otherwise the HostUrl resource is used. The icon URL is host + pushFolder +
                    // iconStr + ".png", so iconStr "fire" ends in pushFolder followed by
                    // "fire.png".
                    String hostKey = new MySharedPreferences(mContext).getStringFromSharedPrefernces(mContext.getResources().getString(R.string.hostKey), "");
                    String HostUrl;
                    if (hostKey.length()>0) {
                        HostUrl = "https://" + hostKey.trim() + ".alerts-host.example";
                    } else {
                        HostUrl = mContext.getResources().getString(R.string.HostUrl);
                    }
                    try (InputStream in = new URL(HostUrl +
                            mContext.getResources().getString(R.string.pushFolder) + iconStr + ".png").openStream()) {
                        // The download runs on the calling thread, and try-with-resources closes
                        // the stream even if decoding fails. A response that is not a decodable
                        // image leaves icon null.
                        icon = BitmapFactory.decodeStream(in);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Notification newMessageNotification = new NotificationCompat.Builder(mContext,CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(message)
                .setGroup(GROUP)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(icon)
                .build();
        // The summary lets the system bundle the grouped messages. It is posted after the message,
        // and reusing groupId replaces the existing summary rather than adding another.
        Notification summaryNotification = new NotificationCompat.Builder(mContext,CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setGroup(GROUP)
                .setGroupSummary(true)
                .build();
        notificationManager.notify(createID(), newMessageNotification);
        notificationManager.notify(groupId, summaryNotification);
    }

    /**
     * Works like SendPushNotification but without the summary or icon: it uses default priority,
     * message category and private lock-screen visibility, in the same group.
     */
    void SendNotification(String title, String message) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(
                mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent)
                        .setCategory(Notification.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setGroup(GROUP)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(createID(), builder.build());
    }

    /**
     * Static, so a receiver can cancel a single notification, such as one identified by the ID
     * under EXTRA_NOTIFICATION_ID, without constructing an instance or creating the channel.
     */
    static void ClearNotification(Context context, int id) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
        notificationManager.cancel(id);
    }

    static void ClearNotification(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());
        notificationManager.cancelAll();
    }
}

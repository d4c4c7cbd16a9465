/*
 * Posts and cancels status-bar notifications that open one of two activities: id 100 opens
 * FuelRecord and id 200 opens ChargingLoop. The lazily created single instance registers the
 * FuelNotify channel once in its constructor, and every notification is built on that channel.
 * Callers go through startNotification and stopNotification, which reject any other id before the
 * private show and cancel helpers run. The notification id is also the key used to cancel it.
 */
package com.vivo.talvebex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.vivo.talvebex.fuelrecord.FuelRecord;
import com.vivo.talvebex.test.ChargingLoop;

import vivo.util.VLog;

public class FuelNotifier {
    private static volatile FuelNotifier instance = null;
    private NotificationManager notificationManager;
    private Context context;

    /**
     * Notification channels need API 26 or later; registering a channel id that already exists
     * keeps the settings the user changed, so this can run on every process start.
     */
    private FuelNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel mChannel;
        String NOTIFY_CHANNEL_ID = "FuelNotify";
        mChannel = new NotificationChannel(NOTIFY_CHANNEL_ID,
                NOTIFY_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription("TalveBexNotify");
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * The Context given by the first caller is kept for the life of the process.
     */
    public static FuelNotifier getInstance(Context context) {
        if (instance == null) {
            synchronized (FuelNotifier.class) {
                if (instance == null) {
                    instance = new FuelNotifier(context);
                }
            }
        }

        return instance;
    }

    public void startNotification(int notificationId) {
        // Only ids 100 and 200 have a matching branch in showNotification; any other id is logged
        // and dropped here.
        if (notificationId != 100 &&
                notificationId != 200) {
            VLog.d("TalveBex", "start: notify id error");
            return;
        }
        showNotification(notificationId);
    }

    public void stopNotification(int notificationId) {
        if (notificationId != 100 &&
                notificationId != 200) {
            VLog.d("TalveBex", "stop: notify id error");
            return;
        }

        cancelNotification(notificationId);
    }

    /**
     * Posting under an id that is already shown replaces that notification instead of adding a
     * second one.
     */
    private void showNotification(int notificationId) {
        Notification.Builder builder = new Notification.Builder(context, "FuelNotify");
        switch (notificationId) {
            case 100:
                builder.setTicker("FuelRecord");
                builder.setContentTitle("FuelRecord");
                builder.setContentText("show FuelRecord");
                builder.setSmallIcon(R.drawable.ic_record);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setWhen(System.currentTimeMillis());
                Intent fuelRecord = new Intent(context, FuelRecord.class);
                PendingIntent fuelRecordPendingIntent;
                // From Android 12 (API level S) a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is used there; older releases take FLAG_UPDATE_CURRENT, which
                // refreshes the extras of an existing matching PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    fuelRecordPendingIntent = PendingIntent.
                            getActivity(context, 0, fuelRecord, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    fuelRecordPendingIntent = PendingIntent
                            .getActivity(context, 0, fuelRecord, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                builder.setContentIntent(fuelRecordPendingIntent);
                break;
            case 200:
                builder.setTicker("ChargingLoop");
                builder.setContentTitle("ChargingLoop");
                builder.setContentText("show ChargingLoop");
                builder.setSmallIcon(R.drawable.ic_loop);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setWhen(System.currentTimeMillis());
                Intent chargingLoop = new Intent(context, ChargingLoop.class);
                PendingIntent chargingLoopPendingIntent;
                // Both branches pass request code 0, but the intents target different activities,
                // so the two PendingIntents stay distinct and neither replaces the other.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    chargingLoopPendingIntent = PendingIntent.
                            getActivity(context, 0, chargingLoop, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    chargingLoopPendingIntent = PendingIntent
                            .getActivity(context, 0, chargingLoop, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                builder.setContentIntent(chargingLoopPendingIntent);
                break;
            default:
                break;
        }
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Cancelling an id that is not currently shown has no effect.
     */
    private void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
    }

}

/*
 * Posts and cancels two fixed notifications on the FuelNotify channel: id 100 opens the FuelRecord
 * activity and id 200 opens ChargeLoopController. The action code passed to startNotify or
 * stopNotify doubles as the notification id, so stopping with the same code removes the matching
 * notification. Any other code is only logged.
 */
package com.vivo.talvebex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.vivo.talvebex.fuelrecord.FuelRecord;

import vivo.util.VLog;

public class NotifyHelper {
    private static volatile NotifyHelper instance = null;

    private Context context;
    private NotificationManager notificationManager;

    /**
     * The channel is created once with the singleton, before any notification is posted; the
     * builder in postNotification refers to it by its id.
     */
    private NotifyHelper(Context ctx) {
        context = ctx;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel("FuelNotify", "FuelNotify", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription("TalveBexNotify");
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Only startNotify calls this, and it passes 100 or 200, so the default branch is not reached
     * from there.
     */
    private void postNotification(int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "FuelNotify");
        Notification notification;
        Intent intent;
        switch (id) {
            case 100:
                builder.setTicker("FuelRecord");
                builder.setContentTitle("FuelRecord");
                builder.setContentText("show FuelRecord");
                builder.setSmallIcon(R.drawable.ic_record);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setWhen(System.currentTimeMillis());
                intent = new Intent(context, FuelRecord.class);
                // Both cases use request code 0, but their intents target different activities, so
                // they yield separate PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing
                // one.
                PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(pi);
                break;
            case 200:
                builder.setTicker("ChargingLoop");
                builder.setContentTitle("ChargingLoop");
                builder.setContentText("show ChargingLoop");
                builder.setSmallIcon(R.drawable.ic_loop);
                builder.setPriority(Notification.PRIORITY_DEFAULT);
                builder.setWhen(System.currentTimeMillis());
                intent = new Intent(context, ChargeLoopController.class);
                pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(pi);
                break;
            default:
                break;
        }
        notification = builder.build();
        // Posting again with the same id replaces the earlier notification rather than adding a
        // second one.
        notificationManager.notify(id, notification);
    }

    /**
     * The first caller's Context is kept; later arguments are ignored.
     */
    public static NotifyHelper getInstance(Context ctx) {
        if (instance == null) {
            synchronized (NotifyHelper.class) {
                if (instance == null) {
                    instance = new NotifyHelper(ctx);
                }
            }
        }
        return instance;
    }

    private void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public void startNotify(int action) {
        if (action == 100 || action == 200) {
            postNotification(action);
        } else {
            VLog.d("TalveBex", "start: notify id error");
        }
    }

    public void stopNotify(int action) {
        if (action == 100 || action == 200) {
            cancelNotification(action);
        } else {
            VLog.d("TalveBex", "stop: notify id error");
        }
    }
}// end of NotifyHelper

package com.vivo.tips.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Tips app's (com.vivo.Tips) guide service, bound with action
 * com.vivo.tips.service.HelpGuide. On com.vivo.helpguide.ITipsHelpGuideAidl it answers
 * transaction 1 (id, title, content, caller package, caller version) by posting the guide
 * notification for the caller and replying true, and transaction 2 (id, caller package) by
 * cancelling it. A tap on the notification sends com.vivo.Tips.ACTION_JUMP_COMPLETE to the caller.
 */
public class HelpGuideService extends Service {
    public static final String ACTION = "com.vivo.tips.service.HelpGuide";
    public static final String DESCRIPTOR = "com.vivo.helpguide.ITipsHelpGuideAidl";
    public static final String CHANNEL = "tips_help_guide";
    public static final String ACTION_JUMP_COMPLETE = "com.vivo.Tips.ACTION_JUMP_COMPLETE";

    @Override
    public IBinder onBind(Intent intent) {
        return new GuideBinder(this);
    }

    /** The tag the guide of a caller package is posted under, so ids of different callers don't meet. */
    public static String tag(String pkg) {
        return "tips_guide:" + pkg;
    }

    static final class GuideBinder extends Binder {
        private final Context context;

        GuideBinder(Context context) {
            this.context = context;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    int id = data.readInt();
                    String title = data.readString();
                    String content = data.readString();
                    String pkg = data.readString();
                    data.readString(); // caller version
                    boolean shown = show(id, title, content, pkg);
                    reply.writeNoException();
                    reply.writeInt(shown ? 1 : 0);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    int id = data.readInt();
                    String pkg = data.readString();
                    manager().cancel(tag(pkg), id);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private NotificationManager manager() {
            return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        private boolean show(int id, String title, String content, String pkg) {
            NotificationManager nm = manager();
            if (nm == null || pkg == null || !nm.areNotificationsEnabled()) {
                return false;
            }
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Tips",
                    NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent tap = PendingIntent.getBroadcast(context, id,
                    new Intent(ACTION_JUMP_COMPLETE).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(tap)
                    .setAutoCancel(true)
                    .build();
            nm.notify(tag(pkg), id, n);
            return true;
        }
    }
}

/*
 * Posts and cancels battery warning notifications under fixed ids; each show method picks an id, a
 * title string and a suggestion string. Persistent warnings go through sendNotification as ongoing
 * notifications on a high-importance channel with sound and vibration off. The two overlay methods
 * show a short-lived notification through sendTimedNotification, which schedules a restore on the
 * main looper five seconds later. That restore removes the notification and, if power is still
 * connected, reposts the ongoing warning under its ongoing id. sPendingRestores lets
 * cancelNotifications find and drop a scheduled restore by either id, so a newer warning is not
 * undone by an older timer.
 */
package com.vivo.talvebex.battery.batterywarn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import common.BatteryIcons;
import common.BatteryStrings;

import vivo.util.VLog;

/**
 * 电池相关异点通知
 * 通知执行方法
 */
public class BatteryNotification {

    private static final String TAG = "BatteryNotification";

    /**
     * Handler on the main looper, so every scheduled restore runs on the main thread whatever
     * thread scheduled it.
     */
    private static final Handler sRestoreHandler = new Handler(Looper.getMainLooper());
    // Pending restore tasks, keyed by both the timed id and its ongoing id.
    private static final SparseArray<Runnable> sPendingRestores = new SparseArray<>();

    /**
     * 取消通知
     */
    public static void cancelNotifications(Context context, int... notifyIds) {
        VLog.d(TAG, "cancelNotification");
        // A null or empty id list does nothing, not even fetching the NotificationManager.
        if (notifyIds != null && notifyIds.length > 0) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int id : notifyIds) {
                VLog.d(TAG, "cancelNotification id is " + id);
                // Example: after the high-unfull overlay, 13575 and 9478 both map to one restore.
                // Cancelling 13575 removes that callback, then the loop cancels and unmaps both
                // ids, so 9478 is not reposted five seconds later.
                Runnable pending = sPendingRestores.get(id);
                if (pending != null) {
                    sRestoreHandler.removeCallbacks(pending);
                    // The dropped restore would have removed its timed notification; do it here.
                    for (int i = sPendingRestores.size() - 1; i >= 0; i--) {
                        // Compared by reference: both ids of one timed notification share the same
                        // Runnable instance, so other pending restores are left alone.
                        if (sPendingRestores.valueAt(i) == pending) {
                            nm.cancel(sPendingRestores.keyAt(i));
                            sPendingRestores.removeAt(i);
                        }
                    }
                }
                // Cancelled in every case, including ids that have no pending restore.
                nm.cancel(id);
            }
        }
    }

    /**
     * 取消并恢复通知
     */
    private static void cancelNotificationAndRestore(int notifyId, NotificationManager nm, int onGoingId, Context context, String title, String content) {
        // Runs from the restore timer and always removes the timed notification. The ongoing one
        // comes back only while BatteryWarningService reports power connected, so unplugging
        // during the five seconds leaves no warning shown.
        VLog.d(TAG, "cancelNotification notifyId is " + notifyId);
        nm.cancel(notifyId);
        if (BatteryWarningService.isBatteryPowerConnected()) {
            //仍连接电源时恢复常驻通知
            VLog.d(TAG, "sendNotification onGoingId is " + onGoingId);
            sendNotification(context, onGoingId, true, title, content);
        }
    }

    /**
     * Builds and shows a notification on channel 156277 and recreates the channel on every call;
     * creating a channel that already exists does not reset its settings. The channel has no sound
     * and no vibration. onGoing decides whether the user can swipe the notification away, and
     * auto-cancel is off so tapping it does not remove it.
     */
    public static void sendNotification(Context context, int notifyId, boolean onGoing, String title, String text) {
        String channelId = "156277";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle bundle = new Bundle();
        bundle.putBoolean("custom_ongoing_notification_on_keyguard", true);
        bundle.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify_default);
        NotificationChannel mNotificationChannel = new NotificationChannel(channelId, "ProxCoverNoticeService", NotificationManager.IMPORTANCE_HIGH);
        mNotificationChannel.setSound(null, null);
        mNotificationChannel.enableVibration(false);
        nm.createNotificationChannel(mNotificationChannel);
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(BatteryIcons.vivo_unlock_notice_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(onGoing)
                .setChannelId(channelId)
                .setStyle(new Notification.BigTextStyle())
                .setExtras(bundle);
        // Notifying with an id that is already shown replaces that notification, so repeated calls
        // with the same id update it in place.
        nm.notify(notifyId, builder.build());
    }

    /**
     * 计时消息通知
     */
    private static void sendTimedNotification(Context context, int notifyId, String title, String content, int onGoingId) {
        // Shows notifyId on channel 10011, which turns off vibration but keeps the channel's
        // default sound. The notification is not ongoing and gets no custom_ongoing extra, so the
        // user can dismiss it.
        Bundle extras = new Bundle();
        extras.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify_default);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "10011";
        NotificationChannel mNotificationChannel = new NotificationChannel(channelId, "ProxCoverNoticeService", NotificationManager.IMPORTANCE_HIGH);
        mNotificationChannel.enableVibration(false);
        nm.createNotificationChannel(mNotificationChannel);
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(BatteryIcons.vivo_unlock_notice_icon)
                .setContentTitle(title)
                .setExtras(extras)
                .setChannelId(channelId)
                .setContentText(content)
                .setPriority(Notification.PRIORITY_HIGH);
        NotificationManager nfmManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nfmManager.notify(notifyId, builder.build());

        Handler handler = sRestoreHandler;
        Runnable restore = () -> cancelNotificationAndRestore(notifyId, nfmManager, onGoingId, context, title, content);
        // Both ids point at the same Runnable, so cancelling either one can find and drop this
        // timer.
        sPendingRestores.put(notifyId, restore);
        sPendingRestores.put(onGoingId, restore);
        // The restore fires five seconds (5 * 1000 ms) after the timed notification is posted.
        handler.postDelayed(restore, 5 * 1000);//更新下通知栏
    }

    /**
     * Usb异常通知
     */
    public static void showHighUsbNotification(Context context) {
        VLog.d(TAG, "showNotificationCase10");
        int notifyId = 9488;
        sendNotification(context, notifyId, true,
                context.getString(BatteryStrings.msg_battery_high_usb),
                context.getString(BatteryStrings.msg_battery_high_usb_suggestion));
    }

    /**
     * usb进水通知
     */
    public static void showUsbWaterNotification(Context context) {
        VLog.d(TAG, "showNotificationCase11");
        int notifyId = 9489;
        sendNotification(context, notifyId, true,
                context.getString(BatteryStrings.msg_battery_usb_water),
                context.getString(BatteryStrings.msg_battery_usb_water_suggestion));
    }

    /**
     * 未充电通知
     */
    public static void showUnchargeNotification(Context context) {
        VLog.d(TAG, "showNotificationCase2");
        // Posted as ongoing, so it stays until cancelNotifications is called with 9474.
        int notificationId = 9474;
        sendNotification(context, notificationId, true,
                context.getString(BatteryStrings.msg_battery_uncharge),
                context.getString(BatteryStrings.msg_battery_ask_seller));
    }

    /**
     * 慢充
     */
    public static void showSlowChargeNotification(Context context) {
        VLog.d(TAG, "showNotificationCase3");
        int notificationId = 9475;
        sendNotification(context, notificationId, true,
                context.getString(BatteryStrings.msg_battery_slowly),
                context.getString(BatteryStrings.msg_battery_ask_seller));
    }

    /**
     * 充电安全计时超时通知
     */
    public static void showSafetyTimerNotification(Context context) {
        VLog.d(TAG, "showNotificationCase4");
        int notificationId = 9476;
        sendNotification(context, notificationId, true,
                context.getString(BatteryStrings.msg_safety_timer_timeout),
                context.getString(BatteryStrings.msg_battery_pop_charger));
    }


    /**
     * 高温小电弹窗
     */
    public static void showHighLittleNotification(Context context) {
        VLog.d(TAG, "showNotificationCase5");
        int onGoingId = 9477;
        // The high-little and high-unfull warnings exclude each other. Before posting 9477, this
        // cancels the high-unfull ongoing 9478 and overlay 13575, along with any restore still
        // pending for them.
        cancelNotifications(context, 9478);
        cancelNotifications(context, 13575);
        sendNotification(context, onGoingId, true,
                context.getString(BatteryStrings.msg_battery_high_little),
                context.getString(BatteryStrings.msg_battery_high_suggestion));
    }

    /**
     * 高温小电叠加弹窗
     */
    public static void showHighLittleOverlayNotification(Context context) {
        VLog.d(TAG, "showNotificationCase5Overlay");
        int notifyId = 13574;
        int onGoingId = 9477;
        // First cancels its own ongoing id, which also drops a restore pending from an earlier
        // overlay. It then cancels the high-unfull pair and shows 13574, which restores as 9477.
        cancelNotifications(context, onGoingId);
        cancelNotifications(context, 9478);
        cancelNotifications(context, 13575);
        sendTimedNotification(context, notifyId,
                context.getString(BatteryStrings.msg_battery_high_little),
                context.getString(BatteryStrings.msg_battery_high_suggestion),
                onGoingId);
    }

    /**
     * 高温充电弹窗弹窗
     */
    public static void showHighUnfullNotification(Context context) {
        VLog.d(TAG, "showNotificationCase6");
        int onGoingId = 9478;
        // Works like showHighLittleNotification in reverse: removes the high-little ongoing 9477
        // and overlay 13574 before posting 9478.
        cancelNotifications(context, 9477);
        cancelNotifications(context, 13574);
        sendNotification(context, onGoingId, true,
                context.getString(BatteryStrings.msg_battery_high_unfull),
                context.getString(BatteryStrings.msg_battery_high_unfull_suggestion));
    }

    /**
     * 高温充电叠加弹窗
     */
    public static void showHighUnfullOverlayNotification(Context context) {
        VLog.d(TAG, "showNotificationCase6Overlay");
        int notifyId = 13575;
        int onGoingId = 9478;
        // Clears the ongoing 9478 and any pending restore, plus the high-little pair, then shows
        // 13575, which restores as 9478.
        cancelNotifications(context, onGoingId);
        cancelNotifications(context, 9477);
        cancelNotifications(context, 13574);
        sendTimedNotification(context, notifyId,
                context.getString(BatteryStrings.msg_battery_high_unfull),
                context.getString(BatteryStrings.msg_battery_high_unfull_suggestion),
                onGoingId);
    }


    /**
     * 低温停冲弹窗
     */
    public static void showLowStopNotification(Context context) {
        VLog.d(TAG, "showNotificationCase7");
        int onGoingId = 9479;
        // Id 9479 is shared with no other warning, so no other call cancels or replaces it.
        sendNotification(context, onGoingId, true,
                context.getString(BatteryStrings.msg_battery_low_stop),
                context.getString(BatteryStrings.msg_battery_low_stop_suggest));
    }

    /**
     * 高温停冲弹窗
     */
    public static void showHighDevicesNotification(Context context) {
        VLog.d(TAG, "showNotificationCase9");
        int onGoingId = 9481;
        // Uses id 9481, the same as showOverVoltageNotification, so whichever is shown last
        // replaces the other; the content text is empty.
        sendNotification(context, onGoingId, true,
                context.getString(BatteryStrings.msg_battery_high_devices), "");
    }


    /**
     * 电压异常弹窗
     */
    public static void showOverVoltageNotification(Context context) {
        VLog.d(TAG, "showNotificationCase9_Voltage");
        // Same id 9481 as the high-temperature stop warning, so this call replaces that warning if
        // it is showing.
        int onGoingId = 9481;
        sendNotification(context, onGoingId, true,
                context.getString(BatteryStrings.msg_charger_over_voltage), "");
    }

}

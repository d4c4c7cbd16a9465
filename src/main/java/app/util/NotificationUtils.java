/*
 * Builds and posts the app's battery and power-saving notifications and drives a
 * charge-optimisation guide. The send methods create their channel, usually point the tap intent
 * at a settings activity of the power-saving package chosen by ROM version (and, in two of them, a
 * meta-data version), wrap it and any button broadcasts in PendingIntents, and post under the
 * caller's id, so a repeated id replaces the earlier notification. onScreenSwitchChanged, called
 * from FlipController, schedules showOptimiseChargeGuide or cancels the guide; both share a show
 * counter and a timestamp kept by PrefManager in the "systemValues" store.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import common.BatteryIcons;
import common.BatteryStrings;

import com.vivo.talvebex.battery.BatteryDaemonService;
import com.vivo.helpguide.HelpGuideSdk;
import com.vivo.tipshelper.callback.CallBack;
import com.vivo.tipshelper.util.common.TipsUtils;

public class NotificationUtils {
    /**
     * Public, mutable ids; showPowerSavingNotification posts under notificationIdPrimary, so each
     * of its calls replaces the previous one.
     */
    public static int notificationIdPrimary = 2103;
    public static int notificationIdSecondary = 2104;
    public static int notificationIdTertiary = 2105;
    public static int notificationIdQuaternary = 2201;
    public static int notificationIdQuinary = 2202;

    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.cancel(notifyId);
    }

    private static Notification.Builder buildPowerSavingBuilder(Context context, String contentTitle,
            String contentText, String channelId) {
        Intent intent = new Intent("com.iqoo.powersaving.PowerSavingManagerActivity.search");
        intent.setPackage("com.iqoo.powersaving");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is an icon resource id; a PendingIntent for an equal intent and the
        // same code is shared and updated in place because of FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                BatteryIcons.ic_common_img_boot_notify_default,
                intent,
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Uses the channel-less constructor and sets the channel with setChannelId; auto-cancel
        // dismisses the notification on tap.
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(context.getString(BatteryStrings.power_usage_summary_title))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(BatteryIcons.ic_vivo_power_saving_color)
                .setChannelId(channelId)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Replaces the builder's extras; showPowerSavingNotification later overwrites the summary
        // icon in this same bundle.
        Bundle summaryExtra = new Bundle();
        summaryExtra.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify_default);
        builder.setExtras(summaryExtra);
        return builder;
    }

    public static void createChannel(Context context, String channelId, String channelName) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Only this id gets high importance; every other id gets default importance.
        if ("notification_channel_high".equals(channelId)) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        }
        NotificationManager mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
    }

    private static boolean isFeatureSupported() {
        // True when the four digits after "PD" in the product model are 2254 or more.
        return CommonUtils.isProductLater(2254);
    }

    public static void onScreenSwitchChanged(boolean isFold, Context context) {
        if (context == null) {
            FuelLog2.logDebug("NotificationUtils", "screenSwitchChange context is null");
            return;
        }
        FuelLog2.logDebug("NotificationUtils", "screenSwitchChange isFold:" + isFold + " isCharging:" + BatteryDaemonService.isCharging);
        // isFold carries FlipController's inner-screen-off flag.
        if (isFold) {
            if (BatteryDaemonService.isCharging) {
                // Shown one second later on the main thread, only while charging; the guide still
                // checks the screen state and its show limit when it runs.
                new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotificationUtils.showOptimiseChargeGuide(context);
                        }
                    }, 1000);
            }
        } else {
            // sChargingState becomes true once a guide is shown; writing a count of 2 then fails
            // the count check in showOptimiseChargeGuide, so no further guide appears.
            if (BatteryDaemonService.sChargingState) {
                PrefManager.putInt2(context,
                        "optimise_charge_notification_count", 2, "systemValues");
            }
            // Id 1 matches the id passed to showGuideNotification.
            HelpGuideSdk.getInstance().cancelGuideNotification(context, 1);
        }
    }

    public static void sendNotification(Context context, int notifyId, String actionName, String actionString,
            String title, String text) {
        // Routes to the ongoing, silent channel with no extras on the button broadcast.
        sendOngoingNotification(context, notifyId, actionName, actionString, title, text, null);
    }

    public static void sendHighPriorityNotification(Context context, int notifyId, Notification.Action action0,
            Notification.Action action1, String text) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on each call; an existing channel with this id is reused rather
        // than duplicated.
        String channelId = "notification_channel_high";
        NotificationChannel channel = new NotificationChannel(channelId,
            context.getString(BatteryStrings.power_saving_title), NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(context, channelId);
        Intent intent = new Intent();
        // When the feature is supported the intent gets no component; otherwise ROM 14 or later
        // opens the battery health screen and older ROMs the more-settings screen.
        if (!isFeatureSupported()) {
            ComponentName componentName = new ComponentName("com.iqoo.powersaving",
                CommonUtils.isRomAtLeast14() ? "com.iqoo.powersaving.BatteryHealthSettingsActivity" :
                "com.iqoo.powersaving.PowerSavingMoreActivity");
            intent.setComponent(componentName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // above API 30; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        Bundle extras = new Bundle();
        extras.putBoolean("custom_ongoing_notification_on_keyguard", true);
        extras.putBoolean("custom_always_expand", true);
        extras.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify);
        // No content title is set here; the text carries the message, expanded by BigTextStyle.
        builder.setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setContentText(text)
            .setSmallIcon(BatteryIcons.ic_vivo_power_saving_color).setPriority(Notification.PRIORITY_HIGH)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(false).setChannelId(channelId)
            .setExtras(extras)
            .setStyle(new Notification.BigTextStyle())
            .setContentIntent(contentIntent);
        if (action0 != null) {
            builder.addAction(action0);
        }
        // The second button is only added on products below the feature threshold.
        if (action1 != null && !isFeatureSupported()) {
            builder.addAction(action1);
        }
        notificationManager.notify(notifyId, builder.build());
    }

    public static void sendNotificationOverlay(Context context, int notifyId, String actionName, String actionString,
            String title, String text, Handler handler) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "notification_channel_high";
        NotificationChannel channel = new NotificationChannel(channelId,
            context.getString(BatteryStrings.power_saving_title), NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(context, channelId);
        Intent intent = new Intent();
        // Three-way choice: ROM 14 or later with meta-data version 1 or more opens
        // BatteryRalsaNoSettingsActivity, ROM 14 or later otherwise opens the battery health
        // screen, and older ROMs open the more-settings screen.
        ComponentName componentName = new ComponentName("com.iqoo.powersaving",
           CommonUtils.isRomAtLeast14() ? (CommonUtils.getMetaDataVersion(context,
            "com.iqoo.powersaving", "vivo.battery.tmp.version") >= 1 ?
            "com.iqoo.powersaving.Intelaie.BatteryRalsaNoSettingsActivity" :
            "com.iqoo.powersaving.BatteryHealthSettingsActivity") :
            "com.iqoo.powersaving.PowerSavingMoreActivity");
        intent.setComponent(componentName);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Action action = null;
        if (actionName != null) {
            // Request code 0 with an intent holding only this action; PendingIntents whose actions
            // differ stay distinct, so different action names do not collide.
            action = new Notification.Action.Builder(null, actionString,
                PendingIntent.getBroadcast(context, 0,
                new Intent(actionName),
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT)
            ).build();
        }
        Bundle extras = new Bundle();
        extras.putBoolean("custom_ongoing_notification_on_keyguard", true);
        extras.putBoolean("custom_always_expand", true);
        extras.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify);
        FuelLog2.logDebug("NotificationUtils", "sendNotificationOverlay string is : " + title);
        builder.setWhen(System.currentTimeMillis()).setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(BatteryIcons.ic_vivo_power_saving_color).setPriority(Notification.PRIORITY_HIGH)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(false).setChannelId(channelId)
            .setExtras(extras)
            .setStyle(new Notification.BigTextStyle())
            .setContentIntent(contentIntent);
        if (actionName != null) {
            // action is non-null here because it was built under the same check.
            builder.addAction(action);
        }
        notificationManager.notify(notifyId, builder.build());
        // Message 4097 reaches the handler five seconds after posting, for the handler's owner to
        // act on.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 4097;
            handler.sendMessageDelayed(msg, 5000);
        }
    }


    public static void sendRalsaNoNotification(Context context, int notifyId, String actionName1, String actionString1,
            String actionName2, String actionString2, String title, String text, Handler handler, boolean ongoing) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "notification_channel_high";
        NotificationChannel channel = new NotificationChannel(channelId,
            context.getString(BatteryStrings.power_saving_title), NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(context, channelId);
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.iqoo.powersaving",
           CommonUtils.isRomAtLeast14() ? (CommonUtils.getMetaDataVersion(context,
            "com.iqoo.powersaving", "vivo.battery.tmp.version") >= 1 ?
            "com.iqoo.powersaving.Intelaie.BatteryRalsaNoSettingsActivity" :
            "com.iqoo.powersaving.BatteryHealthSettingsActivity") :
            "com.iqoo.powersaving.PowerSavingMoreActivity");
        intent.setComponent(componentName);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intent equality ignores extras, so notifyId is used as the request code to keep these
        // extras apart from other PendingIntents for the same component, such as the one from
        // sendNotificationOverlay.
        intent.putExtra(":settings:fragment_args_key", "smart_charge_with_tmp");
        intent.putExtra("high_temp_stop_charge", 1);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, intent,
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Action action1 = null;
        if (actionName1 != null) {
            // Both buttons use request code 0 and stay separate because their intents carry
            // different actions; an equal action name passed to another method shares one
            // PendingIntent.
            action1 = new Notification.Action.Builder(null, actionString1,
                PendingIntent.getBroadcast(context, 0,
                new Intent(actionName1),
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT)
            ).build();
        }

        Notification.Action action2 = null;
        if (actionName2 != null) {
            action2 = new Notification.Action.Builder(null, actionString2,
                PendingIntent.getBroadcast(context, 0,
                new Intent(actionName2),
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT)
            ).build();
        }

        Bundle extras = new Bundle();
        extras.putBoolean("custom_ongoing_notification_on_keyguard", true);
        extras.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify);
        extras.putBoolean("custom_always_expand", true);
        FuelLog2.logDebug("NotificationUtils", "sendNotificationOverlay string is : " + title);
        // Unlike the other send methods this one sets no BigTextStyle, and auto-cancel follows the
        // ongoing argument: true makes a tap dismiss it.
        builder.setWhen(System.currentTimeMillis()).setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(BatteryIcons.ic_vivo_power_saving_color).setPriority(Notification.PRIORITY_HIGH)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(ongoing).setChannelId(channelId)
            .setExtras(extras)
            .setContentIntent(contentIntent);
        if (actionName1 != null) {
            builder.addAction(action1);
        }
        if (actionName2 != null) {
            builder.addAction(action2);
        }
        notificationManager.notify(notifyId, builder.build());
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 4097;
            handler.sendMessageDelayed(msg, 5000);
        }
    }

    public static void sendOngoingNotification(Context context, int notifyId, String actionName, String actionString,
        String title, String text, Bundle bundle) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "notification_channel_ongoing";
        NotificationChannel channel = new NotificationChannel(channelId,
                context.getString(BatteryStrings.power_saving_title), NotificationManager.IMPORTANCE_HIGH);
        // The ongoing channel is silent, with no sound and no vibration, though it keeps high
        // importance.
        channel.setSound(null, null);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(context, channelId);
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.iqoo.powersaving",
            CommonUtils.isRomAtLeast14() ? "com.iqoo.powersaving.BatteryHealthSettingsActivity" :
                "com.iqoo.powersaving.PowerSavingMoreActivity");
        intent.setComponent(componentName);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Action action = null;
        if (actionName != null) {
            Intent broadCastIntent = new Intent(actionName);
            if (bundle != null) {
                // Caller extras ride on the broadcast; with request code 0 and
                // FLAG_UPDATE_CURRENT, a later call with the same action replaces them in the
                // shared PendingIntent.
                broadCastIntent.putExtras(bundle);
            }
            action = new Notification.Action.Builder(null, actionString,
                PendingIntent.getBroadcast(context, 0,
                        broadCastIntent,
                        Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT)
            ).build();
        }
        Bundle extras = new Bundle();
        extras.putBoolean("custom_ongoing_notification_on_keyguard", true);
        extras.putBoolean("custom_always_expand", true);
        FuelLog2.logDebug("NotificationUtils", "sendNotification string is : " + title);
        extras.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify);
        // setOngoing(true) keeps it from being swiped away, so it stays until cancelled by id.
        builder.setWhen(System.currentTimeMillis()).setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(BatteryIcons.ic_vivo_power_saving_color).setPriority(Notification.PRIORITY_HIGH)
            .setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(false).setOngoing(true)
            .setChannelId(channelId)
            .setExtras(extras)
            .setStyle(new Notification.BigTextStyle())
            .setContentIntent(contentIntent);
        builder.setExtras(extras);
        if (actionName != null) {
            builder.addAction(action);
        }
        notificationManager.notify(notifyId, builder.build());
    }

    // Shows the guide at most twice, with at least a week between the two.
    public static void showOptimiseChargeGuide(Context context) {
        // Runs only on a foldable whose outer screen is in use, or on a flip whose inner screen is
        // off and whose tips helper supports guides.
        if ((CommonUtils.isFoldable() && CommonUtils.isFolded(context))
                || (CommonUtils.isFlip() && FlipController.sIsInnerScreenOff
                && TipsUtils.tipsHelpGuideSupport(context))) {
            int notificationCount = PrefManager.getInt(context,
                "optimise_charge_notification_count", 0, "systemValues");
            FuelLog2.logDebug("NotificationUtils", "Notification show count is :" + notificationCount);
            if (notificationCount < 2) {
                long currentTime = System.currentTimeMillis();
                // Defaulting to currentTime makes the first check see equal times and show the
                // guide at once.
                long lastTime = PrefManager.getLong(context,
                    "optimise_charge_notification_last_time",
                    currentTime, "systemValues");
                FuelLog2.logDebug("NotificationUtils", "time is :" + currentTime + " " + lastTime);
                // The week, 604,800,000 ms, fits in an int. Trace: first shown at T, count 1; a
                // call at T plus 3 days is skipped; at T plus 8 days it shows and the count
                // becomes 2, after which the count check stops it.
                if (currentTime == lastTime || currentTime - lastTime > 7 * 24 * 60 * 60 * 1000) {
                    HelpGuideSdk.getInstance().init(context);
                    HelpGuideSdk.getInstance().setDebug(true);
                    HelpGuideSdk.getInstance()
                        .showGuideNotification(
                            context,
                            context.getString(BatteryStrings.open_screen_optimise_experience),
                            context.getString(BatteryStrings.open_screen_optimise_experience_desc),
                            1, new CallBack<Boolean>() {
                            @Override
                            public void callback(Boolean b) {
                                FuelLog2.logDebug("NotificationUtils", "show optimise charge Notification succeed");
                                BatteryDaemonService.sChargingState = true;
                                PrefManager.putInt2(context,
                                    "optimise_charge_notification_count", notificationCount + 1, "systemValues");
                                PrefManager.putLong2(context,
                                    "optimise_charge_notification_last_time", currentTime, "systemValues");
                            }
                        });
                }
            }
        }
    }

    public static void showPowerSavingNotification(Context context, int resId) {
        // ROM 14 or later uses the battery-health slide-up action, older ROMs the more-settings
        // search action; both are limited to the power-saving package.
        Intent intent = new Intent(CommonUtils.isRomAtLeast14() ?
            "com.iqoo.powersaving.battery.health.jump.upslide" :
            "com.iqoo.powersaving.PowerSavingMoreActivity.search");
        intent.setPackage("com.iqoo.powersaving");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Posts on the high channel without creating it; createChannel or any high-priority send
        // method creates that channel.
        Notification.Builder builder = buildPowerSavingBuilder(context, context.getString(resId),
            "", "notification_channel_high");
        // Replaces the content intent set by buildPowerSavingBuilder.
        builder.setContentIntent(contentIntent);
        Bundle summaryExtra = builder.getExtras();
        // Overrides the summary icon in the builder's own extras bundle, so the change reaches the
        // built notification.
        summaryExtra.putInt("vivo.summaryIconRes", BatteryIcons.ic_common_img_boot_notify);
        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationIdPrimary,
            builder.build());
    }

}

/*
 * Shows a high-priority warning notification while the device is charging and the battery
 * broadcast reports the temperature condition, and hides it again when it clears or the user
 * dismisses it. Broadcasts arrive through onReceive and are routed to handlers, and most of them
 * end in checkBatteryTemp, which decides whether to show and then calls updateNotification.
 * notificationFlag, promptShown and powerConnected are shared state. A settings observer
 * registered in onStart and removed in onStop also cancels the notification when the
 * balance-charge switch is turned off. Tapping the notification's hide action persists
 * promptShown, so the prompt stays suppressed after a restart.
 */
package battery.daemon;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import common.ActionReceiverBase;
import common.BatteryState;
import common.BatteryStrings;

import java.util.function.Consumer;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.IntentWrapper;
import app.util.NotificationUtils;
import app.util.PrefManager;

public class FastChargeManager extends ActionReceiverBase {
    /**
     * Zero means no notification is posted; updateNotification sets 2 if the keyguard was locked
     * when posting and 1 otherwise, and only the zero test is ever read, so repeated battery
     * broadcasts do not re-post.
     */
    private int notificationFlag = 0;
    /**
     * With no Handler the observer's onChange runs on a binder thread rather than the receiver's,
     * so the synchronized notification methods guard notificationFlag between the two.
     */
    private final ContentObserver settingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            if (!BatteryChargeUtils.isBalanceChargeEnabled(context)) {
                updateNotification(false, "");
            }
        }
    };

    /**
     * Read once at construction from the "systemValues" preferences. Field initializers run after
     * the super constructor, so they rely on context already being set there.
     */
    private boolean promptShown = PrefManager.getBoolean(context,
            "fast_charge_temp_prompt",
            false, "systemValues");
    /**
     * Seeded from the sticky battery intent. The fallback is BATTERY_PLUGGED_AC, which is nonzero,
     * so a missing plugged extra counts as connected.
     */
    private boolean powerConnected = new IntentWrapper(context.registerReceiver(null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
            .getIntExtra(BatteryManager.EXTRA_PLUGGED,
                    BatteryManager.BATTERY_PLUGGED_AC)
            != 0;

    /**
     * The non-zero check makes repeated cancels cheap: only the first call after a post logs and
     * cancels the tertiary notification ID.
     */
    private synchronized void cancelNotification() {
        if (notificationFlag != 0) {
            FuelLog2.logDebug("BatteryDaemonService_FastChargeManager", "cancelNotification");
            notificationFlag = 0;
            NotificationUtils.cancelNotification(context,
                    NotificationUtils.notificationIdTertiary);
        }
    }

    /**
     * Builds the button that opens an activity in another package; the existing comment explains
     * why the mutability flag depends on the API level.
     */
    private Notification.Action buildPowerSaveAction(String title) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.iqoo.powersaving",
                "com.iqoo.powersaving.PowerSavingMoreActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE | FLAG_UPDATE_CURRENT above API 30, otherwise FLAG_UPDATE_CURRENT
        int i = Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent intent2 = PendingIntent.getActivity(context, 0, intent, i);
        return new Notification.Action.Builder(null, title, intent2).build();
    }

    /**
     * setPackage restricts the broadcast to this app, and the hide action is one of getActions, so
     * tapping the button reaches onActionHide.
     */
    private Notification.Action buildBroadcastAction(String intentAction, String title) {
        Intent intent = new Intent(intentAction);
        intent.setPackage(context.getPackageName());
        // Request code 0 does not clash with buildPowerSaveAction's because one is an activity
        // intent and the other a broadcast.
        int i = Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent broadcast = PendingIntent.getBroadcast(context,
                0,
                intent,
                i);
        return new Notification.Action.Builder(null, title, broadcast).build();
    }

    /**
     * With notifyForDescendants false, only changes to exactly this settings URI fire onChange.
     */
    private void registerObserver() {
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor("balance_charge_switch"),
                false,
                settingsObserver);
    }

    /**
     * A show request posts only while the screen is interactive and nothing is posted yet; with
     * the screen off the request is dropped, and SCREEN_ON or USER_PRESENT re-run the check later.
     * A hide request always falls through to cancelNotification.
     */
    private synchronized void updateNotification(boolean showNotification, String text) {
        if (showNotification) {
            if (CommonUtils.isScreenInteractive(context)) {
                FuelLog2.logDebug("BatteryDaemonService_FastChargeManager",
                        "isInScreenOnMode notificationFlag is " + notificationFlag);
                if (notificationFlag == 0) {
                    notificationFlag = CommonUtils.isKeyguardLocked2(context) ? 2 : 1;
                    FuelLog2.logDebug("BatteryDaemonService_FastChargeManager",
                            "!isInLockScreenMode sendNotificationOverlay");
                    NotificationUtils.sendHighPriorityNotification(context,
                            NotificationUtils.notificationIdTertiary,
                            buildBroadcastAction("com.iqoo.powersaving.fastCharge.hide",
                                    context.getString(BatteryStrings.super_power_save_remind)),
                            buildPowerSaveAction(context.getString(BatteryStrings.charge_settings)),
                            text);
                }
            }
        } else {
            cancelNotification();
        }
    }

    /**
     * Does nothing unless power is connected. The notification shows when board_temp_status is 1,
     * engine is 1 or 3, the prompt was never dismissed and the level is below 100. For example,
     * status 1, engine 3 and level 100 gives notify false, which cancels any posted notification.
     */
    private void checkBatteryTemp() {
        if (powerConnected) {
            // Registering a null receiver just returns the current sticky ACTION_BATTERY_CHANGED
            // intent without subscribing.
            Intent intent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            IntentWrapper wrapper = new IntentWrapper(intent);
            int boardTempStatus = wrapper.getIntExtra("board_temp_status", 0);
            int engine = wrapper.getIntExtra("engine", 0);
            int level = wrapper.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            boolean notify = false;
            String text;
            // On devices with ultrafast support, only the ultrafast branch runs, and only while
            // ultrafast is enabled or high-speed charging is active. Other devices use the
            // balance-charge branch, which posts different text.
            if (BatteryChargeUtils.isUltrafastChargeSupported()) {
                if (BatteryChargeUtils.isUltrafastChargeEnabled(context)
                        || BatteryChargeUtils.isNowHighSpeedCharging()) {
                    if (boardTempStatus == 1 &&
                            (engine == 3 || engine == 1) &&
                            !promptShown &&
                            level < 100) {
                        notify = true;
                    }

                    text = context.getString(BatteryStrings.power_save_charge_temp_content);
                    // This is reached even when notify is false, so a condition that stops holding
                    // cancels the notification on the next battery broadcast.
                    updateNotification(notify, text);
                }
            } else if (BatteryChargeUtils.isBalanceChargeEnabled(context)) {
                if (boardTempStatus == 1 &&
                        (engine == 3 || engine == 1) &&
                        !promptShown &&
                        level < 100) {
                    notify = true;
                }
                text = context.getString(BatteryStrings.intelligent_temperature_adjustment_content);
                updateNotification(notify, text);
            }
        }
    }

    public FastChargeManager(Context context, Consumer<BatteryState> consumer) {
        super(context, consumer);
    }

    @Override
    public void onStart() {
        // The base start comes first, then the observer is registered; onStop undoes these in
        // reverse order.
        super.onStart();
        registerObserver();
    }

    @Override
    public void onStop() {
        // Failure to unregister is only logged, so super.onStop still runs.
        try {
            context.getContentResolver().unregisterContentObserver(settingsObserver);
        } catch (Exception e) {
            FuelLog2.logError("BatteryDaemonService_FastChargeManager",
                    "unregisterContentObserver failed : " + e.getMessage());
        }

        super.onStop();
    }

    @Override
    public String[] getActions() {
        // The custom hide action comes from buildBroadcastAction's button; the rest are system
        // broadcasts handled in onReceive.
        return new String[] {"com.iqoo.powersaving.fastCharge.hide",
                Intent.ACTION_BATTERY_CHANGED,
                Intent.ACTION_USER_PRESENT,
                Intent.ACTION_POWER_DISCONNECTED,
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_SCREEN_ON};
    }

    @Override
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_POWER_DISCONNECTED:
                onPowerDisconnected();
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                onBatteryChanged();
                break;
            case Intent.ACTION_SCREEN_ON:
                onScreenOn();
                break;
            case "com.iqoo.powersaving.fastCharge.hide":
                onActionHide();
                break;
            case Intent.ACTION_USER_PRESENT:
                onUserPresent();
                break;
            case Intent.ACTION_POWER_CONNECTED:
                onPowerConnected();
                break;
            default:
                break;
        }

    }

    public void onActionHide() {
        FuelLog2.logDebug("BatteryDaemonService_FastChargeManager", "onActionHide");
        // The in-memory flag and the stored preference are both set, so checks in this process and
        // in future instances stay suppressed.
        promptShown = true;
        PrefManager.putBoolean2(context,
                "fast_charge_temp_prompt",
                true,
                "systemValues");
        cancelNotification();
        notifyChanged();
    }

    public void onBatteryChanged() {
        checkBatteryTemp();
    }

    public void onPowerConnected() {
        FuelLog2.logDebug("BatteryDaemonService_FastChargeManager", "onPowerConnected");
        // Only records the state; the first temperature check happens on the next battery,
        // screen-on or user-present broadcast.
        powerConnected = true;
    }

    public void onPowerDisconnected() {
        FuelLog2.logDebug("BatteryDaemonService_FastChargeManager", "onPowerDisconnected");
        powerConnected = false;
        updateNotification(false, "");
        // Clears the flag again after the cancel, which already zeroes it when a notification was
        // posted.
        notificationFlag = 0;
    }

    public void onScreenOn() {
        FuelLog2.logDebug("BatteryDaemonService_FastChargeManager", "onScreenOn");
        checkBatteryTemp();
    }

    public void onUserPresent() {
        FuelLog2.logDebug("BatteryDaemonService_FastChargeManager", "onUserPresent");
        checkBatteryTemp();
    }
}

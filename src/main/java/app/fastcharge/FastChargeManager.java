/*
 * Shows a charging-temperature notification while a charger is connected, the battery reports
 * board temperature status 1 in engine mode 1 or 3 below 100%, and the user has not chosen to hide
 * it. BATTERY_CHANGED, SCREEN_ON and USER_PRESENT all run checkBatteryState, which reads the
 * sticky battery intent and calls updateNotification. Power connect and disconnect only toggle
 * mPlugged, and disconnect also cancels. The hide action persists a flag that blocks later
 * prompts. A settings observer cancels the notification when AI charging is reported off.
 */
package app.fastcharge;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.core.BaseBatteryService;
import app.core.BatteryListener;
import app.core.ResourceIds;

import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.IntentReader;
import app.report.Logger;
import app.report.NotificationHelper;
import app.report.PrefsHelper;

import java.util.function.Consumer;

public class FastChargeManager extends BaseBatteryService {
    private static final String ACTION_HIDE = "com.iqoo.powersaving.fastCharge.hide";
    private static final String TAG = "BatteryDaemonService_FastChargeManager";
    private static final String mSettingsActivity = "com.iqoo.powersaving.PowerSavingMoreActivity";
    private static final String mSettingsPkg = "com.iqoo.powersaving";
    /**
     * Set once the hide action is tapped and persisted under fast_charge_temp_prompt, so the
     * prompt stays suppressed after the service is recreated.
     */
    private boolean mAllowEqualizedChargeTip;
    private final ContentObserver mBatteryObserver;
    /**
     * 0 means no notification is recorded. 1 or 2 means one was posted, with the screen unlocked
     * or locked. The shown code compares it only with zero.
     */
    private int mNotificationFlag;
    /**
     * Tracks whether a charger is connected; checkBatteryState does nothing while this is false.
     */
    private boolean mPlugged;
    public FastChargeManager(Context context, Consumer<BatteryListener> batteryListener) {
        super(context, batteryListener);
        this.mNotificationFlag = 0;
        // Constructed with no Handler, so onChange may run off the main thread; the notification
        // methods it reaches are synchronized.
        this.mBatteryObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // Any change to balance_charge_switch while AI charging reads as off cancels the
                // notification. Turning it on posts nothing until the next battery check.
                if (!ChargeSettings.isAiChargeEnabled(FastChargeManager.this.context)) {
                    FastChargeManager.this.updateNotification(false, "");
                }
            }
        };
        this.mAllowEqualizedChargeTip = PrefsHelper.getBoolean(this.context, "fast_charge_temp_prompt", false, "systemValues");
        // registerReceiver with a null receiver returns the sticky battery broadcast without
        // registering anything. A plugged value of 0 means on battery, and the default 1 passed
        // here counts as plugged.
        this.mPlugged = new IntentReader(this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))).getIntExtra("plugged", 1) != 0;
    }

    /**
     * Does nothing when no notification is recorded, so repeated calls from disconnect and cancel
     * paths are harmless.
     */
    private synchronized void cancelNotification() {
        if (this.mNotificationFlag != 0) {
            Logger.debug("BatteryDaemonService_FastChargeManager", "cancelNotification");
            this.mNotificationFlag = 0;
            NotificationHelper.cancel(this.context, NotificationHelper.fastChargeNotificationId);
        }
    }

    /**
     * Builds a button that opens the power-saving settings activity of the fixed package.
     */
    private Notification.Action buildSettingsAction(String text) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mSettingsPkg, mSettingsActivity));
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 31 (SDK_INT > 30) a mutability flag is required.
        int pendingFlags = Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild update the existing
        // PendingIntent for this intent rather than add another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingFlags);
        return new Notification.Action.Builder(null, text, pendingIntent).build();
    }

    private Notification.Action buildHideAction(String action, String text) {
        Intent intent = new Intent(action);
        intent.setPackage(this.context.getPackageName());
        // Unlike the settings action, this broadcast PendingIntent is immutable on API 31 and
        // later.
        int pendingFlags = Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        // The intent carries the action and this package, so the tap comes back as ACTION_HIDE
        // through getListenedActions.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingFlags);
        return new Notification.Action.Builder(null, text, pendingIntent).build();
    }

    private void registerObserver() {
        ContentResolver resolver = this.context.getContentResolver();
        // notifyForDescendants is false, so only this exact setting URI triggers the observer.
        Uri uri = Settings.System.getUriFor("balance_charge_switch");
        resolver.registerContentObserver(uri, false, this.mBatteryObserver);
    }

    /**
     * show true posts only while the screen is on and no notification is recorded; otherwise it
     * changes nothing. show false always goes to cancelNotification, and the title is then unused.
     */
    private synchronized void updateNotification(boolean show, String title) {
        if (show) {
            if (BackgroundExecutor.isScreenOnMode(this.context)) {
                Logger.debug(TAG, "isInScreenOnMode notificationFlag is " + this.mNotificationFlag);
                if (this.mNotificationFlag == 0) {
                    // Either 1 or 2 blocks reposting until cancelNotification resets the flag to
                    // 0, so repeated battery broadcasts post once.
                    int i = BackgroundExecutor.isLockScreenMode(this.context) ? 2 : 1;
                    this.mNotificationFlag = i;
                    Logger.debug(TAG, "!isInLockScreenMode sendNotificationOverlay");
                    String hideAction = "com.iqoo.powersaving.fastCharge.hide";
                    NotificationHelper.postNotificationWithActions(this.context, NotificationHelper.fastChargeNotificationId, buildHideAction(hideAction, this.context.getString(ResourceIds.super_power_save_remind)), buildSettingsAction(this.context.getString(ResourceIds.charge_settings)), title);
                    return;
                }
                return;
            }
            return;
        }
        cancelNotification();
    }

    /**
     * Reads a fresh sticky battery intent on each call rather than using the broadcast that
     * triggered it, so screen-on and unlock checks see current values.
     */
    private void checkBatteryState() {
        if (this.mPlugged) {
            IntentReader intentReader = new IntentReader(this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")));
            // Missing extras default to 0, which fails the temperature and mode tests and leads to
            // cancelling.
            int boardTempStatus = intentReader.getIntExtra("board_temp_status", 0);
            int chargingMode = intentReader.getIntExtra("engine", 0);
            int level = intentReader.getIntExtra("level", 0);
            Logger.debug(TAG, "fast charge statue mode is " + chargingMode + " mAllowEqualizedChargeTip is " + this.mAllowEqualizedChargeTip + " mHighTempState is " + boardTempStatus + " level is " + level);
            // On devices with power-save support, the prompt follows the power-save or fast-charge
            // switch and uses the power-save text. If both switches are off, the current
            // notification is left unchanged.
            if (ChargeSettings.isPowerSaveSupported()) {
                if (ChargeSettings.isPowerSaveOn(this.context) || ChargeSettings.isFastChargeOn()) {
                    // For example, board_temp_status 1, engine 3 and level 85 with no hide tap
                    // shows the notification. Level 100 or engine 2 cancels it instead.
                    if (boardTempStatus == 1 && ((chargingMode == 3 || chargingMode == 1) && !this.mAllowEqualizedChargeTip && level < 100)) {
                        updateNotification(true, this.context.getString(ResourceIds.power_save_charge_temp_content));
                        return;
                    } else {
                        updateNotification(false, this.context.getString(ResourceIds.power_save_charge_temp_content));
                        return;
                    }
                }
                return;
            }
            // Other devices require AI charging on. When it is off, nothing changes here, and
            // cancelling falls to the settings observer.
            boolean isAiOn = ChargeSettings.isAiChargeEnabled(this.context);
            if (!isAiOn) {
                return;
            }
            if (boardTempStatus == 1 && ((chargingMode == 3 || chargingMode == 1) && !this.mAllowEqualizedChargeTip && level < 100)) {
                updateNotification(true, this.context.getString(ResourceIds.intelligent_temperature_adjustment_content));
            } else {
                updateNotification(false, this.context.getString(ResourceIds.intelligent_temperature_adjustment_content));
            }
        }
    }

    @Override
    public void onStart() {
        // The base start runs before the observer is registered, and onRelease unregisters before
        // the base release.
        super.onStart();
        registerObserver();
    }

    @Override
    public void onRelease() {
        // Unregister failures are logged rather than thrown, so super.onRelease still runs.
        try {
            this.context.getContentResolver().unregisterContentObserver(this.mBatteryObserver);
        } catch (Exception e) {
            Logger.error(TAG, "unregisterContentObserver failed : " + e.getMessage());
        }
        super.onRelease();
    }

    @Override
    public String[] getListenedActions() {
        // ACTION_HIDE is listed with the system actions so taps on the hide button reach
        // onIntentReceived.
        return new String[]{ACTION_HIDE, "android.intent.action.BATTERY_CHANGED", "android.intent.action.USER_PRESENT", "android.intent.action.ACTION_POWER_DISCONNECTED", "android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.SCREEN_ON"};
    }

    @Override
    public void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        // Each listed action maps to one handler; any other action is ignored.
        switch (action) {
            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                onPowerDisconnected();
                return;
            case "android.intent.action.BATTERY_CHANGED":
                onBatteryChanged();
                return;
            case "android.intent.action.SCREEN_ON":
                onScreenOn();
                return;
            case ACTION_HIDE:
                onActionHide();
                return;
            case "android.intent.action.USER_PRESENT":
                onUserPresent();
                return;
            case "android.intent.action.ACTION_POWER_CONNECTED":
                onPowerConnected();
                return;
            default:
                return;
        }
    }


    /**
     * The hide choice is stored in memory and in prefs. checkBatteryState requires the flag to be
     * false, so no later prompt appears even before disable() takes effect.
     */
    public void onActionHide() {
        Logger.debug(TAG, "onActionHide");
        this.mAllowEqualizedChargeTip = true;
        PrefsHelper.putBoolean(this.context, "fast_charge_temp_prompt", true, "systemValues");
        cancelNotification();
        disable();
    }

    public void onBatteryChanged() {
        checkBatteryState();
    }

    public void onPowerConnected() {
        Logger.debug(TAG, "onPowerConnected");
        // Only records the plug state; the next BATTERY_CHANGED broadcast runs the check.
        this.mPlugged = true;
    }

    public void onPowerDisconnected() {
        Logger.debug(TAG, "onPowerDisconnected");
        this.mPlugged = false;
        // Cancels any shown notification at unplugging so it does not outlive the charging
        // session.
        updateNotification(false, "");
        this.mNotificationFlag = 0;
    }

    public void onScreenOn() {
        Logger.debug(TAG, "onScreenOn");
        // The check is re-run here because a show request made while the screen was off posted
        // nothing.
        checkBatteryState();
    }

    public void onUserPresent() {
        Logger.debug(TAG, "onUserPresent");
        // Unlocking re-runs the check, so a condition that arose on the lock screen is evaluated
        // again once the device is unlocked.
        checkBatteryState();
    }
}

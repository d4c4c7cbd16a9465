/*
 * Watches the reverse wireless charging switch and battery broadcasts, turns the switch off when
 * reverse charging should stop, and shows a matching notification. A 60-second delayed message
 * (what 100) on a private background handler acts as a no-device timer. It is armed while the
 * switch is on and nothing draws charge, and removed once charging is detected. The switch
 * observer and battery handling share the reverseCharging flag, the timer and lastNotificationId,
 * which suppresses repeat notices. onServiceCreate must run before any intent handling, since the
 * handler and observer are created there.
 */
package app.battery.wireless;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import app.base.BaseBatteryService;
import app.base.ResourceIds;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.Logger;
import app.report.NotificationHelper;

import com.vivo.talvebex.battery.BatteryDaemonService;

import vivo.util.VLog;

public class ReverseChargeService extends BaseBatteryService {

    /**
     * Resource id of the notification last shown, or 0 after clearing; showNotification compares
     * against it to skip duplicates.
     */
    private long lastNotificationId;
    private HandlerThread handlerThread;
    /**
     * True while the last battery reading reported charging; a change from true to false is what
     * arms the timer in handleBatteryChanged.
     */
    private boolean reverseCharging;
    private Handler handler;
    private ContentObserver settingsObserver;

    public ReverseChargeService(Context context) {
        super(context);
        lastNotificationId = 0L;
        reverseCharging = false;
    }

    private void clearNotification() {
        lastNotificationId = 0L;
        NotificationHelper.cancel(getContext(), NotificationHelper.NOTIFICATION_ID);
    }

    private void quitHandlerThread() {
        HandlerThread handlerThread = this.handlerThread;
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    private Context getContext() {
        return context;
    }

    private void startBackgroundWork() {
        handlerThread = new HandlerThread("power-saving-bg");
        handlerThread.start();

        // Messages run on the background thread; only what 100, the no-device timer, is handled.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    Logger.info("BatteryDaemonService_WireLessService",
                            "stop reverse charging as no charge in 60s");
                    // Reached only if no charging was seen for a full 60 s after arming, because
                    // each detection removes this message.
                    ChargeSettings.setReverseCharge(context, false);
                    showNotification(ResourceIds.stop_wireless_charge_no_devices);
                }
            }
        };

        // Created with the background handler, so switch changes are processed on the same thread
        // as the timer.
        settingsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                onReverseSwitchChange();
            }
        };

        // Covers the switch already being on when the service starts, a case in which no change
        // notification would arm the timer.
        if (ChargeSettings.isReverseChargeOn(getContext())) {
            handler.sendEmptyMessageDelayed(100, 60000L);
        }
    }

    private void checkChargeStatus() {
        try {
            // A null receiver returns the current sticky battery broadcast without subscribing,
            // giving an immediate reading instead of waiting for the next change.
            Intent batteryStatus = context.registerReceiver(null,
                    new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            reverseCharging = ChargeSettings.isDeviceCharging(batteryStatus);
            if (reverseCharging && handler.hasMessages(100)) {
                handler.removeMessages(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onReverseSwitchChange() {
        boolean isSwitchOn = ChargeSettings.isReverseChargeOn(context);
        Logger.info("BatteryDaemonService_WireLessService",
                "onReverseSwitchChange switch:" + isSwitchOn + ", curNotiId:" + lastNotificationId);

        // Switching on clears any earlier stop notice; switching off clears only the
        // ongoing-charge notice, so stop reasons stay visible.
        if (isSwitchOn || lastNotificationId == ResourceIds.reverse_wireless_charge_ongoing) {
            clearNotification();
        }

        if (isSwitchOn) {
            // Guarded so a repeated change notification does not push the deadline further out.
            if (!handler.hasMessages(100)) {
                handler.sendEmptyMessageDelayed(100, 60000L);
            }
        } else {
            handler.removeMessages(100);
        }

        if (ChargeSettings.isReverseChargeOn(context)) {
            VLog.i("BatteryDaemonService_WireLessService", "getReverseWirelessCharge true");
            // The switch is read again here, and the charge check is posted to the main thread,
            // where it cancels the timer if a device is already drawing charge.
            new Handler(Looper.getMainLooper()).post(() -> checkChargeStatus());
        }
    }

    private void handleBatteryChanged(Intent intent) {
        // Keeping the flag false while the switch is off means the first charging reading after it
        // turns on is treated as a new start.
        if (!ChargeSettings.isReverseChargeOn(getContext())) {
            reverseCharging = false;
            return;
        }

        boolean currentCharge = ChargeSettings.isDeviceCharging(intent);
        // Example: charging seen on one broadcast and absent on the next arms a fresh 60 s timer;
        // a later charging broadcast removes it again.
        if (reverseCharging && !currentCharge) {
            if (!handler.hasMessages(100)) {
                handler.sendEmptyMessageDelayed(100, 60000L);
            }
            reverseCharging = false;
        } else if (currentCharge) {
            handler.removeMessages(100);
            reverseCharging = true;
        }

        // Checked in priority order, so only the first matching stop reason turns the switch off
        // and is shown: low battery first, then temperature, then disconnection or abnormal
        // charge.
        if (ChargeSettings.isLowBattery(intent)) {
            ChargeSettings.setReverseCharge(getContext(), false);
            showNotification(ResourceIds.stop_wireless_charge_low_bat);
        }
        else if (ChargeSettings.isOverTemperature(intent)) {
            ChargeSettings.setReverseCharge(getContext(), false);
            showNotification(ResourceIds.stop_wireless_charge_hight_tempr);
        }
        else if (ChargeSettings.isDisconnected(intent) || ChargeSettings.isChargeAbnormal(intent)) {
            ChargeSettings.setReverseCharge(getContext(), false);
            showNotification(ResourceIds.stop_wireless_charge_exception);
        }
        else if (ChargeSettings.isReverseChargeActive(intent) && currentCharge) {
            showNotification(ResourceIds.reverse_wireless_charge_ongoing);
        }
        else if (lastNotificationId == ResourceIds.reverse_wireless_charge_ongoing
                && (!ChargeSettings.isReverseChargeActive(intent) || !currentCharge)) {
            // Removes the ongoing notice once charging or reverse output ends, without touching
            // any stop notice.
            clearNotification();
        }
    }

    private void registerSettingsObserver() {
        getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("KEY_REVERSE_WIRELESS_CHARGE"), true,
                settingsObserver);
    }

    private void showNotification(int resId) {
        VLog.d("BatteryDaemonService_WireLessService", "showNotification id is :" + resId);
        // The id is stored even if showing fails, so the same notice is not attempted again until
        // clearNotification resets it.
        if (lastNotificationId == resId) {
            return;
        }

        try {
            NotificationHelper.show(getContext(), resId);
        } catch (Exception e) {
            VLog.e("BatteryDaemonService_WireLessService",
                    "showNotification failed:" + e.getMessage());
        }
        lastNotificationId = resId;
    }

    private void unregisterSettingsObserver() {
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override
    public void onServiceCreate() {
        startBackgroundWork();
        registerSettingsObserver();
    }

    @Override
    public void onServiceDestroy() {
        // quitSafely lets already-due messages finish but drops the pending 60 s timer, so the
        // timer cannot turn the switch off after destruction.
        unregisterSettingsObserver();
        quitHandlerThread();
    }

    @Override
    public String[] getActions() {
        return new String[]{"android.intent.action.BATTERY_CHANGED",
                "android.os.action.POWER_SAVE_MODE_CHANGED"};
    }

    @Override
    public void handleIntent(Intent intent) {
        if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
            try {
                // Any exception from battery handling is reported as a failure event and logged
                // instead of propagating to the caller.
                handleBatteryChanged(intent);
            } catch (Exception e) {
                EventReporter.reportFfpmInfo(BatteryDaemonService.daemonName, 3, 0, "10018_16",
                        "10018_16_1");
                Logger.error("BatteryDaemonService_WireLessService",
                        "vCodeWork start battery service failed :" + e.getMessage());
            }
        } else if ("android.os.action.POWER_SAVE_MODE_CHANGED".equals(intent.getAction())
                && ((PowerManager) context.getSystemService(PowerManager.class)).isPowerSaveMode()
                && ChargeSettings.isReverseChargeOn(context)) {
            // Reached only when power save mode is on and the switch is on; reverse charging is
            // forced off and the timer cancelled, while leaving power save mode changes nothing.
            ChargeSettings.setReverseCharge(context, false);
            if (handler.hasMessages(100)) {
                handler.removeMessages(100);
            }
        }
    }
}

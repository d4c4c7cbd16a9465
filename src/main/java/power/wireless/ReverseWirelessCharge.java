/*
 * Watches the reverse wireless charging switch and battery broadcasts, turns reverse charging off
 * when needed, and shows one status notification at a time. onStart creates a background looper
 * that owns a 60-second timeout message, plus a settings observer that runs on it. onStop
 * unregisters the observer and quits the thread. The timeout is armed while the switch is on and
 * nothing is drawing power, and cancelled once charging is seen. When it fires, the switch is
 * turned off and a notice is shown. Battery broadcasts also turn the feature off on low battery,
 * high temperature, wireless plug-in, a reported exception, or power-save mode.
 */
package power.wireless;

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

import com.vivo.talvebex.battery.BatteryDaemonService;

import common.ActionReceiverBase;
import common.BatteryStrings;

import app.util.BatteryChargeUtils;
import app.util.FuelLog2;
import app.util.NotificationUtils;
import app.util.VivoDataUtils;

import vivo.util.VLog;

public class ReverseWirelessCharge extends ActionReceiverBase {
    private static final String TAG = "BatteryDaemonService_WireLessService";

    /**
     * Holds the text id of the notification last shown, or 0 when none is, so that
     * showNotification skips repeats.
     */
    private long notificationId = 0L;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * Tracks whether the last check saw reverse charging in progress, so that handleBatteryChanged
     * can spot the moment charging stops.
     */
    private boolean reverseOn = false;

    private static final int MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT = 100;
    private static final int REVERSE_WIRELESS_CHARGE_TIMEOUT = 1 * 60 * 1000; // 1 min

    private ContentObserver settingObserver;

    public ReverseWirelessCharge(Context context) {
        super(context);
    }

    private void resetNotification() {
        notificationId = 0;
        NotificationUtils.cancelNotification(getContext(),NotificationUtils.notificationIdPrimary);
    }

    private void stopWorkThread() {
        if (workThread != null) {
            // quitSafely drops delayed messages that are not yet due, so a pending timeout is
            // discarded on stop.
            workThread.quitSafely();
        }
    }

    private Context getContext() {
        return context;
    }

    private void startWorkThread() {
        workThread = new HandlerThread("power-saving-bg");
        workThread.start();
        // When the timeout fires, the switch is turned off and the "no devices" notice is shown.
        // Both happen on the work thread.
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT:
                        FuelLog2.logDebug(TAG, "stop reverse charging as no charge in 60s");
                        BatteryChargeUtils.setReverseWirelessCharge(context, false);
                        showNotification(BatteryStrings.stop_wireless_charge_no_devices);
                        break;
                    default:
                        break;
                }
            }
        };
        settingObserver = new ContentObserver(workHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                onReverseSwitchChange();
            }
        };

        // Covers the case where the switch was already on before onStart, when no setting change
        // will arrive to arm the timeout.
        if (BatteryChargeUtils.isReverseWirelessCharge(getContext())) {
            workHandler.sendEmptyMessageDelayed(
                    MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT,
                    REVERSE_WIRELESS_CHARGE_TIMEOUT);
        }
    }


    private void checkChargeTimeout() {
        try {
            // Registering with a null receiver returns the sticky battery intent, giving the
            // current state without waiting for a broadcast.
            Intent intent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            reverseOn = BatteryChargeUtils.isReverseWirelessCharging(intent);
            if (reverseOn) {
                if (workHandler.hasMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT)) {
                    workHandler.removeMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the work thread whenever the setting changes. Turning the switch on clears any
     * notice and arms the timeout unless one is already pending. Turning it off cancels the
     * timeout.
     */
    private void onReverseSwitchChange() {
        boolean reverseCharge = BatteryChargeUtils.isReverseWirelessCharge(context);
        FuelLog2.logDebug(TAG, "onReverseSwitchChange switch:"
                + reverseCharge
                + ", curNotiId:" + notificationId);

        // clear Notice
        if (reverseCharge || notificationId == BatteryStrings.reverse_wireless_charge_ongoing) {
            resetNotification();
        }
        if (reverseCharge) {
            if (!workHandler.hasMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT)) {
                workHandler.sendEmptyMessageDelayed(
                        MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT,
                        REVERSE_WIRELESS_CHARGE_TIMEOUT);
            }
        } else {
            workHandler.removeMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT);
        }

        if (BatteryChargeUtils.isReverseWirelessCharge(context)) {
            VLog.i(TAG, "getReverseWirelessCharge true");
            // Posted so that a device already drawing power when the switch turns on cancels the
            // timeout right away.
            new Handler(Looper.getMainLooper()).post(() -> checkChargeTimeout());
        }
    }

    private void handleBatteryChanged(Intent intent) {
        // With the switch off, the flag is reset so that a later switch-on does not treat the
        // first broadcast as a transition from charging.
        if (!BatteryChargeUtils.isReverseWirelessCharge(getContext())) {
            reverseOn = false;
            return;
        }

        boolean revCharging = BatteryChargeUtils.isReverseWirelessCharging(intent);
        // A transition from charging to not charging arms the timeout. Charging cancels it.
        if (reverseOn && !revCharging) {
            if (!workHandler.hasMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT)) {
                workHandler.sendEmptyMessageDelayed(
                        MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT,
                        REVERSE_WIRELESS_CHARGE_TIMEOUT);
            }
            reverseOn = false;
        } else if (revCharging) {
            workHandler.removeMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT);
            reverseOn = true;
        }


        // These checks are evaluated in order and only the first match acts, so a low battery
        // takes precedence over temperature and exceptions.
        if (BatteryChargeUtils.isLowBattery(intent)) {
            // stop reverse charge on low battery
            BatteryChargeUtils.setReverseWirelessCharge(getContext(), false);
            showNotification(BatteryStrings.stop_wireless_charge_low_bat);
        } else if (BatteryChargeUtils.isOverTemperature(intent)) {
            BatteryChargeUtils.setReverseWirelessCharge(getContext(), false);
            showNotification(BatteryStrings.stop_wireless_charge_hight_tempr);
        } else if (BatteryChargeUtils.isWirelessPlugged(intent)
                || BatteryChargeUtils.isReverseWirelessException(intent)) {
            BatteryChargeUtils.setReverseWirelessCharge(getContext(), false);
            showNotification(BatteryStrings.stop_wireless_charge_exception);
        } else {
            // The ongoing notice shows only while wired charging and reverse charging happen
            // together. It is removed when it was the last notice shown and either of them stops.
            if (BatteryChargeUtils.isAcOrUsbCharging(intent) && revCharging) {
                showNotification(BatteryStrings.reverse_wireless_charge_ongoing);
            } else if (notificationId == BatteryStrings.reverse_wireless_charge_ongoing
                    && (!BatteryChargeUtils.isAcOrUsbCharging(intent) || !revCharging)) {
                resetNotification();
            }
        }
    }

    private void registerSettingObserver() {
        getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("KEY_REVERSE_WIRELESS_CHARGE"),
                true,
                settingObserver);
    }

    private void showNotification(int textId) {
        VLog.d(TAG, "showNotification id is :" + textId);
        // Repeat calls with the same id do nothing. The id is recorded even if showing the
        // notification throws.
        if (notificationId != textId) {
            try {
                NotificationUtils.showPowerSavingNotification(getContext(), textId);
            } catch (Exception e) {
                VLog.e(TAG, "showNotification failed:" + e.getMessage());
            }
            notificationId = textId;
        }
    }

    private void unregisterSettingObserver() {
        getContext().getContentResolver().unregisterContentObserver(settingObserver);
    }

    @Override
    public void onStart() {
        startWorkThread();
        registerSettingObserver();
    }

    @Override
    public void onStop() {
        unregisterSettingObserver();
        stopWorkThread();
    }

    @Override
    public String[] getActions() {
        return new String[] {
                Intent.ACTION_BATTERY_CHANGED,
                PowerManager.ACTION_POWER_SAVE_MODE_CHANGED
        };
    }

    @Override
    public void onReceive(Intent intent) {
        // Failures in the battery handling are reported through the data utility and logged, not
        // rethrown.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
            try {
                handleBatteryChanged(intent);
            } catch (Exception e) {
                VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 3, 0, "10018_16","10018_16_1");
                FuelLog2.logError(TAG, "vCodeWork start battery service failed :" + e.getMessage());
            }
        } else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())
                && context.getSystemService(PowerManager.class).isPowerSaveMode()) {
            if (BatteryChargeUtils.isReverseWirelessCharge(context)) {
                BatteryChargeUtils.setReverseWirelessCharge(context, false);
                if(workHandler.hasMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT)){
                    workHandler.removeMessages(MSG_REVERSE_WIRELESS_CHARGE_TIMEOUT);
                }
            }
        }
    }
}

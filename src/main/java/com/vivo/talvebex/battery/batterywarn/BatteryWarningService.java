/*
 * Turns charger and battery fault broadcasts into alert dialogs, notifications and alert sounds,
 * and watches battery level, OTG host mode and charger quality while the service runs. onStart
 * creates a timer that polls a sysfs node every 8 seconds, resolves the OTG switch and state
 * files, and builds the inner receiver. The outer onReceive forwards every intent to that
 * receiver. Nearly all state is static and shared: per-fault show flags that an alert or an
 * acknowledgement clears and that recovery or unplugging re-arms, the dialogs, and one ringtone.
 * Alerts raised while the keyguard restricts input become notifications and are queued, then
 * replayed on USER_PRESENT.
 */
package com.vivo.talvebex.battery.batterywarn;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.TextUtils;

import common.ActionReceiverBase;
import common.BatteryIcons;
import common.BatteryStrings;

import com.vivo.talvebex.battery.BatteryDaemonService;

import battery.BatteryDelayQueue;
import task.BatteryPollTask;

import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.RefSystemProperties;
import app.util.VivoDataUtils;
import app.util.IntentWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import vivo.util.VLog;

/**
 * All dialogs, flags, the timer and the ringtone live in static fields, so every instance of this
 * class reads and writes the same alert state; only the inner receiver and the click listener
 * belong to one instance.
 */
public class BatteryWarningService extends ActionReceiverBase {

    /**
     * Level and status from the previous BATTERY_CHANGED intent. Each new intent copies the old
     * level out before overwriting it, so the OTG check can tell that the level has just stepped
     * down rather than merely sits at the threshold.
     */
    private static int batteryLevel;
    private static int batteryStatus;

    /**
     * Level at or below which the OTG state file is read and at which the OTG warning may fire;
     * onStart sets it to 4, and it is zero until then.
     */
    private static int lowBatteryLevelThreshold;

    private static PowerManager powerManager;
    private BatteryWarningMessageReceiver batteryReceiver;
    /**
     * Each dialog field holds the dialog currently on screen for that fault. dialogClickListener
     * finds out which fault was acknowledged by comparing the closed dialog with these fields, so
     * every show path must store the new dialog here before showing it.
     */
    public static AlertDialog chargerOverVoltageDialog;
    public static AlertDialog overCurrentDialog;
    public static AlertDialog batteryOverVoltageDialog;
    public static AlertDialog safetyTimerDialog;
    public static AlertDialog lowTemperatureDialog;
    public static AlertDialog batteryIdInvalidDialog;
    public static AlertDialog temperatureOffsetDialog;
    public static AlertDialog notOriginalDialog;
    public static AlertDialog chargingExceptionDialog;
    public static AlertDialog badChargerDialog;
    public static AlertDialog usbWaterDialog;
    public static AlertDialog highUsbHeatDialog;
    /**
     * True when persist.vivo.battery_removable reads "0", which is also the default passed to the
     * lookup. It picks between the notification-plus-queue alerts and the plain dialogs, and
     * between two sets of notification ids to cancel.
     */
    private static final boolean batteryRemovable;
    /**
     * sysfs node handed to BatteryPollTask when the cms power_avg node exists; the static block
     * picks it once from the board model and the hardware name.
     */
    private static String batteryLevelPath;
    /**
     * The single alert sound shared by all alerts. Starting any new sound stops this one first,
     * and restoreStreamVolume acts only while this is non-null.
     */
    private static Ringtone alertRingtone;
    /**
     * Created in onStart and cancelled in onStop. It runs the 8 s poll, the 25 s water-dialog
     * check after power connect, and the 90 s OTG dialog dismissal, so those tasks may only be
     * scheduled between the two calls.
     */
    private static Timer batteryTimer;
    /**
     * Per-fault show flags: true lets the next matching broadcast raise an alert. The alert itself
     * or the user closing its dialog clears the flag, and CHARGER_AND_BATTERY_OK or a power
     * disconnect sets it again.
     */
    private static boolean showChargerOverVoltageDialog;
    private static boolean showBatteryTempDialog;
    private static boolean showOverCurrentDialog;
    private static boolean showBatteryOverVoltageDialog;
    private static boolean showSafetyTimerDialog;
    private static boolean showLowTemperatureDialog;
    private static boolean showBatteryIdDialog;
    /**
     * Follows ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED. Most fault branches ignore
     * their broadcast while it is false, and most queued alerts check it again when replayed after
     * unlock.
     */
    private static boolean batteryPowerConnected;
    private static boolean showTempOffsetDialog;
    /**
     * One-shot latches per connection: the temperature-offset and charging-exception alerts each
     * clear their latch when they fire, and a disconnect sets it again. notOriginalPending works
     * the other way: a connect sets it, and a disconnect or an acknowledgement clears it.
     */
    private static boolean tempOffsetPending;
    private static boolean notOriginalPending;
    private static boolean showChargingExceptionDialog;
    private static boolean chargingExceptionPending;
    /**
     * Enable flags for the high-temperature, water and connector-heat alerts. The two Active
     * fields below record whether the trigger has arrived without its release, whether or not an
     * alert was shown.
     */
    private static boolean highTempEnabled;
    private static boolean usbWaterEnabled;
    private static boolean usbHeatEnabled;
    private static boolean usbConnHeatActive;
    private static boolean usbWaterActive;
    /**
     * Last values read from the charge-average and weak-charger nodes. Only a change from these
     * stored values shows or removes an alert; a repeated value does nothing.
     */
    private static int lastChargeAvg;
    private static int lastWeakCharge;
    /**
     * Last plug state seen by the low-charge notification block, which notifies or cancels only
     * when this changes.
     */
    private static boolean lastPlugged;
    /**
     * Reader and writer are fields so the catch blocks can close whichever stream was opened
     * before the failure; readOtgMode reuses hostModeReader for the state file.
     */
    private static FileReader hostModeReader;
    private static FileWriter hostModeWriter;
    private static File otgModeFile;
    private static File hostModeFile;
    /**
     * First line of the OTG state file from the last successful readOtgMode call. It keeps its old
     * value between reads and stays null until a read succeeds.
     */
    private static String otgMode;
    private static boolean superPowerSaveActive;
    private static boolean chargeAvgMonitorEnabled;
    private static boolean lowChargeNotifyEnabled;
    /**
     * Alarm-stream level to return to, and the maximum the stream was raised to.
     * restoreStreamVolume resets the stream only while it still sits at maxStreamVolume. Both
     * start at 7 until a looping alert records real values.
     */
    private static int savedStreamVolume;
    private static int maxStreamVolume;
    /**
     * Set true by BATTERY_CHANGED whenever the plugged extra is non-zero and false otherwise. It
     * gates the slow-charge dialog on special models and the acknowledgement latch below.
     */
    private static boolean uncharging;
    /**
     * Set when the charging-exception dialog is closed on a special model while uncharging is
     * true; cleared on unplug, so the slow-charge dialog can return on the next charge.
     */
    private static boolean chargingExceptionShown;
    /**
     * True when ro.vivo.product.model starts with PD1824, PD1916 or PD1922; computed in onStart.
     */
    private static boolean specialModel;
    /**
     * Handler on the main looper. playAlertRingtone posts message 10 to stop the short alert sound
     * 2 s later. Codes 1 to 9 dismiss the matching static dialog, which must be non-null when that
     * message is handled.
     */
    private static final Handler mainHandler;

    static {
        batteryRemovable = RefSystemProperties.get("persist.vivo.battery_removable", "0").equals("0");
        String hw = RefSystemProperties.get("ro.boot.hardware", "unkonw");
        // The two PD1225 board models use a fixed charger node. Any other hardware name containing
        // "MTK", "mtk" or "mt" selects the MediaTek notify node, and every other device selects
        // the cms power_avg node.
        if (!RefSystemProperties.get("ro.product.model.bbk", "unkonw").equals("PD1225")
                && !RefSystemProperties.get("ro.product.model.bbk", "unkonw").equals("PD1225T")) {
            if (hw.contains("MTK") || hw.contains("mtk") || hw.contains("mt")) {
                BatteryWarningService.batteryLevelPath = "/sys/devices/platform/mt-battery/BatteryNotify";
            } else {
                BatteryWarningService.batteryLevelPath = "/sys/class/power_supply/cms/power_avg";
            }
        } else {
            BatteryWarningService.batteryLevelPath = "/sys/bus/platform/devices/pm8921-charger/batteryNotify";
        }
        // Every show and enable flag starts armed. notOriginalPending starts false, so the
        // not-original alert waits for the first power-connected broadcast.
        BatteryWarningService.showChargerOverVoltageDialog = true;
        BatteryWarningService.showBatteryTempDialog = true;
        BatteryWarningService.showOverCurrentDialog = true;
        BatteryWarningService.showBatteryOverVoltageDialog = true;
        BatteryWarningService.showSafetyTimerDialog = true;
        BatteryWarningService.showLowTemperatureDialog = true;
        BatteryWarningService.showBatteryIdDialog = true;
        BatteryWarningService.batteryPowerConnected = false;
        BatteryWarningService.showTempOffsetDialog = true;
        BatteryWarningService.tempOffsetPending = true;
        BatteryWarningService.notOriginalPending = false;
        BatteryWarningService.showChargingExceptionDialog = true;
        BatteryWarningService.chargingExceptionPending = true;
        BatteryWarningService.highTempEnabled = true;
        BatteryWarningService.usbWaterEnabled = true;
        BatteryWarningService.usbHeatEnabled = true;
        BatteryWarningService.usbConnHeatActive = false;
        BatteryWarningService.usbWaterActive = false;
        BatteryWarningService.lastChargeAvg = 0;
        BatteryWarningService.lastWeakCharge = 0;
        BatteryWarningService.lastPlugged = false;
        BatteryWarningService.hostModeReader = null;
        BatteryWarningService.hostModeWriter = null;
        BatteryWarningService.otgModeFile = null;
        BatteryWarningService.hostModeFile = null;
        BatteryWarningService.otgMode = null;
        BatteryWarningService.superPowerSaveActive = false;
        BatteryWarningService.chargeAvgMonitorEnabled = false;
        BatteryWarningService.lowChargeNotifyEnabled = false;
        BatteryWarningService.savedStreamVolume = 7;
        BatteryWarningService.maxStreamVolume = 7;
        BatteryWarningService.uncharging = false;
        BatteryWarningService.chargingExceptionShown = false;
        BatteryWarningService.specialModel = false;
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Dispatches on msg.what; any code not listed is ignored.
                switch (msg.what) {
                    case 1: {
                        BatteryWarningService.chargerOverVoltageDialog.dismiss();
                        break;
                    }
                    case 3: {
                        BatteryWarningService.overCurrentDialog.dismiss();
                        break;
                    }
                    case 4: {
                        BatteryWarningService.batteryOverVoltageDialog.dismiss();
                        break;
                    }
                    case 5: {
                        BatteryWarningService.safetyTimerDialog.dismiss();
                        break;
                    }
                    case 6: {
                        BatteryWarningService.lowTemperatureDialog.dismiss();
                        break;
                    }
                    case 7: {
                        BatteryWarningService.batteryIdInvalidDialog.dismiss();
                        break;
                    }
                    case 8: {
                        BatteryWarningService.temperatureOffsetDialog.dismiss();
                        break;
                    }
                    case 9: {
                        BatteryWarningService.chargingExceptionDialog.dismiss();
                        break;
                    }
                    case 10: {
                        // Message 10 arrives 2000 ms after playAlertRingtone started a sound,
                        // unless stopRingtone removed it earlier.
                        BatteryWarningService.stopRingtone();
                        break;
                    }
                }
            }
        };
    }

    /**
     * Shows the OTG low-battery warning and schedules its removal on batteryTimer, so batteryTimer
     * must be live. The OK listener has no body; the button closes the dialog by itself. Each call
     * builds a new dialog and overwrites otgLowBatteryDialog.
     */
    private static void showOtgLowBatteryDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setTitle(BatteryStrings.vivo_otg_low_battery_tip);
        builder.setMessage(BatteryStrings.vivo_otg_low_battery_msg);
        builder.setPositiveButton(BatteryStrings.btn_ok_msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                    }
                });
        BatteryWarningService.otgLowBatteryDialog = builder.create();
        BatteryWarningService.otgLowBatteryDialog.getWindow().setType(2008);
        BatteryWarningService.otgLowBatteryDialog.show();
        // The task runs on the timer thread 90 s later. It checks isShowing first, so a dialog the
        // user already closed is left alone. Any exception from the dismissal is printed and
        // swallowed.
        BatteryWarningService.batteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (BatteryWarningService.otgLowBatteryDialog != null && BatteryWarningService.otgLowBatteryDialog.isShowing()) {
                    try {
                        dismissOtgLowBatteryDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 90000L);//dismiss after 90 seconds
    }

    /**
     * Stops and drops the current sound and removes any pending message 10. Without that removal,
     * a 2 s stop posted for an earlier sound could cut short the sound started right after this
     * call. It leaves the alarm volume alone; after a looping alert use restoreStreamVolume.
     */
    private static void stopRingtone() {
        if (BatteryWarningService.alertRingtone != null) {
            BatteryWarningService.alertRingtone.stop();
            BatteryWarningService.alertRingtone = null;
            if (mainHandler.hasMessages(10)) {
                mainHandler.removeMessages(10);
                VLog.i("BatteryDaemonService_WarningMessage", "remove STOP_RINGTONE message");
            }
            VLog.i("BatteryDaemonService_WarningMessage", "mRingtone stop");
        }
    }

    /**
     * Stops the sound, then returns the alarm stream to savedStreamVolume only if the stream still
     * sits at the recorded maximum. Example: saved 3, max 7; a current level of 7 is reset to 3,
     * while a level of 5 that the user chose during the alert is kept. Does nothing when no sound
     * is held.
     */
    private static void restoreStreamVolume(final Context context) {
        if (BatteryWarningService.alertRingtone != null) {
            BatteryWarningService.alertRingtone.stop();
            BatteryWarningService.alertRingtone = null;
            VLog.i("BatteryDaemonService_WarningMessage", "mRingtone stop");
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int curStream = am.getStreamVolume(AudioManager.STREAM_ALARM);
            if (BatteryWarningService.maxStreamVolume == curStream) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, BatteryWarningService.savedStreamVolume, 0);
                VLog.i("BatteryDaemonService_WarningMessage", "setStreamVolume back to " + BatteryWarningService.savedStreamVolume);
            }
        }
    }

    /**
     * Writes "disabled" to the host-mode switch file, then reads the file back to log the value
     * the driver now reports. hostModeFile comes from initHostPaths in onStart, so this must not
     * run earlier. A missing file is skipped, and an IOException is logged after the writer is
     * closed.
     */
    private static void writeHostModeDisabled() {
        VLog.d("BatteryDaemonService_WarningMessage", "writeHostModeDisabled, host file exist = " + BatteryWarningService.hostModeFile.exists());
        if (BatteryWarningService.hostModeFile.exists()) {
            try {
                BatteryWarningService.hostModeWriter = new FileWriter(BatteryWarningService.hostModeFile);
                final BufferedWriter bufWri = new BufferedWriter(BatteryWarningService.hostModeWriter);
                bufWri.write("disabled");
                bufWri.close();
                BatteryWarningService.hostModeWriter.close();
                readHostMode();
            } catch (IOException e) {
                VLog.d("BatteryDaemonService_WarningMessage", "error", e);
                if (BatteryWarningService.hostModeWriter != null) {
                    try {
                        BatteryWarningService.hostModeWriter.close();
                    } catch (IOException ex) {
                        VLog.d("BatteryDaemonService_WarningMessage", "error", ex);
                    }
                }
            }
        }
    }

    private static void dismissOtgLowBatteryDialog() {
        if (BatteryWarningService.otgLowBatteryDialog != null) {
            BatteryWarningService.otgLowBatteryDialog.dismiss();
        }
    }

    /**
     * Asks android.util.FtFeature for the state-file path through reflection. Any failure, such as
     * a missing class or method, is logged and yields null, which makes initHostPaths fall back to
     * its fixed paths.
     */
    private static String getOtgModeStatePath() {
        String path = null;
        try {
            final Class<?> clFtFeature = Class.forName("android.util.FtFeature");
            final Method method = clFtFeature.getMethod("getOtgModeStateFilePath", new Class[0]);
            path = (String) method.invoke(null, new Object[0]);
        } catch (Exception e) {
            VLog.d("BatteryDaemonService_WarningMessage", "getOtgModeStateFilePath error");
        }
        return path;
    }

    /**
     * Same reflective lookup as getOtgModeStatePath, for the host-mode switch file.
     */
    private static String getOtgModeSwitchPath() {
        String path = null;
        try {
            final Class<?> clFtFeature = Class.forName("android.util.FtFeature");
            final Method method = clFtFeature.getMethod("getOtgModeSwitchFilePath", new Class[0]);
            path = (String) method.invoke(null, new Object[0]);
        } catch (Exception e) {
            VLog.d("BatteryDaemonService_WarningMessage", "getOtgModeSwitchFilePath error");
        }
        return path;
    }

    /**
     * Resolves the OTG switch and state files. If either lookup returned null, both are replaced
     * together: QCOM solutions choose by platform id, with a default for unknown ids, and every
     * other solution uses the mt_usb pair. Example: solution "QCOM" with platform "QCOM8996" gives
     * the msm-dwc3 host_mode and otg_mode files.
     */
    private void initHostPaths() {
        String otgModeSwitchPath = getOtgModeSwitchPath();
        String otgModeStatePath = getOtgModeStatePath();
        VLog.i("BatteryDaemonService_WarningMessage", "otgModeSwitchPath:" +
                otgModeSwitchPath + ",otgModeStatePath:" + otgModeStatePath);
        if (otgModeStatePath == null || otgModeSwitchPath == null) {
            if (RefSystemProperties.get("ro.vivo.product.solution").contains("QCOM")) {
                final String versionId = RefSystemProperties.get("ro.vivo.product.platform", "unkonw");
                switch (versionId) {
                    case "QCOM8976": {
                        otgModeSwitchPath = "/sys/bus/platform/drivers/msm_otg/78db000.usb/host_mode";
                        otgModeStatePath = "/sys/bus/platform/drivers/msm_otg/78db000.usb/otg_mode";
                        break;
                    }
                    case "QCOM8996": {
                        otgModeSwitchPath = "/sys/bus/platform/drivers/msm-dwc3/6a00000.ssusb/host_mode";
                        otgModeStatePath = "/sys/bus/platform/drivers/msm-dwc3/6a00000.ssusb/otg_mode";
                        break;
                    }
                    default: {
                        otgModeSwitchPath = "/sys/bus/platform/drivers/msm_otg/78d9000.usb/host_mode";
                        otgModeStatePath = "/sys/bus/platform/drivers/msm_otg/78d9000.usb/otg_mode";
                        break;
                    }
                }
            } else {
                otgModeSwitchPath = "/sys/bus/platform/drivers/mt_usb/mt_usb/host_mode";
                otgModeStatePath = "/sys/bus/platform/drivers/mt_usb/mt_usb/otg_mode";
            }
        }
        // Only File objects are stored; each read or write checks exists() again, so a node that
        // appears or disappears later is handled then.
        BatteryWarningService.hostModeFile = new File(otgModeSwitchPath);
        BatteryWarningService.otgModeFile = new File(otgModeStatePath);
    }

    /**
     * Package-level read of the shared power-connected flag.
     */
    static boolean isBatteryPowerConnected() {
        return BatteryWarningService.batteryPowerConnected;
    }

    private boolean fileExists(final String fileName) {
        final File fil = new File(fileName);
        if (!fil.exists()) {
            return false;
        }
        return true;
    }

    /**
     * True while the keyguard restricts input. The fault branches then post a notification and
     * queue the dialog for USER_PRESENT instead of showing it over the lock screen.
     */
    private boolean isKeyguardRestricted() {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }

    /**
     * True only when the system integer optimize_charge_stop_battery equals 1. A failed read is
     * printed and counts as off. When true, the safety-timer broadcast is dropped entirely.
     */
    private static boolean isSmartDisableCharge(final Context context) {
        boolean optimizeChargeSw = false;
        try {
            int mode = CommonUtils.getSystemInt(context, "optimize_charge_stop_battery", 0);
            optimizeChargeSw = (mode == 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optimizeChargeSw;
    }

    /**
     * Posts an auto-cancelling low-charge notification. The icon resource id doubles as the
     * notification id, so repeated calls replace one notification, and
     * cancelLowBatteryNotification removes it by that same id.
     */
    private static void notifyLowBattery(final Context context) {
        final NotificationManager nNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder nClsNotification = new Notification.Builder(context);
        nClsNotification.setTicker(context.getString(BatteryStrings.low_battery_tip_title));
        nClsNotification.setSmallIcon(BatteryIcons.vivo_low_battery_notify);
        nClsNotification.setContentTitle(context.getString(BatteryStrings.low_battery_tip_title));
        nClsNotification.setContentText(context.getString(BatteryStrings.low_battery_tip_message));
        nClsNotification.setAutoCancel(true);
        nClsNotification.setWhen(System.currentTimeMillis());
        nNotifyMgr.notify(BatteryIcons.vivo_low_battery_notify, nClsNotification.build());
        VLog.i("BatteryDaemonService_WarningMessage", "notify low Battery charge" + BatteryIcons.vivo_low_battery_notify);
    }

    private static void cancelLowBatteryNotification(final Context context) {
        final NotificationManager nNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nNotifyMgr.cancel(BatteryIcons.vivo_low_battery_notify);
        VLog.i("BatteryDaemonService_WarningMessage", "cancel low Battery charge notification");
    }

    /**
     * Reads the weak-charger flag from the battery node, or from the cms node when the first is
     * missing or empty. If parsing fails, including when both nodes are absent and parseInt
     * receives null, the value stays 0. Only a change from lastWeakCharge acts: reads of 0, 1, 1,
     * 0 notify once at the first 1 and cancel once at the final 0.
     */
    private static void checkWeakCharger(final Context context) {
        String weakChargeString = null;
        int weakCharge = 0;
        try {
            weakChargeString = readFirstLine("/sys/class/power_supply/battery/WeakCharger");
            if (weakChargeString == null) {
                weakChargeString = readFirstLine("/sys/class/cms_class/weakcharger");
                weakCharge = Integer.parseInt(weakChargeString);
            } else {
                weakCharge = Integer.parseInt(weakChargeString);
            }
        } catch (NumberFormatException e) {
            VLog.e("BatteryDaemonService_WarningMessage", "read charge avg error ", e);
        }
        VLog.v("BatteryDaemonService_WarningMessage", "old_weak_charge = " + BatteryWarningService.lastWeakCharge + "weak_charge = " + weakCharge);
        if (weakCharge != BatteryWarningService.lastWeakCharge) {
            BatteryWarningService.lastWeakCharge = weakCharge;
            if (weakCharge == 1) {
                notifyLowBattery(context);
            } else {
                VLog.v("BatteryDaemonService_WarningMessage", "dismiss notification");
                cancelLowBatteryNotification(context);
            }
        }
    }

    /**
     * Plays a short sound on the system stream and posts message 10 to stop it after 2000 ms; a
     * null uri does nothing. If a looping alert is still held, its raised alarm volume is restored
     * first, because stopRingtone alone would leave the stream at maximum.
     */
    public static void playAlertRingtone(final Context context, final Uri alertUri) {
        if (alertUri == null) {
            return;
        }
        if (BatteryWarningService.alertRingtone != null && BatteryWarningService.alertRingtone.isLooping()) {
            restoreStreamVolume(context);
        }
        stopRingtone();
        BatteryWarningService.alertRingtone = RingtoneManager.getRingtone(context, alertUri);
        if (BatteryWarningService.alertRingtone != null) {
            BatteryWarningService.alertRingtone.setStreamType(AudioManager.STREAM_SYSTEM);
            BatteryWarningService.alertRingtone.play();
            VLog.i("BatteryDaemonService_WarningMessage", "mRingtone play");
            mainHandler.sendEmptyMessageDelayed(10, 2000L);
        }
    }

    /**
     * Plays the uri on the alarm stream, raised to its maximum, and loops it with no timed stop.
     * Only restoreStreamVolume or another alert stops it. A null uri does nothing.
     */
    public static void playAlertSoundAlways(final Context context, final Uri alertUri) {
        if (alertUri == null) {
            return;
        }
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The current alarm volume (unless a looping alert has already raised it) and its maximum
        // are recorded before the stream is forced to maximum. restoreStreamVolume needs both
        // values to undo the change.
        if (BatteryWarningService.alertRingtone == null || !BatteryWarningService.alertRingtone.isLooping()) {
            BatteryWarningService.savedStreamVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        // Read again on every call, so restoreStreamVolume compares against the maximum that was
        // actually applied.
        BatteryWarningService.maxStreamVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        stopRingtone();
        BatteryWarningService.alertRingtone = RingtoneManager.getRingtone(context, alertUri);
        if (BatteryWarningService.alertRingtone != null) {
            am.setStreamVolume(AudioManager.STREAM_ALARM, BatteryWarningService.maxStreamVolume, 0);
            BatteryWarningService.alertRingtone.setStreamType(AudioManager.STREAM_ALARM);
            BatteryWarningService.alertRingtone.setLooping(true);
            BatteryWarningService.alertRingtone.play();
            VLog.i("BatteryDaemonService_WarningMessage", "playAlertSoundAlways play, mCurrRing=" + BatteryWarningService.savedStreamVolume + ",mMaxRing=" + BatteryWarningService.maxStreamVolume);
        }
    }

    /**
     * Returns the first line of the file, or null when the file is absent, empty or fails to read.
     * The reader is closed on every path, and a close failure is only printed.
     */
    public static String readFirstLine(final String filename) {
        String firstline = null;
        final File logFile = new File(filename);
        if (!logFile.exists()) {
            return null;
        }
        BufferedReader fr = null;
        try {
            fr = new BufferedReader(new FileReader(logFile));
            firstline = fr.readLine();
        } catch (IOException ex) {
            VLog.e("BatteryDaemonService_WarningMessage", "readFileFirstLine IOException file = " + logFile, ex);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        return firstline;
    }

    /**
     * Only logs the first line of the host-mode file; nothing is stored, and read errors are
     * logged after the reader is closed.
     */
    private static void readHostMode() {
        if (BatteryWarningService.hostModeFile.exists()) {
            try {
                BatteryWarningService.hostModeReader = new FileReader(BatteryWarningService.hostModeFile);
                final BufferedReader bufRdr = new BufferedReader(BatteryWarningService.hostModeReader);
                VLog.d("BatteryDaemonService_WarningMessage", "readHostMode, hostmode = " + bufRdr.readLine());
                bufRdr.close();
                BatteryWarningService.hostModeReader.close();
            } catch (IOException e) {
                VLog.d("BatteryDaemonService_WarningMessage", "error", e);
                if (BatteryWarningService.hostModeReader != null) {
                    try {
                        BatteryWarningService.hostModeReader.close();
                    } catch (IOException ex) {
                        VLog.d("BatteryDaemonService_WarningMessage", "error", ex);
                    }
                }
            }
        }
    }

    /**
     * Stores the first line of the OTG state file in otgMode. When the file is missing or the read
     * fails, otgMode keeps its previous value. Reads go through the shared hostModeReader field.
     */
    private static void readOtgMode() {
        VLog.d("BatteryDaemonService_WarningMessage", "readOTGMode,otg file exist = " + BatteryWarningService.otgModeFile.exists());
        if (BatteryWarningService.otgModeFile.exists()) {
            try {
                BatteryWarningService.hostModeReader = new FileReader(BatteryWarningService.otgModeFile);
                final BufferedReader bufRdr = new BufferedReader(BatteryWarningService.hostModeReader);
                BatteryWarningService.otgMode = bufRdr.readLine();
                VLog.d("BatteryDaemonService_WarningMessage", "OTGMode = " + BatteryWarningService.otgMode);
                bufRdr.close();
                BatteryWarningService.hostModeReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (BatteryWarningService.hostModeReader != null) {
                    try {
                        BatteryWarningService.hostModeReader.close();
                    } catch (IOException ex) {
                        VLog.d("BatteryDaemonService_WarningMessage", "error", ex);
                    }
                }
            }
        }
    }

    /**
     * Builds a dialog with a single neutral OK button but does not show it. A msgId of zero or
     * below, such as the -1 used by the high-devices alert, leaves out the message. Cancelling the
     * dialog calls the same listener as the button, so every way of closing it counts as an
     * acknowledgement. iconId does not reach the builder.
     */
    public AlertDialog createDialog(final Context context, final int titleId, final int msgId, final int iconId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        if (msgId > 0) {
            builder.setMessage(msgId);
        }
        builder.setTitle(titleId);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialogClickListener.onClick(dialog, 0);
            }
        });
        builder.setNeutralButton(BatteryStrings.btn_ok_msg, dialogClickListener);
        return builder.create();
    }

    /**
     * Finds which static dialog was closed by comparing it with each field, then records the
     * acknowledgement. Mostly that clears the matching show flag, so the same fault stays quiet
     * until the flags are re-armed, and often it also posts a follow-up notification. A dialog
     * matching no field, such as the bad-charger dialog, is ignored.
     */
    public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (dialog.equals(BatteryWarningService.chargerOverVoltageDialog)) {
                BatteryWarningService.showChargerOverVoltageDialog = false;
                BatteryNotification.showOverVoltageNotification(context);
            } else if (dialog.equals(BatteryWarningService.overCurrentDialog)) {
                BatteryWarningService.showOverCurrentDialog = false;
            } else if (dialog.equals(BatteryWarningService.batteryOverVoltageDialog)) {
                // On the removable configuration a notification replaces the acknowledged dialog;
                // otherwise only the flag is cleared.
                if (BatteryWarningService.batteryRemovable) {
                    BatteryNotification.showHighDevicesNotification(context);
                }
                BatteryWarningService.showBatteryOverVoltageDialog = false;
            } else if (dialog.equals(BatteryWarningService.safetyTimerDialog)) {
                BatteryWarningService.showSafetyTimerDialog = false;
                BatteryNotification.showSafetyTimerNotification(context);
            } else if (dialog.equals(BatteryWarningService.lowTemperatureDialog)) {
                BatteryWarningService.showLowTemperatureDialog = false;
                BatteryNotification.showLowStopNotification(context);
            } else if (dialog.equals(BatteryWarningService.batteryIdInvalidDialog)) {
                if (BatteryWarningService.batteryRemovable) {
                    BatteryNotification.showUnchargeNotification(context);
                }
                BatteryWarningService.showBatteryIdDialog = false;
            } else if (dialog.equals(BatteryWarningService.temperatureOffsetDialog)) {
                BatteryWarningService.showTempOffsetDialog = false;
            } else if (dialog.equals(BatteryWarningService.chargingExceptionDialog)) {
                BatteryWarningService.showChargingExceptionDialog = false;
                // Recording the acknowledgement while charging on a special model keeps the
                // slow-charge dialog away until the cable is pulled, which resets
                // chargingExceptionShown.
                if (BatteryWarningService.specialModel && BatteryWarningService.uncharging) {
                    chargingExceptionShown = true;
                }
                if (BatteryWarningService.batteryRemovable && BatteryWarningService.specialModel && BatteryWarningService.uncharging) {
                    BatteryNotification.showSlowChargeNotification(context);
                }
            } else if (dialog.equals(BatteryWarningService.usbWaterDialog)) {
                // The water and heat alerts stay disabled until their release broadcast or the
                // next power connect re-enables them. The looping sound stops here, and the raised
                // alarm volume is put back.
                BatteryWarningService.usbWaterEnabled = false;
                restoreStreamVolume(context);
                BatteryNotification.showUsbWaterNotification(context);
            } else if (dialog.equals(BatteryWarningService.highUsbHeatDialog)) {
                BatteryWarningService.usbHeatEnabled = false;
                restoreStreamVolume(context);
                BatteryNotification.showHighUsbNotification(context);
            } else if (dialog.equals(BatteryWarningService.notOriginalDialog)) {
                // Cleared until the next power-connected broadcast sets it again.
                BatteryWarningService.notOriginalPending = false;
                if (BatteryWarningService.batteryRemovable) {
                    BatteryNotification.showUnchargeNotification(context);
                }
            }
        }
    };
    public static AlertDialog otgLowBatteryDialog;

    /**
     * Only hands the context to the base class; the timer, paths and receiver are created in
     * onStart.
     */
    public BatteryWarningService(final Context context) {
        super(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        VLog.i("BatteryDaemonService_WarningMessage", "Battery Warning Service: onCreate()");
        BatteryWarningService.batteryTimer = new Timer("BatteryWarningTimer");
        // Whether the cms power_avg node exists picks the task's path: batteryLevelPath if it
        // does, the cms health_status node if not. Either task starts at once and repeats every
        // 8000 ms.
        if (fileExists("/sys/class/power_supply/cms/power_avg")) {
            BatteryWarningService.batteryTimer.schedule(new BatteryPollTask(context, BatteryWarningService.batteryLevelPath), 0L, 8000L);
        } else {
            BatteryWarningService.batteryTimer.schedule(new BatteryPollTask(context, "/sys/class/cms_class/health_status"), 0L, 8000L);
        }
        VLog.i("BatteryDaemonService_WarningMessage", "Task schedule started: delay--0 period--8000");
        BatteryWarningService.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Starts as connected, so charging-gated alerts are accepted before the first connect or
        // disconnect broadcast.
        BatteryWarningService.batteryPowerConnected = true;
        BatteryWarningService.lowBatteryLevelThreshold = 4;
        initHostPaths();
        this.batteryReceiver = new BatteryWarningMessageReceiver();
        final String model = RefSystemProperties.get("ro.vivo.product.model", "");
        if (!TextUtils.isEmpty(model) && (model.startsWith("PD1824") || model.startsWith("PD1916") || model.startsWith("PD1922"))) {
            BatteryWarningService.specialModel = true;
        } else {
            BatteryWarningService.specialModel = false;
        }
        final String modelBbk = RefSystemProperties.get("ro.product.model.bbk", "unkonw");
        // Only these board models read the charge-average node on each BATTERY_CHANGED.
        if ("PD1303".equals(modelBbk) || "PD1303F".equals(modelBbk)
                || "PD1303F_EX".equals(modelBbk) || modelBbk.startsWith("PD1302")
                || modelBbk.startsWith("PD1302F") || modelBbk.startsWith("PD1302F_EX")) {
            BatteryWarningService.chargeAvgMonitorEnabled = true;
        }
        // Keeps the low-charge notification block in the BATTERY_CHANGED branch switched off.
        BatteryWarningService.lowChargeNotifyEnabled = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the shared timer also drops any pending water-dialog check and OTG dismissal,
        // along with the poll.
        BatteryWarningService.batteryTimer.cancel();
        BatteryWarningService.batteryTimer = null;
    }

    @Override
    public String[] getActions() {
        List<String> list = new ArrayList<String>();
        list.add("mediatek.intent.action.CHARGER_OVER_VOLTAGE");
        list.add("mediatek.intent.action.OVER_CURRENT_PROTECTION");
        list.add("mediatek.intent.action.BATTER_ID_INVALID");
        list.add("mediatek.intent.action.BATTER_NOT_ORIGINAL");
        list.add("mediatek.intent.action.BATTER_CHARGING_EXCEPTION");
        list.add("mediatek.intent.action.SAFETY_TIMER_TIMEOUT");
        list.add("mediatek.intent.action.BATTER_OVER_TEMPERATURE");
        list.add("mediatek.intent.action.BATTER_CHARGING_HIGH_TEMP");
        list.add("mediatek.intent.action.BATTER_TEMPERATURE_TOO_LOW");
        list.add("mediatek.intent.action.BATTER_OVER_VOLTAGE");
        list.add("mediatek.intent.action.BATTER_CHARGING_USB_CONN_HEAT_TRIGGER");
        list.add("mediatek.intent.action.BATTER_CHARGING_USB_CONN_HEAT_REALEASE");
        list.add("mediatek.intent.action.BATTER_CHARGING_USBID_WATER_TRIGGER");
        list.add("mediatek.intent.action.BATTER_CHARGING_USBID_WATER_REALEASE");
        list.add("mediatek.intent.action.BATTER_TEMPERATURE_OFFSET");
        list.add("mediatek.intent.action.CHARGER_AND_BATTERY_OK");
        list.add("android.intent.action.ACTION_POWER_DISCONNECTED");
        list.add("android.intent.action.ACTION_POWER_CONNECTED");
        list.add("android.intent.action.USER_PRESENT");
        list.add("android.intent.action.BATTERY_CHANGED");
        list.add("intent.action.super_power_save_send");
        return list.toArray(new String[list.size()]);
    }

    @Override
    public void onReceive(final Intent intent) {
        if (this.batteryReceiver != null) {
            try {
                this.batteryReceiver.onReceive(context, intent);
            } catch (Exception ex) {
                FuelLog2.logError("BatteryDaemonService_WarningMessage", "onReceive failed : " + ex.getMessage());
                VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 3, 0, "10018_17", "10018_17_1");
            }
        }
    }

    /**
     * Inner receiver that holds the alert sound uri and the queue of alerts deferred while the
     * keyguard restricts input. It reads and writes the outer class's static state and posts
     * notifications through the outer context.
     */
    public class BatteryWarningMessageReceiver extends BroadcastReceiver {
        final Uri alertUri;
        private final BatteryDelayQueue<Runnable> alertRunnableQueue;

        public BatteryWarningMessageReceiver() {
            // One fixed sound file is used for every alert, short or looping.
            this.alertUri = Uri.parse("file:///system/media/audio/ui/VideoRecord.ogg");
            this.alertRunnableQueue = new BatteryDelayQueue<Runnable>();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final IntentWrapper intentWrapper = new IntentWrapper(intent);
            final String action = intentWrapper.getAction();
            VLog.i("BatteryDaemonService_WarningMessage", "receiver: action is" + action + " mBatteryPowerConnetDialog=" + BatteryWarningService.batteryPowerConnected + " mShowChargerOverVoltageDialog=" + BatteryWarningService.showChargerOverVoltageDialog);
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                BatteryWarningService.batteryPowerConnected = true;
                // Every connection arms the not-original alert once.
                BatteryWarningService.notOriginalPending = true;
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: power connected");
                // If the water dialog is still showing 25 s after power is connected, and no water
                // trigger is active, it is dismissed. The timer posts this work to the main thread. It needs
                // batteryTimer to be live, which holds between onCreate and onDestroy; a cancelled
                // Timer throws IllegalStateException on schedule.
                BatteryWarningService.batteryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        BatteryWarningService.mainHandler.post(() -> {
                            if (BatteryWarningService.usbWaterDialog != null && BatteryWarningService.usbWaterDialog.isShowing() && !BatteryWarningService.usbWaterActive && BatteryWarningService.batteryPowerConnected) {
                                BatteryWarningService.restoreStreamVolume(context);
                                BatteryWarningService.usbWaterDialog.dismiss();
                            }
                        });
                    }
                }, 25000L);
                // Every connection re-enables the water and heat alerts, even if the user
                // acknowledged them earlier.
                BatteryWarningService.usbWaterEnabled = true;
                BatteryWarningService.usbHeatEnabled = true;
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                BatteryWarningService.batteryPowerConnected = false;
                // Re-arms the one-shot latches for the next connection.
                BatteryWarningService.tempOffsetPending = true;
                BatteryWarningService.chargingExceptionPending = true;
                BatteryWarningService.notOriginalPending = false;
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: power disconnected");
            }
            // The hardware reports recovery: all show flags and the high-temperature flag are
            // armed again, and the related notifications are cancelled, with an id set that
            // depends on batteryRemovable. The water and heat flags are left as they are.
            if (action.equals("mediatek.intent.action.CHARGER_AND_BATTERY_OK")) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: battery ok");
                BatteryWarningService.showChargerOverVoltageDialog = true;
                BatteryWarningService.showBatteryTempDialog = true;
                BatteryWarningService.showOverCurrentDialog = true;
                BatteryWarningService.showBatteryOverVoltageDialog = true;
                BatteryWarningService.showSafetyTimerDialog = true;
                BatteryWarningService.showLowTemperatureDialog = true;
                BatteryWarningService.showBatteryIdDialog = true;
                BatteryWarningService.showTempOffsetDialog = true;
                BatteryWarningService.showChargingExceptionDialog = true;
                BatteryWarningService.highTempEnabled = true;
                BatteryNotification.cancelNotifications(BatteryWarningService.this.context,
                        BatteryWarningService.batteryRemovable ? 9475 : 9472, 9476,
                        9477, 9478, 9479, 9481, 9488, 9489);
                // Recovery closes only the low-temperature dialog; other open dialogs stay until
                // acknowledged or until power is disconnected.
                if (BatteryWarningService.lowTemperatureDialog != null && BatteryWarningService.lowTemperatureDialog.isShowing()) {
                    BatteryWarningService.lowTemperatureDialog.dismiss();
                }
            } else if (action.equals("mediatek.intent.action.CHARGER_OVER_VOLTAGE") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: over charger voltage, please disconnect charger");
                if (BatteryWarningService.showChargerOverVoltageDialog) {
                    // Three cases: no dialog yet, a dialog that was closed, and one still showing.
                    // The first two build a fresh dialog and play the short sound; the third only
                    // logs, so repeated broadcasts never stack dialogs.
                    if (BatteryWarningService.chargerOverVoltageDialog == null) {
                        BatteryWarningService.chargerOverVoltageDialog = createDialog(context, BatteryStrings.title_charger_over_voltage, BatteryStrings.msg_charger_over_voltage, BatteryIcons.battery_low_battery);
                        BatteryWarningService.chargerOverVoltageDialog.getWindow().setType(2003);
                        BatteryWarningService.chargerOverVoltageDialog.show();
                        playAlertRingtone(context, this.alertUri);
                        VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_CHARGER_OVER_VOLTAGE");
                    } else if (!BatteryWarningService.chargerOverVoltageDialog.isShowing()) {
                        BatteryWarningService.chargerOverVoltageDialog = createDialog(context, BatteryStrings.title_charger_over_voltage, BatteryStrings.msg_charger_over_voltage, BatteryIcons.battery_low_battery);
                        BatteryWarningService.chargerOverVoltageDialog.getWindow().setType(2003);
                        BatteryWarningService.chargerOverVoltageDialog.show();
                        playAlertRingtone(context, this.alertUri);
                        VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_CHARGER_OVER_VOLTAGE");
                    } else {
                        VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.chargerOverVoltageDialog + " is showing");
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_OVER_TEMPERATURE") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: over battery temperature, please remove battery");
                // The event is reported with type "2" before the show flag is checked, so every
                // over-temperature broadcast received while connected is counted.
                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("fold_state", String.valueOf(CommonUtils.isFoldable() && CommonUtils.isFolded(BatteryWarningService.this.context)));
                map.put("screen_state", String.valueOf(CommonUtils.isScreenInteractive(BatteryWarningService.this.context)));
                map.put("app", CommonUtils.getForegroundPackage(BatteryWarningService.this.context));
                map.put("type", "2");
                VivoDataUtils.reportEvent("A314|10046", map);
                // When locked, a notification is posted now and the overlay notification is queued
                // for unlock; when unlocked, the overlay notification appears at once. The flag is
                // cleared either way, so later broadcasts stay quiet until it is re-armed.
                if (BatteryWarningService.showBatteryTempDialog) {
                    final Runnable run2 = () -> this.runOverTemperatureCase();
                    if (BatteryWarningService.this.isKeyguardRestricted()) {
                        BatteryNotification.showHighLittleNotification(BatteryWarningService.this.context);
                        this.alertRunnableQueue.push(run2);
                    } else {
                        VLog.i("BatteryDaemonService_WarningMessage", "run case 5");
                        BatteryNotification.showHighLittleOverlayNotification(BatteryWarningService.this.context);
                    }
                    BatteryWarningService.showBatteryTempDialog = false;
                }
            } else if (action.equals("mediatek.intent.action.OVER_CURRENT_PROTECTION") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: over current-protection, please disconnect charger");
                // showOverCurrentDialog is cleared only when the user closes this dialog, so until
                // then each broadcast re-checks whether the dialog is still showing.
                if (BatteryWarningService.showOverCurrentDialog) {
                    if (BatteryWarningService.overCurrentDialog == null) {
                        BatteryWarningService.overCurrentDialog = createDialog(context, BatteryStrings.title_over_current_protection, BatteryStrings.msg_over_current_protection, BatteryIcons.battery_low_battery);
                        BatteryWarningService.overCurrentDialog.getWindow().setType(2003);
                        BatteryWarningService.overCurrentDialog.show();
                        playAlertRingtone(context, this.alertUri);
                        VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_OVER_CURRENT_PROTECTION");
                    } else if (!BatteryWarningService.overCurrentDialog.isShowing()) {
                        BatteryWarningService.overCurrentDialog = createDialog(context, BatteryStrings.title_over_current_protection, BatteryStrings.msg_over_current_protection, BatteryIcons.battery_low_battery);
                        BatteryWarningService.overCurrentDialog.getWindow().setType(2003);
                        BatteryWarningService.overCurrentDialog.show();
                        playAlertRingtone(context, this.alertUri);
                        VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_OVER_CURRENT_PROTECTION");
                    } else {
                        VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.overCurrentDialog + " is showing");
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_OVER_VOLTAGE") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: over battery voltage, please remove battery");
                // On the removable configuration the high-devices dialog is used, with the
                // keyguard fallback; otherwise a plain remove-battery dialog with sound. In both
                // cases the flag is cleared only by acknowledgement.
                if (BatteryWarningService.showBatteryOverVoltageDialog) {
                    VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_OVER_VOLTAGE");
                    if (BatteryWarningService.batteryOverVoltageDialog == null) {
                        if (BatteryWarningService.batteryRemovable) {
                            Runnable run3;
                            run3 = (() -> showHighDevicesDialog(context));
                            if (BatteryWarningService.this.isKeyguardRestricted()) {
                                BatteryNotification.showHighDevicesNotification(BatteryWarningService.this.context);
                                this.alertRunnableQueue.push(run3);
                            } else {
                                VLog.i("BatteryDaemonService_WarningMessage", "run case 9");
                                run3.run();
                            }
                        } else {
                            BatteryWarningService.batteryOverVoltageDialog = createDialog(context, BatteryStrings.title_battery_over_voltage, BatteryStrings.msg_remove_battery_over_voltage, BatteryIcons.battery_low_battery);
                            BatteryWarningService.batteryOverVoltageDialog.getWindow().setType(2003);
                            BatteryWarningService.batteryOverVoltageDialog.show();
                            playAlertRingtone(context, this.alertUri);
                        }
                    } else {
                        VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_OVER_VOLTAGE");
                        // A dialog that exists but is closed is rebuilt rather than shown again,
                        // so the new instance replaces the field the click listener compares
                        // against.
                        if (!BatteryWarningService.batteryOverVoltageDialog.isShowing()) {
                            if (BatteryWarningService.batteryRemovable) {
                                Runnable run4;
                                run4 = (() -> showHighDevicesDialogRetry(context));
                                if (BatteryWarningService.this.isKeyguardRestricted()) {
                                    BatteryNotification.showHighDevicesNotification(BatteryWarningService.this.context);
                                    this.alertRunnableQueue.push(run4);
                                } else {
                                    VLog.i("BatteryDaemonService_WarningMessage", "run case 9");
                                    run4.run();
                                }
                            } else {
                                BatteryWarningService.batteryOverVoltageDialog = createDialog(context, BatteryStrings.title_battery_over_voltage, BatteryStrings.msg_remove_battery_over_voltage, BatteryIcons.battery_low_battery);
                                BatteryWarningService.batteryOverVoltageDialog.getWindow().setType(2003);
                                BatteryWarningService.batteryOverVoltageDialog.show();
                                playAlertRingtone(context, this.alertUri);
                            }
                        } else {
                            VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.batteryOverVoltageDialog + " is showing");
                        }
                    }
                }
            } else if (action.equals("mediatek.intent.action.SAFETY_TIMER_TIMEOUT") && BatteryWarningService.batteryPowerConnected && RefSystemProperties.get("persist.sys.mtbf.test", "0").equals("0")) {
                if (BatteryWarningService.isSmartDisableCharge(BatteryWarningService.this.context)) {
                    VLog.i("BatteryDaemonService_WarningMessage", "isSmartDisableCharge true return");
                    return;
                }
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: over 12 hours, battery does not charge full, please disconnect charger");
                if (BatteryWarningService.showSafetyTimerDialog) {
                    // On PD1421LG4 this fault is only logged; no dialog or notification is shown.
                    if (RefSystemProperties.get("ro.product.model.bbk", "unkonw").equals("PD1421LG4")) {
                        VLog.i("BatteryDaemonService_WarningMessage", "receiver: CMCC over 10 hours,please disconnect charger, not display dialog");
                    } else {
                        Runnable run5;
                        // The safety-timer dialog is built inside the runnable, so a queued copy
                        // re-checks power and the existing dialog when it is replayed.
                        run5 = (() -> showSafetyTimerDialogCase(context));
                        if (BatteryWarningService.this.isKeyguardRestricted()) {
                            BatteryNotification.showSafetyTimerNotification(BatteryWarningService.this.context);
                            this.alertRunnableQueue.push(run5);
                        } else {
                            VLog.i("BatteryDaemonService_WarningMessage", "run case 4");
                            run5.run();
                        }
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_TEMPERATURE_TOO_LOW") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: belove -15 , battery does not charge full, please disconnect charger");
                // The show flag is cleared only when the user closes the dialog, so each locked
                // broadcast posts the notification and queues another runnable until then.
                if (BatteryWarningService.showLowTemperatureDialog) {
                    Runnable run6;
                    run6 = (() -> showLowTemperatureDialogCase(context));
                    if (BatteryWarningService.this.isKeyguardRestricted()) {
                        BatteryNotification.showLowStopNotification(BatteryWarningService.this.context);
                        this.alertRunnableQueue.push(run6);
                    } else {
                        VLog.i("BatteryDaemonService_WarningMessage", "run case 7");
                        run6.run();
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_ID_INVALID") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: battery invalid , battery does not charge full, please disconnect charger");
                // Uses the same three-case pattern. On the removable configuration the uncharge
                // dialog is used, with the keyguard fallback; otherwise a plain remove-battery
                // dialog. The log line after it is written even when the dialog was only queued.
                if (BatteryWarningService.showBatteryIdDialog) {
                    if (BatteryWarningService.batteryIdInvalidDialog == null) {
                        Runnable run7;
                        if (BatteryWarningService.batteryRemovable) {
                            VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 2");
                            run7 = (Runnable) (() -> showUnchargeDialog(context));
                            if (BatteryWarningService.this.isKeyguardRestricted()) {
                                BatteryNotification.showUnchargeNotification(BatteryWarningService.this.context);
                                this.alertRunnableQueue.push(run7);
                            } else {
                                VLog.i("BatteryDaemonService_WarningMessage", "run case 2");
                                run7.run();
                            }
                        } else {
                            BatteryWarningService.batteryIdInvalidDialog = createDialog(context, BatteryStrings.title_batteryID_invalid, BatteryStrings.msg_remove_battery_charge_abnormal, BatteryIcons.battery_low_battery);
                            BatteryWarningService.batteryIdInvalidDialog.getWindow().setType(2003);
                            BatteryWarningService.batteryIdInvalidDialog.show();
                            playAlertRingtone(context, this.alertUri);
                        }
                        VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_ID_INVALID");
                    } else if (!BatteryWarningService.batteryIdInvalidDialog.isShowing()) {
                        Runnable run8;
                        if (BatteryWarningService.batteryRemovable) {
                            run8 = (Runnable) (() -> showUnchargeDialogRetry(context));
                            if (BatteryWarningService.this.isKeyguardRestricted()) {
                                BatteryNotification.showUnchargeNotification(BatteryWarningService.this.context);
                                this.alertRunnableQueue.push(run8);
                            } else {
                                VLog.i("BatteryDaemonService_WarningMessage", "run case 2");
                                run8.run();
                            }
                        } else {
                            BatteryWarningService.batteryIdInvalidDialog = createDialog(context, BatteryStrings.title_batteryID_invalid, BatteryStrings.msg_remove_battery_charge_abnormal, BatteryIcons.battery_low_battery);
                            BatteryWarningService.batteryIdInvalidDialog.getWindow().setType(2003);
                            BatteryWarningService.batteryIdInvalidDialog.show();
                            playAlertRingtone(context, this.alertUri);
                        }
                        VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_ID_INVALID");
                    } else {
                        VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.batteryIdInvalidDialog + " is showing");
                    }
                }
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                if (BatteryWarningService.chargerOverVoltageDialog != null && BatteryWarningService.chargerOverVoltageDialog.isShowing()) {
                    BatteryWarningService.chargerOverVoltageDialog.dismiss();
                }
                if (BatteryWarningService.chargingExceptionDialog != null && BatteryWarningService.chargingExceptionDialog.isShowing()) {
                    BatteryWarningService.chargingExceptionDialog.dismiss();
                }
                if (BatteryWarningService.safetyTimerDialog != null && BatteryWarningService.safetyTimerDialog.isShowing()) {
                    BatteryWarningService.safetyTimerDialog.dismiss();
                }
                if (BatteryWarningService.lowTemperatureDialog != null && BatteryWarningService.lowTemperatureDialog.isShowing()) {
                    BatteryWarningService.lowTemperatureDialog.dismiss();
                }
                if (BatteryWarningService.overCurrentDialog != null && BatteryWarningService.overCurrentDialog.isShowing()) {
                    BatteryWarningService.overCurrentDialog.dismiss();
                }
                if (BatteryWarningService.batteryOverVoltageDialog != null && BatteryWarningService.batteryOverVoltageDialog.isShowing()) {
                    BatteryWarningService.batteryOverVoltageDialog.dismiss();
                }
                if (BatteryWarningService.usbWaterDialog != null && BatteryWarningService.usbWaterDialog.isShowing()) {
                    BatteryWarningService.restoreStreamVolume(context);
                    BatteryWarningService.usbWaterDialog.dismiss();
                }
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: power disconnected");
                BatteryWarningService.tempOffsetPending = true;
                BatteryWarningService.chargingExceptionPending = true;
                BatteryWarningService.notOriginalPending = false;
                BatteryWarningService.batteryPowerConnected = false;
                BatteryWarningService.showChargerOverVoltageDialog = true;
                BatteryWarningService.showBatteryTempDialog = true;
                BatteryWarningService.highTempEnabled = true;
                BatteryWarningService.showOverCurrentDialog = true;
                BatteryWarningService.showBatteryOverVoltageDialog = true;
                BatteryWarningService.showSafetyTimerDialog = true;
                BatteryWarningService.showLowTemperatureDialog = true;
                BatteryWarningService.showBatteryIdDialog = true;
                BatteryWarningService.showTempOffsetDialog = true;
                BatteryWarningService.showChargingExceptionDialog = true;
                BatteryWarningService.usbWaterEnabled = true;
                BatteryWarningService.usbWaterActive = false;
                BatteryNotification.cancelNotifications(BatteryWarningService.this.context, 9475, 9476, 9477, 9478, 9479, 9481, 9489);
            } else if (action.equals("mediatek.intent.action.BATTER_TEMPERATURE_OFFSET") && BatteryWarningService.showTempOffsetDialog && BatteryWarningService.tempOffsetPending) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_TEMPERATURE_OFFSET ");
                BatteryWarningService.tempOffsetPending = false;
                if (BatteryWarningService.showTempOffsetDialog) {
                    if (BatteryWarningService.temperatureOffsetDialog == null) {
                        BatteryWarningService.temperatureOffsetDialog = createDialog(context, BatteryStrings.title_battery_temperature_offset, BatteryStrings.msg_battery_temperature_offset, BatteryIcons.battery_low_battery);
                        BatteryWarningService.temperatureOffsetDialog.getWindow().setType(2003);
                        BatteryWarningService.temperatureOffsetDialog.show();
                        playAlertRingtone(context, this.alertUri);
                        VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_ID_INVALID");
                    } else if (!BatteryWarningService.temperatureOffsetDialog.isShowing()) {
                        BatteryWarningService.temperatureOffsetDialog = createDialog(context, BatteryStrings.title_battery_temperature_offset, BatteryStrings.msg_battery_temperature_offset, BatteryIcons.battery_low_battery);
                        BatteryWarningService.temperatureOffsetDialog.getWindow().setType(2003);
                        BatteryWarningService.temperatureOffsetDialog.show();
                        playAlertRingtone(context, this.alertUri);
                        VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_ID_INVALID");
                    } else {
                        VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.temperatureOffsetDialog + " is showing");
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_NOT_ORIGINAL")) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_NOT_ORIGINAL ");
                if (BatteryWarningService.notOriginalPending) {
                    if (BatteryWarningService.notOriginalDialog == null) {
                        Runnable run9;
                        // On the removable configuration the uncharge notification and queue are
                        // used; the replayed runnable does not check power.
                        if (BatteryWarningService.batteryRemovable) {
                            run9 = (() -> showBatteryNotOriginalDialog(context));
                            if (BatteryWarningService.this.isKeyguardRestricted()) {
                                BatteryNotification.showUnchargeNotification(BatteryWarningService.this.context);
                                this.alertRunnableQueue.push(run9);
                            } else {
                                VLog.i("BatteryDaemonService_WarningMessage", "run case 2");
                                run9.run();
                            }
                        } else {
                            BatteryWarningService.notOriginalDialog = createDialog(context, BatteryStrings.title_battery_not_original_tips, BatteryStrings.msg_remove_battery_charge_abnormal, BatteryIcons.battery_low_battery);
                            BatteryWarningService.notOriginalDialog.getWindow().setType(2003);
                            BatteryWarningService.notOriginalDialog.show();
                            playAlertRingtone(context, this.alertUri);
                        }
                        VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_NOT_ORIGINAL");
                    } else if (!BatteryWarningService.notOriginalDialog.isShowing()) {
                        Runnable run10;
                        if (BatteryWarningService.batteryRemovable) {
                            run10 = (() -> showNotOriginalDialogRetry(context));
                            if (BatteryWarningService.this.isKeyguardRestricted()) {
                                BatteryNotification.showUnchargeNotification(BatteryWarningService.this.context);
                                this.alertRunnableQueue.push(run10);
                            } else {
                                VLog.i("BatteryDaemonService_WarningMessage", "run case 2");
                                run10.run();
                            }
                        } else {
                            BatteryWarningService.notOriginalDialog = createDialog(context, BatteryStrings.title_battery_not_original_tips, BatteryStrings.msg_remove_battery_charge_abnormal, BatteryIcons.battery_low_battery);
                            BatteryWarningService.notOriginalDialog.getWindow().setType(2003);
                            BatteryWarningService.notOriginalDialog.show();
                            playAlertRingtone(context, this.alertUri);
                        }
                        VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_NOT_ORIGINAL");
                    } else {
                        VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.notOriginalDialog + " is showing");
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_CHARGING_HIGH_TEMP") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_CHARGING_HIGH_TEMP ");
                // The event is reported with type "1" before the enable flag is checked.
                final HashMap<String, String> map2 = new HashMap<String, String>();
                map2.put("fold_state", String.valueOf(CommonUtils.isFoldable() && CommonUtils.isFolded(BatteryWarningService.this.context)));
                map2.put("screen_state", String.valueOf(CommonUtils.isScreenInteractive(BatteryWarningService.this.context)));
                map2.put("app", CommonUtils.getForegroundPackage(BatteryWarningService.this.context));
                map2.put("type", "1");
                VivoDataUtils.reportEvent("A314|10046", map2);
                // The flag is cleared before choosing the path, so a second broadcast cannot queue
                // another runnable. The queued runnable shows the overlay notification on unlock
                // only if still connected.
                if (BatteryWarningService.highTempEnabled) {
                    Runnable run11 = () -> runHighTempCase();
                    BatteryWarningService.highTempEnabled = false;
                    if (BatteryWarningService.this.isKeyguardRestricted()) {
                        VLog.i("BatteryDaemonService_WarningMessage", "run case 6");
                        BatteryNotification.showHighUnfullNotification(BatteryWarningService.this.context);
                        this.alertRunnableQueue.push(run11);
                    } else {
                        BatteryNotification.showHighUnfullOverlayNotification(BatteryWarningService.this.context);
                        BatteryWarningService.highTempEnabled = false;
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_CHARGING_USBID_WATER_TRIGGER") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_CHARGING_USBID_WATER_TRIGGER");
                // Set before the enable check, so the 25 s check after power connect sees the
                // water condition as present even when the user has disabled the alert.
                BatteryWarningService.usbWaterActive = true;
                if (BatteryWarningService.usbWaterEnabled) {
                    Runnable run12;
                    // The water dialog uses the looping alarm-volume sound, so it plays until
                    // acknowledged, released or unplugged.
                    run12 = (() -> showUsbWaterDialog(context));
                    if (BatteryWarningService.this.isKeyguardRestricted()) {
                        BatteryNotification.showUsbWaterNotification(BatteryWarningService.this.context);
                        this.alertRunnableQueue.push(run12);
                    } else {
                        VLog.i("BatteryDaemonService_WarningMessage", "run case 11");
                        run12.run();
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_CHARGING_USBID_WATER_REALEASE") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_CHARGING_USBID_WATER_REALEASE");
                // The looping sound is stopped and the volume restored before the dialog closes,
                // then the alert is enabled again for the next trigger.
                if (BatteryWarningService.usbWaterDialog != null && BatteryWarningService.usbWaterDialog.isShowing()) {
                    BatteryWarningService.restoreStreamVolume(context);
                    BatteryWarningService.usbWaterDialog.dismiss();
                }
                BatteryWarningService.usbWaterEnabled = true;
                BatteryWarningService.usbWaterActive = false;
            } else if (action.equals("mediatek.intent.action.BATTER_CHARGING_USB_CONN_HEAT_TRIGGER") && BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_CHARGING_USB_CONN_HEAT_TRIGGER");
                BatteryWarningService.usbConnHeatActive = true;
                // The event is reported with type "3" before the enable check.
                final HashMap<String, String> map3 = new HashMap<String, String>();
                map3.put("fold_state", String.valueOf(CommonUtils.isFoldable() && CommonUtils.isFolded(BatteryWarningService.this.context)));
                map3.put("screen_state", String.valueOf(CommonUtils.isScreenInteractive(BatteryWarningService.this.context)));
                map3.put("app", CommonUtils.getForegroundPackage(BatteryWarningService.this.context));
                map3.put("type", "3");
                VivoDataUtils.reportEvent("A314|10046", map3);
                if (BatteryWarningService.usbHeatEnabled) {
                    Runnable run13;
                    run13 = (() -> showHighUsbDialog(context));
                    if (BatteryWarningService.this.isKeyguardRestricted()) {
                        BatteryNotification.showHighUsbNotification(BatteryWarningService.this.context);
                        this.alertRunnableQueue.push(run13);
                    } else {
                        VLog.i("BatteryDaemonService_WarningMessage", "run case 10");
                        run13.run();
                    }
                }
            } else if (action.equals("mediatek.intent.action.BATTER_CHARGING_USB_CONN_HEAT_REALEASE")) {
                // The release is accepted whether or not power is connected. It clears the whole
                // deferred queue, which also drops any other alert waiting for unlock, then closes
                // the heat dialog and restores the alarm volume.
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_CHARGING_USB_CONN_HEAT_REALEASE");
                BatteryNotification.cancelNotifications(BatteryWarningService.this.context, 9488);
                this.alertRunnableQueue.clear();
                if (BatteryWarningService.highUsbHeatDialog != null && BatteryWarningService.highUsbHeatDialog.isShowing()) {
                    BatteryWarningService.highUsbHeatDialog.dismiss();
                }
                restoreStreamVolume(context);
                BatteryWarningService.usbHeatEnabled = true;
                BatteryWarningService.usbConnHeatActive = false;
            } else if (action.equals("mediatek.intent.action.BATTER_CHARGING_EXCEPTION") && BatteryWarningService.showChargingExceptionDialog && BatteryWarningService.chargingExceptionPending) {
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_BATTER_CHARGING_EXCEPTION ");
                // The latch is cleared before any dialog is built, so only the first
                // charging-exception broadcast of each connection is handled.
                BatteryWarningService.chargingExceptionPending = false;
                if (BatteryWarningService.showChargingExceptionDialog) {
                    if (BatteryWarningService.chargingExceptionDialog == null) {
                        if (BatteryWarningService.batteryRemovable) {
                            Runnable run14;
                            // The slow-charge dialog goes through the keyguard fallback only on a
                            // special model, while uncharging is true and not yet acknowledged
                            // this charge. Otherwise a slow-charge dialog is shown directly, even
                            // while locked.
                            if (BatteryWarningService.specialModel && BatteryWarningService.uncharging && !BatteryWarningService.chargingExceptionShown) {
                                run14 = (() -> showSlowlyDialog(context));
                                if (BatteryWarningService.this.isKeyguardRestricted()) {
                                    BatteryNotification.showSlowChargeNotification(BatteryWarningService.this.context);
                                    this.alertRunnableQueue.push(run14);
                                } else {
                                    VLog.i("BatteryDaemonService_WarningMessage", "run case 3");
                                    run14.run();
                                }
                            } else {
                                BatteryWarningService.chargingExceptionDialog = createDialog(context, BatteryStrings.msg_battery_slowly, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
                                BatteryWarningService.chargingExceptionDialog.getWindow().setType(2003);
                                BatteryWarningService.chargingExceptionDialog.show();
                                playAlertRingtone(context, this.alertUri);
                            }
                        } else {
                            BatteryWarningService.chargingExceptionDialog = createDialog(context, BatteryStrings.title_battery_charging_exception, BatteryStrings.msg_remove_battery_charging_exception, BatteryIcons.battery_low_battery);
                            BatteryWarningService.chargingExceptionDialog.getWindow().setType(2003);
                            BatteryWarningService.chargingExceptionDialog.show();
                            playAlertRingtone(context, this.alertUri);
                        }
                        VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_CHARGING_EXCEPTION");
                    } else if (!BatteryWarningService.chargingExceptionDialog.isShowing()) {
                        if (BatteryWarningService.batteryRemovable) {
                            Runnable run15;
                            if (BatteryWarningService.specialModel && BatteryWarningService.uncharging && !BatteryWarningService.chargingExceptionShown) {
                                run15 = (Runnable) (() -> showSlowlyDialogOnly(context));
                                if (BatteryWarningService.this.isKeyguardRestricted()) {
                                    BatteryNotification.showSlowChargeNotification(BatteryWarningService.this.context);
                                    this.alertRunnableQueue.push(run15);
                                } else {
                                    VLog.i("BatteryDaemonService_WarningMessage", "run case 3");
                                    run15.run();
                                }
                            } else {
                                BatteryWarningService.chargingExceptionDialog = createDialog(context, BatteryStrings.msg_battery_slowly, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
                                BatteryWarningService.chargingExceptionDialog.getWindow().setType(2003);
                                BatteryWarningService.chargingExceptionDialog.show();
                                playAlertRingtone(context, this.alertUri);
                            }
                        } else {
                            BatteryWarningService.chargingExceptionDialog = createDialog(context, BatteryStrings.title_battery_charging_exception, BatteryStrings.msg_remove_battery_charging_exception, BatteryIcons.battery_low_battery);
                            BatteryWarningService.chargingExceptionDialog.getWindow().setType(2003);
                            BatteryWarningService.chargingExceptionDialog.show();
                            playAlertRingtone(context, this.alertUri);
                        }
                        VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_CHARGING_EXCEPTION");
                    } else {
                        VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.chargingExceptionDialog + " is showing");
                    }
                }
            } else if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
                // Status 5, which the log calls full, cancels the notification. Otherwise a change
                // in whether plugged equals 2 notifies (it now does) or cancels (it no longer
                // does), and with no change the weak-charger node decides.
                if (BatteryWarningService.lowChargeNotifyEnabled) {
                    final int status = intentWrapper.getIntExtra("status", 1);
                    VLog.i("BatteryDaemonService_WarningMessage", "batteryStatus =" + status);
                    if (status == 5) {
                        VLog.i("BatteryDaemonService_WarningMessage", "batteryStatus = BatteryManager.BATTERY_STATUS_FULL, cancel notification");
                        cancelLowBatteryNotification(context);
                    } else {
                        final boolean plugged = intentWrapper.getIntExtra("plugged", 0) == 2;
                        if (plugged != BatteryWarningService.lastPlugged) {
                            BatteryWarningService.lastPlugged = plugged;
                            if (BatteryWarningService.lastPlugged) {
                                notifyLowBattery(context);
                            } else {
                                cancelLowBatteryNotification(context);
                            }
                        } else {
                            checkWeakCharger(context);
                        }
                    }
                }
                // Uses the same change detection as checkWeakCharger, on the charge-average node
                // with the health_status_bak fallback, and a failed parse leaves 0. A change to 1
                // shows the bad-charger dialog; a change to any other value removes it.
                if (BatteryWarningService.chargeAvgMonitorEnabled) {
                    String chargeAvgString = null;
                    int charge_avg = 0;
                    try {
                        chargeAvgString = readFirstLine("/sys/class/power_supply/battery/charge_avg");
                        if (chargeAvgString == null) {
                            chargeAvgString = readFirstLine("/sys/class/cms_class/health_status_bak");
                            charge_avg = Integer.parseInt(chargeAvgString);
                        } else {
                            charge_avg = Integer.parseInt(chargeAvgString);
                        }
                    } catch (NumberFormatException e) {
                        VLog.e("BatteryDaemonService_WarningMessage", "read charge avg error ", e);
                    }
                    VLog.v("BatteryDaemonService_WarningMessage", "old_charge_avg = " + BatteryWarningService.lastChargeAvg + "charge_avg = " + charge_avg);
                    if (charge_avg != BatteryWarningService.lastChargeAvg) {
                        BatteryWarningService.lastChargeAvg = charge_avg;
                        if (charge_avg == 1) {
                            // A steady 1 shows the dialog once; the values 1, 0, 1 show it, remove
                            // it, then show a fresh one.
                            if (BatteryWarningService.badChargerDialog == null || !BatteryWarningService.badChargerDialog.isShowing()) {
                                BatteryWarningService.badChargerDialog = createDialog(context, BatteryStrings.title_battery_charging_exception, BatteryStrings.bad_charger_noti, BatteryIcons.battery_low_battery);
                                BatteryWarningService.badChargerDialog.getWindow().setType(2003);
                                BatteryWarningService.badChargerDialog.show();
                                playAlertRingtone(context, this.alertUri);
                            }
                        } else {
                            VLog.v("BatteryDaemonService_WarningMessage", "dismiss notification");
                            if (BatteryWarningService.badChargerDialog != null && BatteryWarningService.badChargerDialog.isShowing()) {
                                BatteryWarningService.badChargerDialog.dismiss();
                                // Dropping the reference lets the next change to 1 build a new
                                // dialog.
                                BatteryWarningService.badChargerDialog = null;
                            }
                        }
                    }
                }
                // The previous level is saved before it is overwritten. A missing level extra
                // counts as 100, and a missing plugged extra counts as plugged.
                final int tmp = BatteryWarningService.batteryLevel;
                BatteryWarningService.batteryLevel = intentWrapper.getIntExtra("level", 100);
                final int tmp2 = BatteryWarningService.batteryStatus;
                BatteryWarningService.batteryStatus = intentWrapper.getIntExtra("status", 1);
                boolean plugged2 = intentWrapper.getIntExtra("plugged", 1) != 0;
                // The OTG state file is read only at or below the threshold, so otgMode is fresh
                // whenever the check below can pass.
                if (BatteryWarningService.batteryLevel <= BatteryWarningService.lowBatteryLevelThreshold) {
                    readOtgMode();
                }
                // Warns on the step down to the threshold. Example with threshold 4: previous 5,
                // now 4, unplugged, OTG state "host" and a status other than 1 shows the dialog.
                // Staying at 4, or falling from 4 to 3, does not.
                if (BatteryWarningService.otgMode != null && BatteryWarningService.otgMode.equals("host") && !plugged2 && BatteryWarningService.batteryLevel == BatteryWarningService.lowBatteryLevelThreshold && BatteryWarningService.batteryLevel < tmp && BatteryWarningService.batteryStatus != 1) {
                    // A positive persist.vivo.otg_silicon_batt_low_thr suppresses the dialog; an
                    // unset property reads as 0, which lets it show.
                    final int vditem = SystemProperties.getInt("persist.vivo.otg_silicon_batt_low_thr", 0);
                    VLog.d("BatteryDaemonService_WarningMessage", "value is " + vditem);
                    if (vditem <= 0) {
                        showOtgLowBatteryDialog(context);
                    }
                }
                // uncharging follows the plugged extra; an unplug also resets
                // chargingExceptionShown for the next charge.
                if (plugged2) {
                    BatteryWarningService.uncharging = true;
                } else {
                    BatteryWarningService.uncharging = false;
                    BatteryWarningService.chargingExceptionShown = false;
                }
            } else if ("intent.action.super_power_save_send".equals(action)) {
                // Entering super power save forces OTG host mode off through the switch file; any
                // other sps_action value only clears the flag.
                if ("entered".equals(intentWrapper.getStringExtra("sps_action"))) {
                    BatteryWarningService.superPowerSaveActive = true;
                    BatteryWarningService.writeHostModeDisabled();
                } else {
                    BatteryWarningService.superPowerSaveActive = false;
                }
            } else if (action.equals("android.intent.action.USER_PRESENT")) {
                // On unlock the deferred alerts run here, in the order the queue hands them out.
                // Most runnables re-check the power flag, because the cable may have been pulled
                // while the device was locked.
                this.alertRunnableQueue.executeAllAndClear(Runnable::run);
                VLog.i("BatteryDaemonService_WarningMessage", "receiver: ACTION_USER_PRESENT");
            }
        }

        /**
         * Shows the removable-configuration alert for a non-original battery, using the uncharge
         * title and the ask-seller message, and plays the short sound. It does not check power, so
         * a replayed copy shows even after unplugging.
         */
        private void showBatteryNotOriginalDialog(final Context context) {
            VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 2");
            BatteryWarningService.notOriginalDialog = createDialog(context, BatteryStrings.msg_battery_uncharge, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
            BatteryWarningService.notOriginalDialog.getWindow().setType(2003);
            BatteryWarningService.notOriginalDialog.show();
            playAlertRingtone(context, this.alertUri);
        }

        /**
         * Replayed high-temperature alert: it is skipped if power was disconnected while waiting
         * for unlock, and otherwise shows the overlay notification.
         */
        private void runHighTempCase() {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 6,skip unBatteryPowerConnet");
                return;
            }
            VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 6");
            BatteryNotification.showHighUnfullOverlayNotification(BatteryWarningService.this.context);
            BatteryWarningService.highTempEnabled = false;
        }

        /**
         * Replayed over-temperature alert, with the same power check before the overlay
         * notification.
         */
        private void runOverTemperatureCase() {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 5,skip unBatteryPowerConnet");
                return;
            }
            BatteryNotification.showHighLittleOverlayNotification(BatteryWarningService.this.context);
        }

        /**
         * Builds the high-devices dialog with no message text, passing -1, and stores it in
         * batteryOverVoltageDialog so that the click listener and the showing check both find it.
         */
        private void showHighDevicesDialog(final Context context) {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 9,skip unBatteryPowerConnet");
                return;
            }
            BatteryWarningService.batteryOverVoltageDialog = createDialog(context, BatteryStrings.msg_battery_high_devices, -1, BatteryIcons.battery_low_battery);
            BatteryWarningService.batteryOverVoltageDialog.getWindow().setType(2003);
            BatteryWarningService.batteryOverVoltageDialog.show();
            playAlertRingtone(context, this.alertUri);
        }

        /**
         * Unlike most alerts, this reuses the existing water dialog object instead of rebuilding
         * it. Each time it is shown, the looping alarm-volume sound restarts, and a dialog still
         * showing is left as is.
         */
        private void showUsbWaterDialog(final Context context) {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 11,skip unBatteryPowerConnet");
                return;
            }
            if (BatteryWarningService.usbWaterDialog == null) {
                BatteryWarningService.usbWaterDialog = createDialog(context, BatteryStrings.msg_battery_usb_water, BatteryStrings.msg_battery_usb_water_suggestion, BatteryIcons.battery_low_battery);
                BatteryWarningService.usbWaterDialog.getWindow().setType(2003);
                BatteryWarningService.usbWaterDialog.show();
                playAlertSoundAlways(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_CHARGING_USBID_WATER_TRIGGER");
            } else if (!BatteryWarningService.usbWaterDialog.isShowing()) {
                BatteryWarningService.usbWaterDialog.show();
                playAlertSoundAlways(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_CHARGING_USBID_WATER_TRIGGER");
            } else {
                VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.usbWaterDialog + " is showing");
            }
        }

        /**
         * Same reuse pattern as showUsbWaterDialog, for the connector-heat dialog and its looping
         * sound.
         */
        private void showHighUsbDialog(final Context context) {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 10,skip unBatteryPowerConnet");
                return;
            }
            if (BatteryWarningService.highUsbHeatDialog == null) {
                BatteryWarningService.highUsbHeatDialog = createDialog(context, BatteryStrings.msg_battery_high_usb, BatteryStrings.msg_battery_high_usb_suggestion, BatteryIcons.battery_low_battery);
                BatteryWarningService.highUsbHeatDialog.getWindow().setType(2003);
                BatteryWarningService.highUsbHeatDialog.show();
                playAlertSoundAlways(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_CHARGING_USB_CONN_HEAT_TRIGGER");
            } else if (!BatteryWarningService.highUsbHeatDialog.isShowing()) {
                BatteryWarningService.highUsbHeatDialog.show();
                playAlertSoundAlways(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_CHARGING_USB_CONN_HEAT_TRIGGER");
            } else {
                VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.highUsbHeatDialog + " is showing");
            }
        }

        /**
         * Skips only when uncharging and specialModel are both false, so on a special model a
         * replayed copy still shows after unplugging.
         */
        private void showSlowlyDialog(final Context context) {
            if (!BatteryWarningService.uncharging && !BatteryWarningService.specialModel) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 3,skip uncharging");
                return;
            }
            BatteryWarningService.chargingExceptionDialog = createDialog(context, BatteryStrings.msg_battery_slowly, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
            BatteryWarningService.chargingExceptionDialog.getWindow().setType(2003);
            BatteryWarningService.chargingExceptionDialog.show();
            playAlertRingtone(context, this.alertUri);
        }

        /**
         * Variant for a closed charging-exception dialog; it skips whenever uncharging is false.
         */
        private void showSlowlyDialogOnly(final Context context) {
            if (!BatteryWarningService.uncharging) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 3,skip uncharging");
                return;
            }
            BatteryWarningService.chargingExceptionDialog = createDialog(context, BatteryStrings.msg_battery_slowly, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
            BatteryWarningService.chargingExceptionDialog.getWindow().setType(2003);
            BatteryWarningService.chargingExceptionDialog.show();
            playAlertRingtone(context, this.alertUri);
        }

        /**
         * Same steps as showHighDevicesDialog, used when an earlier over-voltage dialog exists but
         * is closed.
         */
        private void showHighDevicesDialogRetry(final Context context) {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 9,skip unBatteryPowerConnet");
                return;
            }
            BatteryWarningService.batteryOverVoltageDialog = createDialog(context, BatteryStrings.msg_battery_high_devices, -1, BatteryIcons.battery_low_battery);
            BatteryWarningService.batteryOverVoltageDialog.getWindow().setType(2003);
            BatteryWarningService.batteryOverVoltageDialog.show();
            playAlertRingtone(context, this.alertUri);
        }

        /**
         * Checks power first, then follows the three-case pattern: create, rebuild if closed, or
         * just log when still showing.
         */
        private void showSafetyTimerDialogCase(final Context context) {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 4,skip unBatteryPowerConnet");
                return;
            }
            if (BatteryWarningService.safetyTimerDialog == null) {
                BatteryWarningService.safetyTimerDialog = createDialog(context, BatteryStrings.msg_safety_timer_timeout, BatteryStrings.msg_battery_pop_charger, BatteryIcons.battery_low_battery);
                BatteryWarningService.safetyTimerDialog.getWindow().setType(2003);
                BatteryWarningService.safetyTimerDialog.show();
                playAlertRingtone(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_SAFETY_TIMER_TIMEOUT");
            } else if (!BatteryWarningService.safetyTimerDialog.isShowing()) {
                BatteryWarningService.safetyTimerDialog = createDialog(context, BatteryStrings.msg_safety_timer_timeout, BatteryStrings.msg_battery_pop_charger, BatteryIcons.battery_low_battery);
                BatteryWarningService.safetyTimerDialog.getWindow().setType(2003);
                BatteryWarningService.safetyTimerDialog.show();
                playAlertRingtone(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_SAFETY_TIMER_TIMEOUT");
            } else {
                VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.safetyTimerDialog + " is showing");
            }
        }

        /**
         * Same power check and three-case pattern as the safety-timer dialog, for the
         * low-temperature stop alert.
         */
        private void showLowTemperatureDialogCase(final Context context) {
            if (!BatteryWarningService.batteryPowerConnected) {
                VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 7,skip unBatteryPowerConnet");
                return;
            }
            if (BatteryWarningService.lowTemperatureDialog == null) {
                BatteryWarningService.lowTemperatureDialog = createDialog(context, BatteryStrings.msg_battery_low_stop, BatteryStrings.msg_battery_low_stop_suggest, BatteryIcons.battery_low_battery);
                BatteryWarningService.lowTemperatureDialog.getWindow().setType(2003);
                BatteryWarningService.lowTemperatureDialog.show();
                playAlertRingtone(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "create & show dialog: ACTION_BATTER_TEMPERATURE_TOO_LOW");
            } else if (!BatteryWarningService.lowTemperatureDialog.isShowing()) {
                BatteryWarningService.lowTemperatureDialog = createDialog(context, BatteryStrings.msg_battery_low_stop, BatteryStrings.msg_battery_low_stop_suggest, BatteryIcons.battery_low_battery);
                BatteryWarningService.lowTemperatureDialog.getWindow().setType(2003);
                BatteryWarningService.lowTemperatureDialog.show();
                playAlertRingtone(context, this.alertUri);
                VLog.i("BatteryDaemonService_WarningMessage", "show dialog: ACTION_BATTER_TEMPERATURE_TOO_LOW");
            } else {
                VLog.d("BatteryDaemonService_WarningMessage", "dialog: " + BatteryWarningService.lowTemperatureDialog + " is showing");
            }
        }

        /**
         * Shows the uncharge dialog for an invalid battery id with the short sound; there is no
         * power check.
         */
        private void showUnchargeDialog(final Context context) {
            BatteryWarningService.batteryIdInvalidDialog = createDialog(context, BatteryStrings.msg_battery_uncharge, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
            BatteryWarningService.batteryIdInvalidDialog.getWindow().setType(2003);
            BatteryWarningService.batteryIdInvalidDialog.show();
            playAlertRingtone(context, this.alertUri);
        }

        /**
         * Same steps as showUnchargeDialog, plus a log line, for the case where the id dialog
         * exists but is closed.
         */
        private void showUnchargeDialogRetry(final Context context) {
            VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 2");
            BatteryWarningService.batteryIdInvalidDialog = createDialog(context, BatteryStrings.msg_battery_uncharge, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
            BatteryWarningService.batteryIdInvalidDialog.getWindow().setType(2003);
            BatteryWarningService.batteryIdInvalidDialog.show();
            playAlertRingtone(context, this.alertUri);
        }

        /**
         * Same steps as showBatteryNotOriginalDialog, for the case where the not-original dialog
         * exists but is closed.
         */
        private void showNotOriginalDialogRetry(final Context context) {
            VLog.i("BatteryDaemonService_WarningMessage", "enqueue run case 2");
            BatteryWarningService.notOriginalDialog = createDialog(context, BatteryStrings.msg_battery_uncharge, BatteryStrings.msg_battery_ask_seller, BatteryIcons.battery_low_battery);
            BatteryWarningService.notOriginalDialog.getWindow().setType(2003);
            BatteryWarningService.notOriginalDialog.show();
            playAlertRingtone(context, this.alertUri);
        }
    }
}

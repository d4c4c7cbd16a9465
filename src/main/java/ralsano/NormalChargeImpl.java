/*
 * Runs a night-time charge pause driven by an AI-predicted charge end time. onRequestResult stores
 * that prediction in predictTime. Later battery updates at or above pauseValue pass it to
 * handleAieTimePrompt, which checks the evening/early-morning window and the option switch. If all
 * checks pass, it pauses charging, schedules a resume message on the shared handler and queues a
 * prompt task on the notifier. onStop runs the queued prompt, onTimeTick resumes charging once the
 * message is due, and onAlarm can move the resume earlier. Unplugging, or disabling the feature in
 * onPause, calls resetState to clear the flags, the pending task and the message.
 */
package ralsano;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.aie.AieInnerHandler;
import app.aie.AieService;
import app.aie.AiePendingNotification;
import app.ralsano.BatteryControlUtils;
import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.IntentWrapper;
import app.util.NotificationUtils;
import app.util.PrefManager;
import app.util.VivoDataUtils;

import battery.ralsano.AieServiceCompat;
import battery.ralsano.DateUtil;

import common.BatteryStrings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import vivo.util.VLog;

public class NormalChargeImpl extends BaseChargeStrategy {
    private final AiePendingNotification notifier;
    private final AieInnerHandler handler;
    /**
     * A value of -1 means no prediction; onBatteryChanged acts on it only while it lies in the
     * future.
     */
    private long predictTime = -1;           // AI end time
    /**
     * Set once a pause has been applied, so onBatteryChanged stops re-running the prompt logic
     * until resetState clears it.
     */
    private boolean delayScheduled = false;
    /**
     * Fixed once at class initialization: 10 if AieService.initialized is true, otherwise 80.
     * onBatteryChanged compares with >=, so with 80 a level of 79 is ignored and 80 proceeds.
     */
    private static final int pauseValue = AieService.initialized? 10 : 80;
    /**
     * Holds the last dialog built by the pending task so onPowerDisconnected can dismiss it if it
     * is still showing.
     */
    private AlertDialog dialog = null;

    public NormalChargeImpl(Context context, ChargeStateListener listener){
        super(context, listener);

        this.dialog = null;
        // The same handler is given to the notifier, so the resume message scheduled here and the
        // notifier share one main-looper handler.
        this.handler = new AieInnerHandler(Looper.getMainLooper());
        this.notifier = new AiePendingNotification(context, this.handler);
    }

    /**
     * Queues a task instead of showing anything at once. The task rechecks plugged and the
     * high-temp stop flag when it runs, because either may change between queueing and running.
     * chargerStatrTime is the resume time shown to the user.
     */
    private void showNotification(final long chargerStatrTime){
        this.notifier.setPendingTask(new Runnable() {
            @Override
            public void run() {
                if (!plugged || !BatteryChargeUtils.isHighTempStopAt80Enabled()) {
                    return;
                }
                FuelLog2.logDebug("NightRalsaNoImpl", "generate show Notification");
                // With the keyguard locked only a notification is posted; otherwise a dialog is
                // built with the time in 12-hour form.
                if (CommonUtils.isKeyguardLocked2(context)) {
                    FuelLog2.logDebug("NightRalsaNoImpl", "generate generateNotification show Notification inLockScreenMode");
                    notifier.showSmartChargingNotification(true, chargerStatrTime);
                } else {
                    FuelLog2.logDebug("NightRalsaNoImpl", "generate generateNotification show dialog");
                    int hour = DateUtil.getHourOfDay(chargerStatrTime);
                    String disChargingTime = DateUtil.formatTime12h(chargerStatrTime);
                    // An hour below 12 picks the AM wording, otherwise PM; a time of 05:30 gives
                    // hour 5 and the AM string.
                    if (hour < 12) {
                        disChargingTime = String.format(context.getString(BatteryStrings.battery_charging_am), disChargingTime);
                    } else {
                        disChargingTime = String.format(context.getString(BatteryStrings.battery_charging_pm), disChargingTime);
                    }
                    AlertDialog.Builder dialog_builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                    // The summary always shows the fixed level "80%" produced by the %d%% format,
                    // whatever pauseValue is.
                    String value = context.getString(BatteryStrings.battery_smart_charge_notify_summary,
                            String.format("%d%%", 80), disChargingTime);
                    dialog_builder.setTitle(context.getString(
                                   CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)))
                            .setMessage(value).setNegativeButton(BatteryStrings.power_save_ok, new AlertDialog.OnClickListener() {
                        // The negative button and cancel both report is_click "0" and, if still
                        // plugged, fall back to the notification so the resume time stays visible.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("is_click", "0");
                            VivoDataUtils.reportEvent("A314|10042", map);
                            if (plugged) {
                                notifier.showSmartChargingNotification(true, chargerStatrTime);
                                FuelLog2.logDebug("NightRalsaNoImpl", "show alertDialog negative click");
                            }
                        }}).setOnCancelListener(new AlertDialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("is_click", "0");
                            VivoDataUtils.reportEvent("A314|10042", map);
                            if (plugged) {
                                notifier.showSmartChargingNotification(true, chargerStatrTime);
                                FuelLog2.logDebug("NightRalsaNoImpl", "show alertDialog negative click");
                            }
                        }}).setPositiveButton(context.getString(BatteryStrings.battery_smart_prompt_charge_action_now), new AlertDialog.OnClickListener() {
                                 // The positive button reports is_click "1" and resumes with
                                 // action "3", which also cancels the scheduled resume message.
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("is_click", "1");
                                    VivoDataUtils.reportEvent("A314|10042", map);
                                    if (plugged) {
                                        FuelLog2.logDebug("NightRalsaNoImpl", "show alertDialog positive click");
                                        applyChargeAction("3"); // continue charging
                                    }
                                 }});
                    // Stored in the field before showing so a later unplug can dismiss it.
                    dialog = dialog_builder.create();
                    dialog.getWindow().setType(2003);
                    dialog.show();
                    // Exposure is reported only on the dialog path, not when the lock-screen
                    // notification is used.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("is_expo", "1");
                    VivoDataUtils.reportEvent("A314|10041", map);
                }
            }
        });

        // With the screen on, the queued task runs right away through onStop; otherwise it waits
        // for a later onStop call.
        if (CommonUtils.isScreenInteractive(this.context)) {
            onStop();
        }
    }

    /**
     * Decides whether to pause tonight; a non-positive predicted end time is rejected before any
     * date checks.
     */
    private void handleAieTimePrompt(Long aiEndTime, int batteryLevel, int pluggedState) {
        if (aiEndTime <= 0L) {
            FuelLog2.logDebug("NightRalsaNoImpl", "handleAieTimePrompt invalid");
            return;
        }

        // Now must be between 21:00 and 23:59:59 or between 00:00 and 04:00 of today; 22:30
        // passes, 05:00 fails.
        String todayDate = DateUtil.todayDate();
        boolean isBetweenTwentyOneAndTwentyThree =
                DateUtil.isNowBetween(todayDate + " 21:00:00", todayDate + " 23:59:59");
        boolean isBetweenZeroAndFour =
                DateUtil.isNowBetween(todayDate + " 00:00:00", todayDate + " 04:00:00");
        boolean isWithinChargeTimeRange = isBetweenTwentyOneAndTwentyThree || isBetweenZeroAndFour;

        // The predicted end must fall between 00:00 and 07:00 of today or of tomorrow, so
        // predictions made before and after midnight both qualify.
        String tomorrowDate = DateUtil.tomorrowDate();
        boolean isWithinTodayRange =
                DateUtil.isTimeInRange(aiEndTime, todayDate + " 00:00:00", todayDate + " 07:00:00");
        boolean isWithinTomorrowRange =
                DateUtil.isTimeInRange(aiEndTime, tomorrowDate + " 00:00:00", tomorrowDate + " 07:00:00");
        boolean isAiEndInRange = isWithinTodayRange || isWithinTomorrowRange;

        boolean optionSwitchOn = AieServiceCompat.hasOptionChargeSwitchOpen(context);

        FuelLog2.logDebug("NightRalsaNoImpl", "tomorrowDate is " + tomorrowDate
                + " endRalsaNo is " + isAiEndInRange + " mOptimizeSwitchOn is " + optionSwitchOn
                + " chargeStatus is " + pluggedState);

        // Check if smart charge should be triggered
        if (isWithinChargeTimeRange
                && isAiEndInRange
                && optionSwitchOn
                && plugged
                && pluggedState != 2) {

            ContentResolver contentResolver = this.context.getContentResolver();

            // The alarm time is read from system settings, with -1 when the key is absent.
            long latestAlertTime = Settings.System.getLong(contentResolver, "alert_time", -1L);
            FuelLog2.logDebug("NightRalsaNoImpl", "latest alertTime:" + DateUtil.formatTime24h(latestAlertTime));

            // Both candidates are moved one hour (3600000 ms) earlier before
            // AieChargeUtil.minPositive picks the resume time. An absent alarm of -1 becomes a
            // negative candidate.
            long predictDisTime = AieChargeUtil.minPositive(aiEndTime.longValue() - 3600000L, latestAlertTime - 3600000L);

            FuelLog2.logDebug("NightRalsaNoImpl", "send charge delayed time is " + predictDisTime + " ai end time is "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(aiEndTime.longValue())));

            // onTimeTick polls this message. onAlarm may reschedule it, and resetState and action
            // "3" cancel it.
            handler.schedule(predictDisTime, 28675);

            // Charging is paused only after the resume message is in place.
            applyChargeAction("2"); // stop charging

            // The date is taken from now minus four hours (14400000 ms), so pauses at 01:00 and at
            // 22:00 the previous evening file under the same day. onRequestResult compares with
            // the same shift to avoid a second pause in one night.
            PrefManager.putString2(this.context,
                    "night_notification_date",
                    DateUtil.formatDate(System.currentTimeMillis() - 14400000L),
                    "AIEService");
            delayScheduled = true;

            // Adding the hour back shows the time before the offset; a resume at 05:00 is
            // displayed as 06:00.
            long delayToNextHour = predictDisTime + 3600000L; // one hour later
            showNotification(delayToNextHour);

            FuelLog2.logDebug("NightRalsaNoImpl", "success delay charge on:" + todayDate);

            // Reports when charging paused, the level at that moment and the predicted end time.
            HashMap<String, String> params = new HashMap<>();
            params.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
            params.put("pause_value", String.valueOf(batteryLevel));
            params.put("pred_tsp", String.valueOf(aiEndTime));
            VivoDataUtils.reportEvent("A314|10044", params);
        }
    }

    /**
     * Only drops the queued task; posted notifications stay until cancelled through
     * NotificationUtils.
     */
    private void cancelNotification() {
        this.notifier.setPendingTask(null);
    }

    /**
     * Clears the pause flag, the prediction, the queued task and the resume message so the next
     * plug-in starts fresh.
     */
    private void resetState() {
        this.delayScheduled = false;
        this.predictTime = -1;
        this.notifier.setPendingTask(null);
        this.handler.cancelMessage(28675);
        cancelNotification();
    }

    /**
     * Always passes changeLearnCurve as true, so the listener hears about every user- or
     * prompt-driven change.
     */
    private void applyChargeAction(String action) {
        switchChargeState(action, true);
    }

    /*
    * "0": resume charge
    * "2": stop charge
    * "3": continue charge
    */
    private void switchChargeState(String state, boolean changeLearnCurve) {
        // Any state other than "0", "2" and "3" does nothing; "0" neither notifies the listener
        // nor cancels the resume message.
        switch(state) {
            case "2": // Suspend - delay charging
                VLog.d("NightRalsaNoImpl", "stop battery charge");
                // The stop result is forwarded as the second listener argument, with true first to
                // mark a stop.
                boolean hasStopCharge = BatteryChargeUtils.resetHighTempStopLevel(context);
                if (changeLearnCurve && listener != null) {
                    listener.onChargeResult(true, hasStopCharge, true);
                }
                break;

            case "3": // Resume
                // Resumes charging; the write result is passed on to the listener.
                boolean hasStopCharge2 = BatteryChargeUtils.setHighTempStopOff(context);
                VLog.d("NightRalsaNoImpl", "setSmartChargingContinue removeMessages HANDLE_MESSAGE_DELAY_ID");
                // Cancelling here keeps a manual resume from being followed by a second one from
                // onTimeTick.
                handler.cancelMessage(28675);

                HashMap<String, String> params = new HashMap<>();
                params.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
                params.put("restart_value", String.valueOf(CommonUtils.getBatteryCapacity(context)));
                VivoDataUtils.reportEvent("A314|10045", params);

                if (changeLearnCurve && listener != null) {
                    listener.onChargeResult(false, hasStopCharge2, true);
                }

                // The saved night stop time is zeroed once charging resumes.
                BatteryChargeUtils.saveAieNightStopTime(context, 0);
                break;

            case "0":
                VLog.d("NightRalsaNoImpl", "resetSmartChargeV3");
                BatteryControlUtils.resumeCharge();
                break;
        }
    }

    @Override
    public void onOptimize() {
        // Turns the feature setting on with the value 1 after notifying that it was opened.
        AieChargeUtil.notifyRalsaNoOpened(context);
        BatteryChargeUtils.setRalsaNoSettings(context, 1);
    }

    @Override
    public void onStop() {
        // The queued prompt is handed to notifier.run only if one exists and the feature is still
        // enabled.
        if (notifier.hasPendingTask()) {
            if (BatteryChargeUtils.isRalsaNoEnabled(context)) {
                FuelLog2.logDebug("NightRalsaNoImpl", "onScreenOn run battery notification");
                notifier.run();
            }
        }
    }

    @Override
    public void onPause() {
        // When the feature has been turned off, charging resumes, both notifications are cleared
        // and state is reset.
        FuelLog2.logDebug("NightRalsaNoImpl", "onRalsaNoClosed");
        /* 添加退出智能充电功能后充电一次 */
        if (!BatteryChargeUtils.isRalsaNoEnabled(context)) {
            BatteryControlUtils.resumeCharge();
            NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuinary); // 取消智能充电长期通知，关闭智能充电之后隐去通知
            NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuaternary);
            resetState();// 重置状态
        }

        // This runs whether or not the feature is enabled: high-temp stop off, stored stop time
        // zeroed and the listener told charging is not stopped.
        boolean hasStopCharge = BatteryChargeUtils.setHighTempStopOff(context);
        BatteryChargeUtils.saveAieNightStopTime(context, 0L);
        listener.onChargeResult(false, hasStopCharge, true);
    }

    @Override
    public void onAlarm() {
        long lastChargeStopTime;
        FuelLog2.logDebug("NightRalsaNoImpl", "onAlarmChanged");

        // Acts only when the handler reports a positive time, the feature is on, the device is
        // plugged in and high-temp stop is active.
        lastChargeStopTime = handler.getTime();
        FuelLog2.logDebug("NightRalsaNoImpl", "latest getTagTime:" + lastChargeStopTime + " plugged is " + plugged);
        if (BatteryChargeUtils.isRalsaNoEnabled(context) && plugged
               && (lastChargeStopTime > 0) && BatteryChargeUtils.isHighTempStopAt80Enabled()) {
            ContentResolver contentResolver = context.getContentResolver();

            long mAlertTime = Settings.System.getLong(contentResolver, "alert_time", -1);

            String today = DateUtil.todayDate();
            String tomorrow = DateUtil.tomorrowDate();

            // The alarm must fall between 00:00 and 07:00 of today or tomorrow.
            boolean endRalsaNo = DateUtil.isTimeInRange(mAlertTime, today + " 00:00:00",
                                     today + " 07:00:00") ||
                                     DateUtil.isTimeInRange(mAlertTime, tomorrow + " 00:00:00", tomorrow + " 07:00:00");

            FuelLog2.logDebug("NightRalsaNoImpl", "endRalsaNo:" + endRalsaNo
                   + " mAlertTime " + mAlertTime);

            // The candidate resume time is one hour before the alarm and replaces the schedule
            // only when earlier. With a resume at 05:00 and an alarm moved to 05:30, 04:30 is
            // earlier and is scheduled.
            long lastChargeStopDate = mAlertTime - 3600000L;
            if (endRalsaNo && lastChargeStopDate < lastChargeStopTime) {
                FuelLog2.logDebug("NightRalsaNoImpl", "latest alertTime:" + DateUtil.formatTime24h(mAlertTime));

                handler.schedule(lastChargeStopDate, 28675);

                // The notification is refreshed only if the new resume time is still ahead.
                if (lastChargeStopDate > System.currentTimeMillis()) {
                    notifier.showSmartChargingNotification(true, mAlertTime);
                }

                FuelLog2.logDebug("NightRalsaNoImpl", "onAlarmChanged time is " + lastChargeStopDate
                   + " charge time is " + new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss").format(new Date(mAlertTime)));
            }
        }
    }

    @Override
    public void onTimeTick() {
        // Polled on each time tick. When the message is due, charging resumes with
        // changeLearnCurve false, so the listener is not called, and the long notification is
        // removed.
        if (handler.isMessageDue(28675)) { // HANDLE_MESSAGE_DELAY_ID
            VLog.d("NightRalsaNoImpl",
              "handleMessage 28675 time is " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            switchChargeState("3", false);
            NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuinary);
            handler.cancelMessage(28675);
        }
    }

    @Override
    public void onBatteryChanged(Intent intent) {
        // Runs only while no pause has been applied and the charger is connected.
        if (!delayScheduled && plugged) {
            // A missing level is read as 100, which also drops any queued prompt.
            int batteryLevel = intent.getIntExtra("level", 100);
            if (batteryLevel == 100) {
                this.cancelNotification();
            }
            boolean chargeEnable = BatteryChargeUtils.isRalsaNoEnabled(context);
            boolean lowCharging = BatteryChargeUtils.isHighTempStopAt80Enabled();
            boolean existDelay = notifier.hasPendingTask();

            // Stops when the feature is off, high-temp stop is already active, or a prompt is
            // already queued.
            if (!chargeEnable || lowCharging || existDelay) {
                return;
            }

            if (plugged && batteryLevel >= pauseValue) {
                int pluggedState = new IntentWrapper(intent).getIntExtra("plugged", 0);

                // A stale or absent prediction (-1) is skipped; a future one is saved before the
                // prompt logic runs.
                if (this.predictTime > System.currentTimeMillis()) {
                    BatteryChargeUtils.saveAieNightStopTime(context, this.predictTime);

                    handleAieTimePrompt(Long.valueOf(this.predictTime), batteryLevel, pluggedState);
                }
            }
        }
    }

    @Override
    public void onRequestResult(JSONObject result) {
        try {
            // getLong throws if the key is missing; the catch logs the error and predictTime keeps
            // its previous value.
            predictTime = result.getLong("predictTime");
            VLog.d("NightRalsaNoImpl", "requestAie success, predictTime = " + predictTime);
            String today = DateUtil.todayDate();
            boolean clause = DateUtil.isNowBetween(today + " 21:00:00", today + " 23:59:59") ||
                             DateUtil.isNowBetween(today + " 00:00:00", today + " 04:00:00");

            // On devices with V3 support and the keep_soc node, during 21:00 to 23:59:59 with the
            // option switch closed, the strategy stops. The notifier then handles the prompt if
            // the switch exists.
            if (BatteryChargeUtils.isRalsaNoV3Supported()
                && BatteryControlUtils.fileExists("/sys/class/cms_class/keep_soc")
                && DateUtil.isNowBetween(today + " 21:00:00", today + " 23:59:59")
                && !AieServiceCompat.hasOptionChargeSwitchOpen(context)) {
                FuelLog2.logDebug("NightRalsaNoImpl", "isTargetLongCharge return v2 logic prompt hasOptionChargeSwitch is false");
                notifyStop();
                if (AieServiceCompat.hasOptionChargeSwitch(context)) {
                    FuelLog2.logDebug("NightRalsaNoImpl", "requestAie handleAieTimePrompt ");
                    notifier.handleAieTimePrompt(predictTime);
                }

                return;
            }

            // If a pause was already recorded for this night, using the same four-hour shift as
            // handleAieTimePrompt, the strategy stops instead of pausing again.
            if (clause) {
                String chargeStopData = PrefManager.getString(context, "night_notification_date", "0", "AIEService");
                if (DateUtil.formatDate(System.currentTimeMillis() - 14400000L).equals(chargeStopData)) {
                    FuelLog2.logDebug("NightRalsaNoImpl", "onPowerConnected return same data chargeStopData is " + chargeStopData);
                    notifyStop();
                }
            }
        } catch (Exception e) {
            VLog.e("NightRalsaNoImpl", "initParams error " + e.getMessage());
        }
    }

    @Override
    public void onPowerDisconnected(Intent intent) {
        // A dialog still on screen is dismissed because its buttons assume the charger is
        // connected.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuaternary);
        boolean hasStopCharge = BatteryChargeUtils.isHighTempStopAt80Enabled();

        FuelLog2.logDebug("NightRalsaNoImpl", "onPowerDisconnected show battery hasStopCharge is " + hasStopCharge);
        boolean clause = true;
        // When the feature is on, high-temp stop is still active and the keyguard is locked, the
        // long notification with 80 is posted and the unplug is reported. In every other case it
        // is cancelled.
        if (BatteryChargeUtils.isRalsaNoEnabled(context) && hasStopCharge) {
            if (CommonUtils.isKeyguardLocked2(context)) {
                FuelLog2.logDebug("NightRalsaNoImpl", "onPowerDisconnected show battery remove dialog");
                clause = false;
                NotificationUtils.sendNotificationOverlay(
                        context, NotificationUtils.notificationIdQuinary,
                        null, null,
                        context.getString(CommonUtils.chooseValue(
                                BatteryStrings.battery_smart_charge_title,
                                BatteryStrings.battery_smart_charge_behav_charge_title)),
                        context.getString(BatteryStrings.battery_smart_charge_long_summary, 80),
                        null);

                HashMap<String, String> params = new HashMap<>();
                params.put("unplug", "1");
                VivoDataUtils.reportEvent("A314|10043", params);
            }
        }

        if (clause) {
            NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuinary);
        }

        // Unplugging always ends the night pause cycle.
        resetState();
    }

    /**
     * Unlocking resumes charging at once and removes the long notification.
     */
    @Override
    public void onUserPresent() {
        FuelLog2.logDebug("NightRalsaNoImpl", "NOTIF_ID_SMART_AIE_CHARGE_CONTINUE_ACTION true");
        applyChargeAction("3"); // Resume
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuinary);
    }
}

/*
 * Runs a night charging pause, driven by an AI-predicted unplug time (predictTime) and the system
 * alarm. onRequestAieResult stores the prediction and may stop the strategy. onBatteryChanged then
 * calls handleAiePrompt, which stops charging, schedules a resume on the handler and queues a
 * prompt in the scheduler. onScreenOn runs that prompt, onTimeTick polls the handler and resumes
 * charging once the resume is due, and onAlarmChanged can move the resume earlier. Unplugging or
 * switching the feature off goes through resetState, which clears predictTime, ralsaNoActive, the
 * queued prompt and the scheduled message.
 */
package app.ralsano;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import app.res.ResourceIds;

import app.aie.AieService;
import app.aie.AieTimerHandler;
import app.aie.PendingNotification;

import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.IntentReader;
import app.report.Logger;
import app.report.NotificationHelper;
import app.report.PrefsHelper;

import app.aifeature.BatteryControlUtils;
import app.aitime.AieServiceCompat;
import app.aitime.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import vivo.util.VLog;

public class NightRalsaNo extends BaseChargeStrategy {

    /**
     * Message id of the scheduled resume; handleAiePrompt, onAlarmChanged, onTimeTick,
     * handleAction and resetState all act on this one id.
     */
    private static final int HANDLE_MESSAGE_DELAY_ID = 28675;
    /**
     * Preference key holding the date of the last pause, shifted back four hours, so that one
     * night spans a single date.
     */
    private static final String NIGHT_NOTIFICATION_DATE = "night_notification_date";

    /**
     * Minimum battery level before onBatteryChanged may start a pause; it is fixed when the class
     * loads: 10 if AieService.sAieEnabled, else 80.
     */
    private static final int lowBatteryThreshold = AieService.sAieEnabled ? 10 : 80;
    /**
     * Predicted time in epoch milliseconds; -1 means none, and onBatteryChanged ignores it unless
     * it is still in the future.
     */
    private long predictTime = -1; 
    /**
     * Set once a pause starts, so onBatteryChanged returns early and pauses at most once until
     * resetState.
     */
    private boolean ralsaNoActive = false;
    /**
     * Kept so onPowerDisconnected can dismiss a dialog still on screen.
     */
    private AlertDialog batteryDialog = null;
    private final AieTimerHandler handler;
    private final PendingNotification scheduler;

    public NightRalsaNo(Context context, StrategyListener listener) {
        super(context, listener);
        // The handler is bound to the main looper, and the scheduler shares it, so both work on
        // one scheduled message.
        handler = new AieTimerHandler(Looper.getMainLooper());
        scheduler = new PendingNotification(context, handler);
    }

    /**
     * With nothing pending, onScreenOn does nothing and onBatteryChanged no longer counts a prompt
     * as waiting.
     */
    private void cancelPrompt() {
        scheduler.setPendingRunnable(null);
    }

    /**
     * Queues the prompt rather than showing it at once; it runs now if the screen is on, else at
     * the next onScreenOn. delayMillis is only handed on to showSmartChargingNotification.
     */
    private void showBatteryPrompt(final long delayMillis) {
        scheduler.setPendingRunnable(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time, because the runnable may run long after queuing, when
                // the device is unplugged or charging has resumed.
                if (plugged && ChargeSettings.hasStopCharge()) {
                    Logger.log("NightRalsaNoImpl","generate show Notification");
                    // On the lock screen a notification is used instead of a dialog.
                    if (BackgroundExecutor.isLockScreenMode(context)) {
                        Logger.log("NightRalsaNoImpl","generate generateNotification show Notification inLockScreenMode");
                        scheduler.showSmartChargingNotification(true, delayMillis);
                    } else {
                        Logger.log("NightRalsaNoImpl","generate generateNotification show dialog");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, 51314792);
                        // the text is formatted with a placeholder number that is then swapped for the percentage
                        String levelText = String.format(context.getString(ResourceIds.battery_battery_habit_reminder), 4097)
                                .replace(String.valueOf(4097), "80%");
                        // The dialog cannot be cancelled, so the user must pick a button: negative
                        // keeps the pause and posts the notification, positive resumes charging.
                        builder.setCancelable(false)
                                .setTitle(context.getString(ResourceIds.optimize_battery_charge_title))
                                .setMessage(levelText)
                                .setNegativeButton(ResourceIds.power_save_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both buttons report the same event and differ only in
                                        // is_click: "0" here, "1" for the positive button.
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("is_click", "0");
                                        EventReporter.reportEvent("A314|10042", params);
                                        // The dialog may be answered after the cable is removed,
                                        // so plugged is checked again.
                                        if (plugged) {
                                            scheduler.showSmartChargingNotification(true, delayMillis);
                                            Logger.log("NightRalsaNoImpl","show alertDialog negative click");
                                        }
                                    }
                                })
                                .setPositiveButton(context.getString(ResourceIds.battery_smart_prompt_charge_action), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("is_click", "1");
                                        EventReporter.reportEvent("A314|10042", params);
                                        if (plugged) {
                                            Logger.log("NightRalsaNoImpl","show alertDialog positive click");
                                            // Action "3" resumes charging, cancels the scheduled
                                            // resume and notifies the listener.
                                            NightRalsaNo.this.performAction("3");
                                        }
                                    }
                                });
                        batteryDialog = builder.create();
                        // The system alert window type lets the dialog show from this non-activity
                        // context.
                        batteryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        batteryDialog.show();
                        // Exposure is reported only after the dialog has actually been shown.
                        HashMap<String, String> params = new HashMap<>();
                        params.put("is_expo", "1");
                        EventReporter.reportEvent("A314|10041", params);
                    }
                }
            }
        });
        // onScreenOn also requires the charge setting to be enabled before running the prompt.
        if(BackgroundExecutor.isScreenOn(context)){
            onScreenOn();
        }
    }


    /**
     * Pauses charging only when every condition holds: a positive prediction, the current time in
     * 21:00–23:59:59 or 00:00–04:00, the prediction in 00:00–07:00 of today or tomorrow, the
     * optimize switch on, plugged, and pluggedType other than 2.
     */
    private void handleAiePrompt(Long predictTime, int batteryLevel, int pluggedType) {
        if(predictTime <= 0){
            Logger.log("NightRalsaNoImpl","handleAieTimePrompt invalid");
        } else {
            String today = DateUtil.today();
            boolean afterNine = DateUtil.isNowInRange(today + " 21:00:00", today + " 23:59:59");
            boolean night = afterNine || DateUtil.isNowInRange(today + " 00:00:00", today + " 04:00:00");

            String tomorrow = DateUtil.tomorrow();
            // Both days are accepted because before midnight the morning lies tomorrow and after
            // midnight it lies today; at 23:10 with a prediction of 06:30 the next day, the
            // tomorrow window matches.
            boolean endRalsaNo = DateUtil.isInRange(predictTime, (today + " 00:00:00"), (today + " 07:00:00")) 
									||  DateUtil.isInRange(predictTime, (tomorrow + " 00:00:00"), (tomorrow + " 07:00:00"));
            boolean mOptimizeSwitchOn = AieServiceCompat.isOptimizeSwitchOn(context);

            Logger.log("NightRalsaNoImpl", "tomorrowDate is " + tomorrow + " endRalsaNo is " + endRalsaNo + " mOptimizeSwitchOn is " + mOptimizeSwitchOn + " chargeStatus is " + pluggedType);

            if (night && endRalsaNo && mOptimizeSwitchOn && plugged && pluggedType != 2) {
                // The latest alarm is read from the system setting "alert_time", defaulting to -1.
                long alertTime = Settings.System.getLong(context.getContentResolver(), "alert_time", -1);
                String sysTimeStr = DateUtil.formatHourMinute(alertTime);
                Logger.log("NightRalsaNoImpl","latest alertTime:" + sysTimeStr);

                // Despite the name this is an epoch time, one hour before the prediction or the
                // alarm as combined by minPositive; onAlarmChanged compares it with
                // getScheduledTime. With a prediction of 06:30 and an alarm of 06:00 the
                // candidates are 05:30 and 05:00.
                long delayMillis = AieChargeUtil.minPositive(predictTime - (1000 * 60 * 60), alertTime - (1000 * 60 * 60));

                Logger.log("NightRalsaNoImpl", "send charge delayed time is " + delayMillis + " ai end time is "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(predictTime.longValue())));

                // Nothing fires on its own here; onTimeTick polls isMessageDue for this id.
                handler.schedule(delayMillis, HANDLE_MESSAGE_DELAY_ID);
                // Action "2" tells the listener charging has stopped, passing the stored
                // stop-charge state.
                performAction("2");
                // Subtracting four hours files a pause at 01:30 on day D+1 under 21:30 of day D,
                // the same date as a pause at 22:00 on day D, so onRequestAieResult sees one night
                // as one date.
                PrefsHelper.putString(context, NIGHT_NOTIFICATION_DATE, DateUtil.formatDate(System.currentTimeMillis() - (60 * 60 * 4 * 1000)), "AIEService");
                ralsaNoActive = true;
                // Adding the hour back gives the earlier of prediction and alarm, e.g. 05:00 + 1 h
                // = 06:00.
                showBatteryPrompt(delayMillis + (60 * 60 * 1000));
                Logger.log("NightRalsaNoImpl","success delay charge on:" + today);

                HashMap<String, String> params = new HashMap<>();
                params.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
                params.put("pause_value", String.valueOf(batteryLevel));
                params.put("pred_tsp", String.valueOf(predictTime));
                EventReporter.reportEvent("A314|10044", params);
            }
        }
    }

    /**
     * cancelPrompt clears the same pending runnable a second time, so the prompt is gone either
     * way.
     */
    private void resetState() {
        ralsaNoActive = false;
        predictTime = -1;
        scheduler.setPendingRunnable(null);
        handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
        cancelPrompt();
    }

    private void performAction(String option) {
        handleAction(option, true);
    }

    /**
     * Options other than "0", "2" and "3" do nothing. With notifyService false, as from
     * onTimeTick, the listener is not called.
     */
    private void handleAction(String option, boolean notifyService) {
        switch (option) {
            case "0":
                VLog.d("NightRalsaNoImpl", "resetSmartChargeV3");
				BatteryControlUtils.resetChargeLimit();
                break;
            case "2":
                VLog.d("NightRalsaNoImpl", "stop battery charge");
                boolean continueCharge = ChargeSettings.getStopChargeState(context);
                if (notifyService && listener != null) {
                    listener.onChargeStateChanged(true, continueCharge, true);
                }
                break;
            case "3":
                boolean stopCharge = ChargeSettings.getResumeChargeState(context);
                VLog.d("NightRalsaNoImpl", "setSmartChargingContinue removeMessages HANDLE_MESSAGE_DELAY_ID");
                // Cancelling here stops the timed resume from firing again after a manual resume.
                handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
                HashMap<String, String> params = new HashMap<>();
                params.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
                params.put("restart_value", String.valueOf(BackgroundExecutor.getBatteryLevel(context)));
                EventReporter.reportEvent("A314|10045", params);
                if (notifyService && listener != null) {
                    listener.onChargeStateChanged(false, stopCharge, true);
                }
                break;
        }
    }


    @Override
    public void onRalsaNoOpen() {
        AieChargeUtil.notifyRalsaNoOpened(context);
		ChargeSettings.setRalsaNoMode(context, 1);
    }

    /**
     * Runs the queued prompt only if one exists and charging is enabled; the runnable then checks
     * the plugged and stop states itself.
     */
    @Override
    public void onScreenOn() {
        if (scheduler.hasPendingRunnable() && ChargeSettings.isChargeEnabled(context)) {
            Logger.log("NightRalsaNoImpl","onScreenOn run battery notification");
            scheduler.run();
        }
    }

    /**
     * Switching the feature off undoes the charge limit, removes both notifications and resets
     * state. In every case the listener is told charging resumed, with the current resume state.
     */
    @Override
    public void onSettingsChanged() {
        Logger.log("NightRalsaNoImpl","onRalsaNoClosed");
        if (!ChargeSettings.isChargeEnabled(context)) {
            BatteryControlUtils.resetChargeLimit();
            NotificationHelper.cancel(context, NotificationHelper.SMART_CHARGE_ID);
            NotificationHelper.cancel(context, NotificationHelper.PROMPT_ID);
            resetState();
        }
        boolean isSpeedMode = ChargeSettings.getResumeChargeState(context);
        listener.onChargeStateChanged(false, isSpeedMode, true);
    }

    /**
     * Acts only while paused with a resume scheduled. If the new alarm falls in a 00:00–07:00
     * window, a resume one hour before it replaces the scheduled one when earlier: scheduled 05:30
     * and alarm 05:45 give 04:45 < 05:30, so 04:45 is scheduled.
     */
    @Override
    public void onAlarmChanged() {
        Logger.log("NightRalsaNoImpl","onAlarmChanged");
        long getTagTime = handler.getScheduledTime();
        Logger.log("NightRalsaNoImpl", "latest getTagTime:" + getTagTime + " plugged is " + plugged);
        if (ChargeSettings.isChargeEnabled(context) && plugged && getTagTime > 0 && ChargeSettings.hasStopCharge()) {
            long mAlertTime = Settings.System.getLong(context.getContentResolver(), "alert_time", -1);
            String today = DateUtil.today();
            String tomorrow = DateUtil.tomorrow();
            boolean endRalsaNo = DateUtil.isInRange(mAlertTime, (today + " 00:00:00"), (today + " 07:00:00"))
                                || DateUtil.isInRange(mAlertTime, (tomorrow + " 00:00:00"), (tomorrow + " 07:00:00"));
            Logger.log("NightRalsaNoImpl", "endRalsaNo:" + endRalsaNo + " mAlertTime " + mAlertTime);
            long time = (mAlertTime - (1000 * 60 * 60));
            if (endRalsaNo && time < getTagTime) {
                String sysTimeStr = DateUtil.formatHourMinute(mAlertTime);
                Logger.log("NightRalsaNoImpl", "latest alertTime:" + sysTimeStr);
                handler.schedule(time, HANDLE_MESSAGE_DELAY_ID);
                // If one hour before the alarm has already passed, no new notification is posted;
                // the next onTimeTick finds the message due.
                if (time > System.currentTimeMillis()) {
                    scheduler.showSmartChargingNotification(true, mAlertTime);
                }
                Logger.log("NightRalsaNoImpl", "onAlarmChanged time is " + time + " charge time is "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mAlertTime)));
            }
        }
    }

    /**
     * Polled on each tick; a due resume is handled without notifying the listener, then the
     * notification and the message are cleared.
     */
    @Override
    public void onTimeTick() {
        if (handler.isMessageDue(HANDLE_MESSAGE_DELAY_ID)) {
            VLog.d("NightRalsaNoImpl", "handleMessage 28675 time is " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            handleAction("3", false);
            NotificationHelper.cancel(context, NotificationHelper.SMART_CHARGE_ID);
            handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
        }
    }

    @Override
    public void onBatteryChanged(Intent intent) {
        // Returns once a pause is active or the device is unplugged.
        if (ralsaNoActive || !plugged) {
            return;
        }
        // A missing level extra counts as 100, which also clears any queued prompt.
        int batteryLevel = intent.getIntExtra("level", 100);
        if (batteryLevel == 100) {
            cancelPrompt();
        }

        boolean chargeEnable = ChargeSettings.isChargeEnabled(context);
        boolean isSpeedMode = ChargeSettings.hasStopCharge();
        // Despite its name, this flag records whether a prompt is still queued.
        boolean inLockScreenMode = scheduler.hasPendingRunnable();
        if (chargeEnable && !isSpeedMode && !inLockScreenMode && plugged && batteryLevel >= lowBatteryThreshold) {
            IntentReader reader = new IntentReader(intent);
            int pluggedType = reader.getIntExtra("plugged", 0);

            // A prediction of -1 or one already past skips the pause.
            if (predictTime > System.currentTimeMillis()) {
                handleAiePrompt(predictTime, batteryLevel, pluggedType);
            }
        }
    }

    /**
     * Stores the prediction before any check. If the JSON has no predictTime, the exception is
     * logged and the old value remains.
     */
    @Override
    public void onRequestAieResult(JSONObject jSONObject) {
        try {
            predictTime = jSONObject.getLong("predictTime");
            VLog.d("NightRalsaNoImpl", "requestAie success, predictTime = " + predictTime);

            String today = DateUtil.today();
            boolean afterNine = DateUtil.isNowInRange(today + " 21:00:00", today + " 23:59:59");
            boolean night = afterNine || DateUtil.isNowInRange(today + " 00:00:00", today + " 04:00:00");

            // The alternate path applies only to a target long charge on a device with the
            // keep_soc file, between 21:00 and midnight, with the optimize switch off. It stops
            // this strategy and may hand the prediction to the scheduler's own prompt.
            if (ChargeSettings.isTargetLongCharge()
                    && BatteryControlUtils.isFileExists("/sys/class/cms_class/keep_soc")
                    && DateUtil.isNowInRange(today + " 21:00:00", today + " 23:59:59")
                    && !AieServiceCompat.isOptimizeSwitchOn(context)) {

                Logger.log("NightRalsaNoImpl",
                        "isTargetLongCharge return v2 logic prompt hasOptionChargeSwitch is false");
                notifyStrategyStopped();
                if (AieServiceCompat.isAiePromptEnabled(context)) {
                    Logger.log("NightRalsaNoImpl", "requestAie handleAieTimePrompt ");
                    scheduler.handleAieTimePrompt(predictTime);
                }
                return;
            }

            if (night) {
                String chargeStopData = PrefsHelper.getString(context, NIGHT_NOTIFICATION_DATE, "0", "AIEService");
                // Same shifted-date rule as in handleAiePrompt: a pause stored at 22:00 on day D
                // matches a request at 02:00 on D+1, so the strategy stops and a night is not
                // paused twice.
                if (DateUtil.formatDate(System.currentTimeMillis() - (4 * 60 * 60 * 1000)).equals(chargeStopData)) {
                    Logger.log("NightRalsaNoImpl",
                            "onPowerConnected return same data chargeStopData is " + chargeStopData);
                    notifyStrategyStopped();
                }
            }

        } catch (Exception e) {
            VLog.e("NightRalsaNoImpl", "initParams error " + e.getMessage());
        }
    }

    /**
     * Clears every prompt. If charging was stopped and the device is on the lock screen, a
     * cable-removed notification replaces the smart charge one; otherwise that notification is
     * cancelled too.
     */
    @Override
    public void onPowerDisconnected(Intent intent) {
        if (batteryDialog != null && batteryDialog.isShowing()) {
            batteryDialog.dismiss();
        }
        NotificationHelper.cancel(context, NotificationHelper.PROMPT_ID);

        boolean hasStopCharge = ChargeSettings.hasStopCharge();
        Logger.log("NightRalsaNoImpl", "onPowerDisconnected show battery hasStopCharge is " + hasStopCharge);

        boolean plugRemoved = true;
        if (ChargeSettings.isChargeEnabled(context) && hasStopCharge && BackgroundExecutor.isLockScreenMode(context)){
            Logger.log("NightRalsaNoImpl", "onPowerDisconnected show battery remove dialog");
            NotificationHelper.show(context, NotificationHelper.SMART_CHARGE_ID, null, null,
                context.getString(ResourceIds.battery_open_smart_charge_title),
                context.getString(ResourceIds.battery_power_removed_reminder), null);
            HashMap<String, String> params = new HashMap<>();
            params.put("unplug", "1");
            EventReporter.reportEvent("A314|10043", params);
            plugRemoved = false;
        }
        if(plugRemoved){
            NotificationHelper.cancel(context, NotificationHelper.SMART_CHARGE_ID);
        }
        resetState();
    }

    /**
     * Resumes charging with listener notification and removes the smart charge notification.
     */
    @Override
    public void onRalsaNoContinue() {
        Logger.log("NightRalsaNoImpl","NOTIF_ID_SMART_AIE_CHARGE_CONTINUE_ACTION true");
        performAction("3");
        NotificationHelper.cancel(context, NotificationHelper.SMART_CHARGE_ID);
    }
}

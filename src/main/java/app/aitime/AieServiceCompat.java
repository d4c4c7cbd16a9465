/*
 * Coordinates overnight smart charging from broadcasts that arrive through handleBroadcast, plus
 * the sticky battery intent replayed in onStart. After power is connected late at night, it asks
 * the awareness frame for a predicted end time and keeps it in lastCacheTime. Once the level
 * reaches levelThreshold, it switches to the delay mode and schedules a resume one hour before the
 * earlier of that prediction and the alert_time setting. One main-looper AieTimerHandler carries
 * both the delayed prediction request and the resume deadline, and minute ticks poll the deadline.
 * Unplugging, closing the switch or onRelease clears the shared fields.
 */
package app.aitime;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import app.common.BroadcastActionReceiver;
import app.common.ResourceIds;

import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.talvebex.battery.BatteryDaemonService;

import app.aie.AieCallback;
import app.aie.AieService;
import app.aie.AieTimerHandler;
import app.aie.PendingNotification;
import app.aifeature.BatteryControlUtils;
import app.aifeature.RalsaNoManager;
import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.IntentReader;
import app.report.Logger;
import app.report.NotificationHelper;
import app.report.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

import vivo.util.VLog;

/**
 * onAiResult must deliver a frame before requestAie can return a prediction; until then, each
 * request only passes -1 to its consumer.
 */
public class AieServiceCompat implements AieCallback, BroadcastActionReceiver {

    private static final String TAG = "BatteryDaemonService_AIEServiceCompat";
    private static final String SETTINGS_CHARGE_SWITCH = "optimize_charge_switch";
    /**
     * Message code for the delayed prediction request; dispatchMessage acts on this code alone.
     */
    private static final int MSG_START_AIE_REQUEST = 28673;
    /**
     * Code under which the resume deadline is scheduled; TIME_TICK polls it with isMessageDue
     * rather than handling it in dispatchMessage.
     */
    private static final int HANDLE_MESSAGE_DELAY_ID = 28675;
    private static final long TIME_ONE_HOUR = 3600000L;
    private static final long TIME_FOUR_HOUR = 14400000L;
    /**
     * Sent as abilityId in the request and compared against the response's abilityId before
     * predictTime is read.
     */
    private static final String ABILITY_ID = "1000-FF000203";
    private final Context context;
    private final PendingNotification notificationHelper;
    private final AieTimerHandler handler;
    private AwarenessFrame frame = null;
    /**
     * Minimum battery level at which onBatteryChanged may start the delay: 10 when
     * isSupportOriginalChargeLimit is set, otherwise 80.
     */
    private static final int levelThreshold = AieService.isSupportOriginalChargeLimit ? 10 : 80;
    private RalsaNoManager callback = null;
    /**
     * Kept current by every battery and power broadcast, and read later by the notification
     * runnable and the dialog buttons.
     */
    private boolean plugged = false;
    /**
     * Predicted end time in epoch milliseconds, or -1 for none; a prompt is attempted only while
     * it lies in the future.
     */
    private long lastCacheTime = -1;
    /**
     * Set once a delay has been applied so that later battery-changed broadcasts cannot
     * re-schedule it; only resetState clears it.
     */
    private boolean smartPredictChargeDelayed = false;

    /**
     * Central dispatcher for every broadcast, whether from the system, from handleBroadcast or
     * from the sticky intent in onStart.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_BATTERY_CHANGED: {
                    // If the plugged extra is absent, the AC default is nonzero, so the device
                    // counts as plugged.
                    plugged = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC) != 0;
                    onBatteryChanged(intent);
                    break;
                }

                case Intent.ACTION_POWER_DISCONNECTED: {
                    plugged = false;
                    onPowerDisconnected();
                    // Runs after onPowerDisconnected, so the reset there sees the settings as they
                    // were before this clear.
                    ChargeSettings.setOptimizeCharge(AieServiceCompat.this.context, false);
                    break;
                }

                case Intent.ACTION_POWER_CONNECTED: {
                    plugged = true;
                    onPowerConnected();
                    break;
                }

                case Intent.ACTION_SCREEN_ON:
                    onScreenOn();
                    break;

                // Opening through this action sets the optimize mode to 1 and removes the open
                // prompt.
                case "com.iqoo.powersaving.ralsaNo.v2.open":
                    onOpenRequest();
                    break;

                // Resumes charging at once and removes both the smart-charge and continue
                // notifications.
                case "com.iqoo.powersaving.ralsaNo.v2.continue":
                    Logger.d(TAG, "NOTIF_ID_SMART_AIE_CHARGE_CONTINUE_ACTION true");
                    switchMode(CHARGE_MODE_SMART_CONTINUE);
                    NotificationHelper.cancelNotification(AieServiceCompat.this.context, NotificationHelper.NOTIF_ID_SMART_CHARGE);
                    NotificationHelper.cancelNotification(AieServiceCompat.this.context, NotificationHelper.NOTIF_ID_CONTINUE);
                    break;

                case "android.intent.action.ALARM_CHANGED":
                    onAlarmChanged();
                    break;

                case Intent.ACTION_TIME_TICK:
                    // TIME_TICK arrives once a minute, so a due resume is applied within about a
                    // minute. The framework stopped charging, so it is told to resume.
                    if (AieServiceCompat.this.handler.isMessageDue(HANDLE_MESSAGE_DELAY_ID)) {
                        VLog.d(TAG, "handleMessage " + HANDLE_MESSAGE_DELAY_ID + " time is " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                        applyChargeMode(CHARGE_MODE_SMART_CONTINUE, true);
                        NotificationHelper.cancelNotification(AieServiceCompat.this.context, NotificationHelper.NOTIF_ID_SMART_CHARGE);
                        // Cancelling after the resume keeps the next tick from firing it a second
                        // time.
                        AieServiceCompat.this.handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
                    }
                    break;
            }
        }

    };
    /**
     * Kept so an unplug can dismiss a dialog that is still showing.
     */
    private AlertDialog dialog = null;
    /**
     * Stored so onRelease can unregister it.
     */
    private ContentObserver chargeSwitchObserver = null;

    /**
     * 处理警报变更事件
     */
    private void onAlarmChanged() {
        // Only moves an already scheduled resume earlier; it never creates one.
        Logger.d(TAG, "onAlarmChanged");
        final long scheduledTime = handler.getScheduledTime();
        Logger.d(TAG, "latest getTagTime:" + scheduledTime + " plugged is " + plugged);
        // Requires the feature open, power plugged, a resume already scheduled and charging
        // currently stopped; otherwise there is nothing to move.
        if (!ChargeSettings.isRalsaNoOpen(context) || !plugged || scheduledTime <= 0 || !ChargeSettings.hasStopCharge()) {
            return;
        }
        // The value is -1 when the setting is missing, which falls outside both night ranges
        // below.
        final long alarmTime = Settings.System.getLong(context.getContentResolver(), "alert_time", -1);
        final String today = DateUtil.today();
        final String tomorrow = DateUtil.tomorrow();
        final boolean enableStartTime = DateUtil.isInRange(alarmTime, today + " 00:00:00", today + " 07:00:00") ||
                DateUtil.isInRange(alarmTime, tomorrow + " 00:00:00", tomorrow + " 07:00:00");
        Logger.d(TAG, "endRalsaNo:" + enableStartTime + " mAlertTime " + alarmTime);
        // For example, with the resume scheduled at 05:30 and alert_time changed to 06:00, onTime
        // is 05:00, which is earlier, so the resume is moved to 05:00.
        final long onTime = alarmTime - TIME_ONE_HOUR;
        if (enableStartTime && onTime < scheduledTime) {
            Logger.d(TAG, "latest alertTime:" + DateUtil.formatHourMinute(alarmTime));
            handler.schedule(onTime, HANDLE_MESSAGE_DELAY_ID);
            // The notification is skipped when the new resume time has already passed; the next
            // tick then resumes charging.
            if (onTime > System.currentTimeMillis()) {
                notificationHelper.showSmartChargingNotification(true, alarmTime);
            }
            Logger.d(TAG, "onAlarmChanged time is " + onTime + " charge time is " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(alarmTime)));
        }
    }

    /**
     * Any pending dialog is dismissed first so that no prompt about charging stays on screen after
     * unplugging.
     */
    private void onPowerDisconnected() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        final boolean hasStopCharge = ChargeSettings.hasStopCharge();
        Logger.d(TAG, "onPowerDisconnected show battery hasStopCharge is " + hasStopCharge);
        boolean ffpmFlag = true;
        // In lock-screen mode, an unplug during a stopped charge replaces the notification with a
        // power-removed reminder; clearing ffpmFlag stops resetState from cancelling it.
        if (ChargeSettings.isRalsaNoOpen(context) && hasStopCharge && BackgroundExecutor.isInLockScreenMode(context)) {
            Logger.d(TAG, "onPowerDisconnected show battery remove dialog");
            NotificationHelper.showNotification(context, NotificationHelper.NOTIF_ID_SMART_CHARGE, null, null,
                    context.getString(ResourceIds.battery_open_smart_charge_title), context.getString(ResourceIds.battery_power_removed_reminder), null
            );
            Map<String, String> map = new HashMap<>();
            map.put("unplug", "1");
            EventReporter.reportEvent("A314|10043", map);
            ffpmFlag = false;
        }
        resetState(ffpmFlag);
    }

    /**
     * Starts the prediction flow, but only at night and only once per night.
     */
    private void onPowerConnected() {
        Logger.d(TAG, "onPowerConnected");
        NotificationHelper.cancelNotification(context, NotificationHelper.NOTIF_ID_SMART_CHARGE);
        // A new session starts without any reminder left from the previous one.
        notificationHelper.setPendingRunnable(null);
        final String today = DateUtil.today();
        // The night window runs from 21:00 until just before midnight and from midnight until just
        // before 04:00, because isNowInRange excludes its end.
        final boolean inRange = DateUtil.isNowInRange(today + " 21:00:00", today + " 23:59:59")
                || DateUtil.isNowInRange(today + " 00:00:00", today + " 04:00:00");

        // When the RalsaNoManager callback reports a long charge target on newer builds with the
        // keep_soc node, between 21:00 and midnight and with the switch not open, this path is
        // skipped entirely.
        if (callback != null && ChargeSettings.isNewVersion() && BatteryControlUtils.isFileExists("/sys/class/cms_class/keep_soc") && DateUtil.isNowInRange(today + " 21:00:00", today + " 23:59:59") && callback.isTargetLongCharge() && !hasOptionChargeSwitchOpen(context)) {
            Logger.d(TAG, "isTargetLongCharge " + "return v2 logic prompt hasOptionChargeSwitch is false");
            return;
        }

        if (inRange) {
            final String chargeStopData = PrefsHelper.getString(context, "night_notification_date", "0", "AIEService");
            // Subtracting four hours maps the whole window onto the evening's date: at 02:00 the
            // key is the previous day, matching a delay already recorded at 23:00, so none is
            // started again.
            if (DateUtil.formatDate(System.currentTimeMillis() - TIME_FOUR_HOUR).equals(chargeStopData)) {
                Logger.d(TAG, "onPowerConnected " + "return same data chargeStopData is " + chargeStopData);
                return;
            }

            // Repeated connect events within the delay reuse the queued request rather than adding
            // another.
            if (!handler.hasMessages(MSG_START_AIE_REQUEST)) {
                Logger.d(TAG, "onPowerConnected MSG_START_AIE_REQUEST delay 60s");
                final Message msg = handler.obtainMessage(MSG_START_AIE_REQUEST);
                // The wait before asking for a prediction is 10 seconds when
                // isSupportOriginalChargeLimit is set and 65 seconds otherwise.
                handler.sendMessageDelayed(msg, AieService.isSupportOriginalChargeLimit ? 10000 : 65000);
            } else {
                Logger.d(TAG, "mHandler has same message");
            }

        }
    }

    /**
     * Receives the parsed predictTime from requestAie, and also the -1 that requestAie passes on
     * every path.
     */
    private void handlePredictTime(Long predictTime) {
        // Null, -1 and past times are dropped, so only a future prediction replaces lastCacheTime.
        if (predictTime != null && predictTime > System.currentTimeMillis()) {
            lastCacheTime = predictTime;//保存AI预测结束时间,有效时间段内才进行电量通知
            Logger.d(TAG, "onPowerConnected : lastCacheTime = " + ((lastCacheTime <= 0) ? "0" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastCacheTime))));
            if (hasOptionChargeSwitch(context)) {
                Logger.d(TAG, "requestAie" + " handleAieTimePrompt ");
                // Only when the setting is absent and the product is not special, as tested by
                // hasOptionChargeSwitch.
                notificationHelper.handleAieTimePrompt(lastCacheTime);
            }
        }
    }

    /**
     * Reached when the setting observer reads 0; it resets the session and reports the frame
     * status with the first flag false.
     */
    private void onRalsaNoClosed() {
        Logger.d(TAG, "onRalsaNoClosed");
        resetState(true);
        final boolean mOptimizeSwitchOn = ChargeSettings.isOptimizeSwitchOn(context);
        RalsaNoManager.updateBatteryStatus(frame, false, mOptimizeSwitchOn, true);
    }

    private void onRalsaNoOpened() {
        Logger.d(TAG, "onRalsaNoOpened");
        NotificationHelper.cancelNotification(context, NotificationHelper.NOTIF_ID_OPEN);
    }

    /**
     * Runs the stored runnable only while the feature is open; whether run clears it depends on
     * PendingNotification.
     */
    private void onScreenOn() {
        if (notificationHelper.hasPendingRunnable() && ChargeSettings.isRalsaNoOpen(context)) {
            Logger.d(TAG, "onScreenOn run battery notification");
            notificationHelper.run();
        }
    }

    private void onOpenRequest() {
        onRalsaNoOpened();
        ChargeSettings.setOptimizeChargeMode(context, 1);
    }

    /**
     * Decides on each battery update whether the delay should start now.
     */
    private void onBatteryChanged(Intent intent) {
        // After a delay has begun, further updates are ignored until resetState.
        if (smartPredictChargeDelayed) {
            return;
        }

        if (!plugged) {
            return;
        }

        final int level = intent.getIntExtra("level", 100);
        // At 100 percent any pending reminder is dropped, but the checks below still run.
        if (level == 100) {
            clearPendingRun();
        }

        final boolean ralsaNoOpen = ChargeSettings.isRalsaNoOpen(context);
        final boolean hasStopCharge = ChargeSettings.hasStopCharge();
        final boolean hasPendingRunnable = notificationHelper.hasPendingRunnable();
        // For example, with a threshold of 80 and a level of 79, this returns, and the delay is
        // first tried at the update that reports 80.
        if (!ralsaNoOpen || hasStopCharge || hasPendingRunnable || !plugged || level < levelThreshold) {
            return;
        }
        final IntentReader intentReader = new IntentReader(intent);
        // The plug type from the extra, where 0 means unplugged; it is passed on so that USB
        // charging can be excluded.
        final int chargeStatus = intentReader.getIntExtra("plugged", 0);
        // Without a future prediction from requestAie, no delay is attempted.
        if (lastCacheTime > System.currentTimeMillis()) {
            handleAieTimePrompt(lastCacheTime, level, chargeStatus);
        }

    }

    /**
     * Receives the plug type as an argument, which is why the field is read as this.plugged below.
     */
    private void handleAieTimePrompt(Long aieEndTime, int level, int plugged) {
        if (aieEndTime <= 0) {
            Logger.d(TAG, "handleAieTimePrompt invalid");
            return;
        }

        final boolean endRalsaNo;
        final String today = DateUtil.today();
        // The current time must fall in the same night window that onPowerConnected uses.
        boolean todayValue = DateUtil.isNowInRange(today + " 21:00:00", today + " 23:59:59")
                || DateUtil.isNowInRange(today + " 00:00:00", today + " 04:00:00");
        final String tomorrowDate = DateUtil.tomorrow();
        // The predicted end must fall between 00:00 and 07:00, inclusive, today or tomorrow, so
        // that the delay covers the early-morning hours.
        if (DateUtil.isInRange(aieEndTime, today + " 00:00:00", today + " 07:00:00") || DateUtil.isInRange(aieEndTime, tomorrowDate + " 00:00:00", tomorrowDate + " 07:00:00")) {
            endRalsaNo = true;
        } else {
            endRalsaNo = false;
        }
        final boolean mOptimizeSwitchOn = hasOptionChargeSwitchOpen(context);
        Logger.d(TAG, "tomorrowDate is " + tomorrowDate + " endRalsaNo is " + endRalsaNo + " mOptimizeSwitchOn is " + mOptimizeSwitchOn + " chargeStatus is " + plugged);
        // Plug type 2 is BatteryManager.BATTERY_PLUGGED_USB, so USB charging never starts a delay.
        if (todayValue && endRalsaNo && mOptimizeSwitchOn && this.plugged && plugged != 2) {
            final long alarmTime = Settings.System.getLong(context.getContentResolver(), "alert_time", -1);

            Logger.d(TAG, "latest alertTime:" + DateUtil.formatHourMinute(alarmTime));
            // For example, a prediction of 06:30 and alert_time of 06:00 give 05:00; if alert_time
            // is -1, the second value is negative and 05:30 is used.
            final long earlyTime = earliestTime(aieEndTime - TIME_ONE_HOUR, alarmTime - TIME_ONE_HOUR);

            Logger.d(TAG, "send charge delayed time is " + earlyTime + " ai end time is " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(aieEndTime)));
            // The resume time is scheduled before the mode switch so that TIME_TICK can always
            // find a deadline while charging is held.
            handler.schedule(earlyTime, HANDLE_MESSAGE_DELAY_ID);
            switchMode(CHARGE_MODE_SMART_DELAY);
            // Recording the night key here is what makes onPowerConnected skip a second request
            // this night.
            PrefsHelper.putString(context, "night_notification_date", DateUtil.formatDate(System.currentTimeMillis() - TIME_FOUR_HOUR), "AIEService");
            smartPredictChargeDelayed = true;
            // The reminder's displayed time is earlyTime plus one hour, which is the earlier of
            // the prediction and alert_time.
            scheduleNotification(earlyTime + TIME_ONE_HOUR);
            Logger.d(TAG, "success delay charge on:" + today);
            Map<String, String> map = new HashMap();
            map.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
            map.put("pause_value", String.valueOf(level));
            map.put("pred_tsp", String.valueOf(aieEndTime));
            EventReporter.reportEvent("A314|10044", map);
        }
    }

    /**
     * Returns every piece of session state to idle: flag, cached prediction, pending runnable,
     * both handler messages, the charge mode and the notifications.
     */
    private void resetState(boolean ffpmFlag) {//=========end charge
        smartPredictChargeDelayed = false;
        lastCacheTime = -1;
        notificationHelper.setPendingRunnable(null);
        handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
        handler.cancelMessage(MSG_START_AIE_REQUEST);
        // Switching to CHARGE_MODE_TO_FULL calls resetChargeLimit; no framework update is made for
        // this mode.
        switchMode(CHARGE_MODE_TO_FULL);
        clearPendingRun();
        if (ffpmFlag) {
            NotificationHelper.cancelNotification(context, NotificationHelper.NOTIF_ID_SMART_CHARGE);
        }
        NotificationHelper.cancelNotification(context, NotificationHelper.NOTIF_ID_OPEN);
    }

    /**
     * Mode strings are handled by applyChargeMode; any other value falls through the switch and
     * does nothing.
     */
    private static final String CHARGE_MODE_TO_FULL = "0";

    private static final String CHARGE_MODE_SMART_DELAY = "2";// stop smart charging
    private static final String CHARGE_MODE_SMART_CONTINUE = "3";// keep continuing smart charging

    /**
     * 切换充电模式
     *
     * @param mode 充电模式标识
     */
    private void switchMode(String mode) {
        // Every internal mode change informs the framework; only the TIME_TICK path calls
        // applyChargeMode directly.
        applyChargeMode(mode, true);
    }

    /**
     * 应用充电模式设置
     *
     * @param mode             充电模式标识
     * @param notifyFrameworker 是否通知框架启用/禁用
     */
    private void applyChargeMode(String mode, boolean notifyFrameworker) {
        switch (mode) {
            case CHARGE_MODE_SMART_DELAY: {
                VLog.d(TAG, "stop battery charge");
                final boolean hasChargeLimit = ChargeSettings.hasChargeLimit(context);
                // The flag controls only the framework update; logging still happens when it is
                // false.
                if (notifyFrameworker) {
                    RalsaNoManager.updateBatteryStatus(frame, true, hasChargeLimit, true);
                }
                break;
            }
            case CHARGE_MODE_SMART_CONTINUE: {
                final boolean mOptimizeSwitchOn = ChargeSettings.isOptimizeSwitchOn(context);
                VLog.d(TAG, "setSmartChargingContinue removeMessages HANDLE_MESSAGE_DELAY_ID");
                // The resume deadline is cancelled here as well, so a manual continue also stops
                // the later tick resume.
                handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
                Map<String, String> map = new HashMap<>();
                map.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
                map.put("restart_value", String.valueOf(BackgroundExecutor.getChargeValue(context)));
                EventReporter.reportEvent("A314|10045", map);
                if (notifyFrameworker) {
                    RalsaNoManager.updateBatteryStatus(frame, false, mOptimizeSwitchOn, true);
                }
                break;
            }
            // The charge limit is reset whatever notifyFrameworker says.
            case CHARGE_MODE_TO_FULL: {
                VLog.d(TAG, "resetSmartChargeV3");
                BatteryControlUtils.resetChargeLimit();
                break;
            }
        }
    }

    private void clearPendingRun() {
        notificationHelper.setPendingRunnable(null);
    }

    /**
     * The reminder is stored as a runnable and runs on screen-on, or immediately when the
     * screen-on trigger is enabled.
     */
    private void scheduleNotification(long time) {
        notificationHelper.setPendingRunnable(new Runnable() {

            @Override
            public void run() {
                // The runnable checks the state again when it runs, so nothing is shown once power
                // is removed or charging has resumed.
                if (plugged && ChargeSettings.hasStopCharge()) {
                    Logger.d(TAG, "generate show Notification");
                    // On the lock screen a notification is used; otherwise a system alert dialog
                    // is shown.
                    if (BackgroundExecutor.isInLockScreenMode(context)) {
                        Logger.d(TAG, "generate generateNotification show Notification inLockScreenMode");
                        notificationHelper.showSmartChargingNotification(true, time);
                    } else {
                        Logger.d(TAG, "generate generateNotification show dialog");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, 51314792);

                        // The number formatted into the string is then replaced textually with the
                        // literal 80%.
                        String body = String.format(context.getString(ResourceIds.battery_battery_habit_reminder), 4097);
                        body = body.replace(String.valueOf(4097), "80%");

                        alertDialogBuilder.setCancelable(false)
                                .setTitle(context.getString(ResourceIds.optimize_battery_charge_title))
                                .setMessage(body)
                                .setNegativeButton(ResourceIds.power_save_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The negative choice keeps the delay and, while still
                                        // plugged, shows the notification instead.
                                        Map<String, String> map = new HashMap<>();
                                        map.put("is_click", "0");
                                        EventReporter.reportEvent("A314|10042", map);
                                        if (plugged) {
                                            notificationHelper.showSmartChargingNotification(true, time);
                                            Logger.d(TAG, "show alertDialog negative click");
                                        }
                                    }

                                })
                                .setPositiveButton(context.getString(ResourceIds.battery_smart_prompt_charge_action), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The positive choice resumes charging at once, but only
                                        // while still plugged.
                                        Map<String, String> map = new HashMap<>();
                                        map.put("is_click", "1");
                                        EventReporter.reportEvent("A314|10042", map);
                                        if (plugged) {
                                            Logger.d(TAG, "show alertDialog positive click");
                                            switchMode(CHARGE_MODE_SMART_CONTINUE);
                                        }
                                    }

                                });
                        // The dialog is kept in the field so that onPowerDisconnected can dismiss
                        // it.
                        dialog = alertDialogBuilder.create();
                        // The TYPE_SYSTEM_ALERT window type lets a dialog be shown from a service
                        // context, which has no activity.
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.show();
                        Map<String, String> map = new HashMap<>();
                        map.put("is_expo", "1");
                        EventReporter.reportEvent("A314|10041", map);
                    }
                }

            }

        });
        // With the trigger enabled, the reminder fires now instead of waiting for the next
        // screen-on.
        if (BackgroundExecutor.isScreenOnTriggerEnabled(context)) {
            onScreenOn();
        }
    }

    /**
     * Picks the earlier of two epoch times while ignoring a missing second value.
     */
    private long earliestTime(long first, long second) {
        // Returns -1 when the first time is not positive.
        if (first <= 0) {
            return -1;
        }
        // A non-positive second value, such as one derived from alert_time -1, is ignored, and
        // first is returned.
        if (second <= 0) {
            return first;
        }
        return Math.min(first, second);
    }


    /**
     * True only when the setting is absent and the product is not special; a stored 0 or 1 makes
     * it false.
     */
    public static boolean hasOptionChargeSwitch(Context context) {
        final int proValue = Settings.System.getInt(context.getContentResolver(), SETTINGS_CHARGE_SWITCH, -1);
        Logger.d(TAG, "hasOptionChargeSwitch proValue is " + proValue + " product name is " + BackgroundExecutor.productName);
        return proValue == -1 && !ChargeSettings.isProductSpecial();
    }

    /**
     * True when the setting is 1, or when it is absent on a special product; a stored 0 makes both
     * checks false.
     */
    public static boolean hasOptionChargeSwitchOpen(Context context) {
        final int proValue = Settings.System.getInt(context.getContentResolver(), SETTINGS_CHARGE_SWITCH, -1);
        Logger.d(TAG, "hasOptionChargeSwitchOpen proValue is " + proValue + " product name is " + BackgroundExecutor.productName);
        return proValue == 1 || (proValue == -1 && ChargeSettings.isProductSpecial());
    }


    /**
     * The limit is reset at start so that no hold from an earlier run remains.
     */
    public AieServiceCompat(Service service) {
        Logger.d(TAG, "AIEServiceCompat init");
        // The handler runs on the main looper and hands every message to dispatchMessage after the
        // base handling.
        handler = new AieTimerHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@androidx.annotation.NonNull Message msg) {
                super.handleMessage(msg);
                AieServiceCompat.this.dispatchMessage(msg);
            }
        };
        context = service;
        notificationHelper = new PendingNotification(service, handler);
        switchMode(CHARGE_MODE_TO_FULL);
        final ContentResolver contentResolver = service.getContentResolver();

        // The observer is assigned inside the argument so that the same instance is kept for
        // unregistering in onRelease.
        contentResolver.registerContentObserver(Settings.System.getUriFor("optimize_charge_switch"), false,
                chargeSwitchObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // A missing setting reads as 0 and is treated as the feature being closed.
                        if (Settings.System.getInt(AieServiceCompat.this.context.getContentResolver(), "optimize_charge_switch", 0) == 0) {
                            AieServiceCompat.this.onRalsaNoClosed();
                        } else {
                            AieServiceCompat.this.onRalsaNoOpened();
                        }
                    }
                });

    }

    /**
     * Only the prediction request is handled here.
     */
    public void dispatchMessage(@NonNull Message msg) {
        if (msg.what == MSG_START_AIE_REQUEST) {
            Logger.d(TAG, "onPowerConnected handleMessage MSG_START_AIE_REQUEST");
            // The prediction callback feeds handlePredictTime, which then updates lastCacheTime.
            requestAie(predictTime -> AieServiceCompat.this.handlePredictTime(predictTime));
        }
    }

    /**
     * Runs a synchronous awareness request on the calling thread, which is the main looper when
     * reached from dispatchMessage.
     */
    public void requestAie(Consumer<Long> consumer) {
        if (frame != null) {
            try {
                final JSONObject object = new JSONObject();
                object.put("abilityId", ABILITY_ID);
                // A null result is reported through reportFfpmInfo with the same codes as a
                // failure.
                final ResponseResult result = frame.syncRequest(object.toString());
                VLog.d(TAG, "requestAie result is " + ((result != null) ? result.getMsg() : "empty"));
                if (result != null) {
                    final String data = result.getData();
                    final JSONObject dataJSONObj = new JSONObject(data);
                    VLog.d(TAG, "data is " + data);
                    // predictTime is read only when the response echoes the same abilityId; a
                    // mismatch passes nothing except the -1 below.
                    if (ABILITY_ID.equals(dataJSONObj.getString("abilityId"))) {
                        consumer.accept(dataJSONObj.getJSONObject("params").getLong("predictTime"));
                    }
                } else {
                    VLog.d(TAG, "data is null");
                    EventReporter.reportFfpmInfo(BatteryDaemonService.daemonName, 2, 0, "10018_20", "10018_20_1");
                }
            } catch (Exception e) {
                EventReporter.reportFfpmInfo(BatteryDaemonService.daemonName, 2, 0, "10018_20", "10018_20_1");
                Logger.e(TAG, e.getMessage());
            }
        } else {
            VLog.d(TAG, "requestAie failed ,inited false or frame == null");
        }
        // Runs on every path, after any valid prediction, so the consumer must ignore -1.
        consumer.accept(-1L);
    }

    public void setCallback(RalsaNoManager manager) {
        callback = manager;
    }

    @Override
    public void onAiResult(int resultCode, String type, int sceneId, ApiStat apiStat, Object... extras) {
        // Only code 200 obtains the awareness frame; any other code leaves frame null, so requests
        // do nothing.
        if (resultCode == 200) {
            frame = (AwarenessFrame) AISdkManager.useAwareness();
        } else {
            VLog.d(TAG, "SDK init failed, resultCode:" + resultCode);
        }
    }

    @Override
    public void onRelease() {
        VLog.d(TAG, "onServiceDestroyed");
        // All queued messages are removed, including the pending request and the resume deadline.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (notificationHelper != null) {
            notificationHelper.setPendingRunnable(null);
        }
        if (chargeSwitchObserver != null) {
            context.getContentResolver().unregisterContentObserver(chargeSwitchObserver);
            chargeSwitchObserver = null;
        }
        frame = null;
    }

    @Override
    public String[] getRequiredModules() {
        // An empty array means this component needs no other modules.
        return new String[]{};
    }

    @Override
    public void onStart() {
        Logger.d(TAG, "onServiceCreated");
        // Passing a null receiver only returns the sticky battery intent; replaying it sets
        // plugged before any later broadcast arrives.
        final Intent registerReceiver = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (registerReceiver != null) {
            batteryReceiver.onReceive(context, registerReceiver);
        }
        // Only reports a failure when keep_soc cannot be written; start-up continues anyway.
        if (!BatteryControlUtils.canWriteKeepSoc()) {
            Logger.d(TAG, "unable to write file return");
            EventReporter.reportFfpmInfo(BatteryDaemonService.daemonName, 2, 0, "10018_22", "10018_22_1");
        }
    }

    @Override
    public void handleBroadcast(Intent intent) {
        // Broadcasts arrive here from outside, because this class never registers batteryReceiver
        // itself.
        batteryReceiver.onReceive(context, intent);
    }
}

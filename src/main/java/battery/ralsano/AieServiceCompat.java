/*
 * Pauses overnight charging around a predicted unplug time and resumes it before that time, with
 * prompts to the user. Broadcasts enter through onReceive into the single receiver. A night-time
 * plug-in queues a delayed request on the main-looper handler, and dispatchMessage then asks the
 * awareness frame, set by dispatchAiResult, for a prediction that onPredictTime caches. A later
 * BATTERY_CHANGED at the threshold level calls handleAieTimePrompt, which stops charging,
 * schedules the resume time under HANDLE_MESSAGE_DELAY_ID and stores a prompt task that runs when
 * the screen is on. TIME_TICK resumes charging once that time is due. Unplugging or turning the
 * switch off resets the shared plugged, lastCacheTime and todayHasStopCharge state.
 */
package battery.ralsano;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.talvebex.battery.BatteryDaemonService;

import app.aie.AieService;
import app.aie.AieInnerHandler;
import app.aie.AieListener;
import app.aie.AiePendingNotification;

import app.ralsano.BatteryControlUtils;
import app.ralsano.RalsaNoManager;

import common.AwarenessCallback;
import common.BatteryStrings;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.NotificationUtils;
import app.util.PrefManager;
import app.util.VivoDataUtils;
import app.util.IntentWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

import vivo.util.VLog;

public class AieServiceCompat implements AieListener, AwarenessCallback {

    /**
     * Mode strings accepted by switchRalsaNoState; any other string matches no case and does
     * nothing.
     */
    private static final String SMART_CHARGE_DISABLE = "0";
    private static final String SMART_CHARGE_STOP_CHARGING = "2";
    private static final String SMART_CHARGE_CONTINUE_CHARGING = "3";

    private static final String TAG = "BatteryDaemonService_AIEServiceCompat";
    /**
     * what value of the delayed message that triggers the prediction request in dispatchMessage.
     */
    private static final int MSG_START_AIE_REQUEST = 28673;
    private static final String NIGHT_NOTIFICATION_DATE = "night_notification_date";
    /**
     * Id under which the resume time is passed to handler.schedule; it is polled on TIME_TICK
     * rather than handled in dispatchMessage.
     */
    private static final int HANDLE_MESSAGE_DELAY_ID = 28675;
    /**
     * Minimum battery level at which onBatteryChanged may start a pause; it is fixed once, when
     * the class loads, from AieService.initialized.
     */
    private static final int chargeThreshold = AieService.initialized ? 10 : 80;

    /**
     * Runs on the main looper, so the observer callbacks and the request message run on the main
     * thread.
     */
    private final AieInnerHandler handler;
    private final Context context;
    private final AiePendingNotification notifier;
    private AwarenessFrame awarenessFrame = null;
    private RalsaNoManager stateListener = null;
    private boolean plugged = false;
    /**
     * Predicted unplug time in epoch milliseconds, or -1 when there is none; only future values
     * are stored.
     */
    private long lastCacheTime = -1L;
    /**
     * Set when a pause is applied so onBatteryChanged does not start a second one in the same plug
     * session.
     */
    private boolean todayHasStopCharge = false;
    /**
     * Kept so that onPowerDisconnected can dismiss a dialog that is still showing.
     */
    private AlertDialog batteryDialog = null;
    private ContentObserver chargeSwitchObserver = null;

    public AieServiceCompat(Service service) {
        FuelLog2.logDebug(TAG, "AIEServiceCompat init");
        this.handler = new AieInnerHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Base handling runs first, then every message is forwarded to dispatchMessage.
                super.handleMessage(msg);
                AieServiceCompat.this.dispatchMessage(msg);
            }
        };
        this.context = service;
        this.notifier = new AiePendingNotification(service, this.handler);
        // Starts in DISABLE mode, which resumes charging before any prediction exists.
        setRalsaNoMode(SMART_CHARGE_DISABLE);
        // The observer runs on the handler; a value of 0, or a missing value read as 0, closes and
        // resets the feature, and any other value counts as opened.
        service.getContentResolver().registerContentObserver(
                Settings.System.getUriFor("optimize_charge_switch"), false, this.chargeSwitchObserver = new ContentObserver(this.handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (Settings.System.getInt(AieServiceCompat.this.context.getContentResolver(), "optimize_charge_switch", 0) == 0) {
                            AieServiceCompat.this.onRalsaNoClosed();
                        } else {
                            AieServiceCompat.this.onRalsaNoOpened();
                        }

                    }
                });
    }

    /**
     * True only when the switch has never been written (read as -1) and the feature is off by
     * default; this decides whether onPredictTime shows the time prompt.
     */
    public static boolean hasOptionChargeSwitch(Context context) {
        int proValue = Settings.System.getInt(context.getContentResolver(), "optimize_charge_switch", -1);
        FuelLog2.logDebug(TAG, "hasOptionChargeSwitch proValue is " + proValue + " product name is " + CommonUtils.productModel);
        return proValue == -1 && !BatteryChargeUtils.isRalsaNoDefaultOn();
    }

    /**
     * Effective on state: an explicit 1, or no value with the feature on by default. Example: 0
     * gives false, and -1 gives true only when isRalsaNoDefaultOn is true.
     */
    public static boolean hasOptionChargeSwitchOpen(Context context) {
        int proValue = Settings.System.getInt(context.getContentResolver(), "optimize_charge_switch", -1);
        FuelLog2.logDebug(TAG, "hasOptionChargeSwitchOpen proValue is " + proValue + " product name is " + CommonUtils.productModel);
        return proValue == 1 || proValue == -1 && BatteryChargeUtils.isRalsaNoDefaultOn();
    }

    private void onPredictTime(Long aiePredictTime) {
        // Null and past values are dropped, including the trailing -1 that requestPredictTime
        // always sends.
        if (aiePredictTime != null && aiePredictTime > System.currentTimeMillis()) {
            this.lastCacheTime = aiePredictTime;
            BatteryChargeUtils.saveAieNightStopTime(this.context, this.lastCacheTime);
            FuelLog2.logDebug(TAG, "onPowerConnected : lastCacheTime = " + (this.lastCacheTime <= 0L ? "0" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(this.lastCacheTime))));
            // The time prompt appears only while the user has never set the switch.
            if (hasOptionChargeSwitch(this.context)) {
                FuelLog2.logDebug(TAG, "requestAie handleAieTimePrompt ");
                this.notifier.handleAieTimePrompt(this.lastCacheTime);
            }
        }

    }

    /**
     * Moves the scheduled resume earlier when the alarm clock needs it, and only while a pause is
     * active: feature enabled, plugged, a resume time set and stop-at-80 on.
     */
    private void onAlarmChanged() {
        FuelLog2.logDebug(TAG, "onAlarmChanged");
        long tagTime = this.handler.getTime();
        FuelLog2.logDebug(TAG, "latest getTagTime:" + tagTime + " plugged is " + this.plugged);
        if (BatteryChargeUtils.isRalsaNoEnabled(this.context) && this.plugged && tagTime > 0L && BatteryChargeUtils.isHighTempStopAt80Enabled()) {
            // The alarm is in epoch milliseconds, or -1 when unset; -1 falls outside both windows,
            // so nothing changes.
            long mAlertTime = Settings.System.getLong(this.context.getContentResolver(), "alert_time", -1L);
            String nowDate = DateUtil.todayDate();
            String tomorrowDate = DateUtil.tomorrowDate();
            boolean endRalsaNo = DateUtil.isTimeInRange(mAlertTime, nowDate + " 00:00:00", nowDate + " 07:00:00") || DateUtil.isTimeInRange(mAlertTime, tomorrowDate + " 00:00:00", tomorrowDate + " 07:00:00");
            FuelLog2.logDebug(TAG, "endRalsaNo:" + endRalsaNo + " mAlertTime " + mAlertTime);
            long hourBefore = mAlertTime - 3600000L;
            // Example: resume set for 06:00 and the alarm at 06:30 gives hourBefore 05:30, which
            // is earlier, so the resume moves to 05:30; an alarm at 08:00 is outside the 00:00 to
            // 07:00 windows and is ignored.
            if (endRalsaNo && hourBefore < tagTime) {
                FuelLog2.logDebug(TAG, "latest alertTime:" + DateUtil.formatTime24h(mAlertTime));
                this.handler.schedule(hourBefore, HANDLE_MESSAGE_DELAY_ID);
                // The notification is posted only if the new resume time is still ahead.
                if (hourBefore > System.currentTimeMillis()) {
                    this.notifier.showSmartChargingNotification(true, mAlertTime);
                }

                FuelLog2.logDebug(TAG, "onAlarmChanged time is " + hourBefore + " charge time is " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(mAlertTime)));
            }
        }

    }

    /**
     * Pauses at most once per plug session. todayHasStopCharge is cleared only by
     * resetRalsaNo.
     */
    private void onBatteryChanged(Intent intent) {
        if (!this.todayHasStopCharge && this.plugged) {
            int level = intent.getIntExtra("level", 100);
            // At a full battery any stored prompt task is dropped.
            if (level == 100) {
                this.cancelPendingNotify();
            }

            boolean isCharging = BatteryChargeUtils.isRalsaNoEnabled(this.context);
            boolean smartCharging80 = BatteryChargeUtils.isHighTempStopAt80Enabled();
            boolean hasTask = this.notifier.hasPendingTask();
            // A pause needs the feature on, no stop-at-80 already active, no pending prompt, and
            // the level at the threshold. Example: with a threshold of 80, level 79 does nothing
            // and level 80 continues.
            if (isCharging && !smartCharging80 && !hasTask && this.plugged && level >= chargeThreshold) {
                int chargePlug = (new IntentWrapper(intent)).getIntExtra("plugged", 0);
                // A cached prediction of -1, or one already past, skips the pause.
                if (this.lastCacheTime > System.currentTimeMillis()) {
                    this.handleAieTimePrompt(this.lastCacheTime, level, chargePlug);
                }
            }

        }
    }

    private void onPowerConnected() {
        FuelLog2.logDebug(TAG, "onPowerConnected");
        // Clears the unplug overlay and any prompt task left from the previous session.
        NotificationUtils.cancelNotification(this.context, NotificationUtils.notificationIdQuinary);
        this.notifier.setPendingTask(null);
        String nowDate = DateUtil.todayDate();
        // Night window: 21:00 up to 23:59:59, or midnight up to 04:00, with each end exclusive as
        // in isNowBetween.
        boolean isFit = DateUtil.isNowBetween(nowDate + " 21:00:00", nowDate + " 23:59:59") || DateUtil.isNowBetween(nowDate + " 00:00:00", nowDate + " 04:00:00");
        // On devices with V3 support and the keep_soc node, a plug-in between 21:00 and midnight
        // that the state listener reports as a target long charge, with the switch not effectively
        // on, queues no request here.
        if (this.stateListener != null && BatteryChargeUtils.isRalsaNoV3Supported() && BatteryControlUtils.fileExists("/sys/class/cms_class/keep_soc") && DateUtil.isNowBetween(nowDate + " 21:00:00", nowDate + " 23:59:59") && this.stateListener.isTargetLongCharge() && !hasOptionChargeSwitchOpen(this.context)) {
            FuelLog2.logDebug(TAG, "isTargetLongCharge return v2 logic prompt hasOptionChargeSwitch is false");
        } else {
            if (isFit) {
                String chargeStopData = PrefManager.getString(this.context, NIGHT_NOTIFICATION_DATE, "0", "AIEService");
                // The night's date is taken 4 hours back so that early-morning charging counts for the previous evening
                String beforeDay = DateUtil.formatDate(System.currentTimeMillis() - 14400000L);
                // Allows only one pause per night. Example: a pause at 23:00 on the 4th stored the
                // 4th (19:00 that day), and a plug-in at 02:00 on the 5th also gives the 4th, so
                // it returns.
                if (beforeDay.equals(chargeStopData)) {
                    FuelLog2.logDebug(TAG, "onPowerConnected return same data chargeStopData is " + chargeStopData);
                    return;
                }

                // Avoids queuing a second request while one is pending; the delay is 10 s when
                // AieService.initialized is true and 65 s otherwise.
                if (!this.handler.hasMessages(MSG_START_AIE_REQUEST)) {
                    FuelLog2.logDebug(TAG, "onPowerConnected MSG_START_AIE_REQUEST delay 60s");
                    Message msg = this.handler.obtainMessage(MSG_START_AIE_REQUEST);
                    this.handler.sendMessageDelayed(msg, AieService.initialized ? 10000L : 65000L);
                } else {
                    FuelLog2.logDebug(TAG, "mHandler has same message");
                }
            }

        }
    }

    private void onPowerDisconnected() {
        // A prompt dialog must not outlive the plug session.
        if (this.batteryDialog != null && this.batteryDialog.isShowing()) {
            this.batteryDialog.dismiss();
        }

        boolean smartCharging80 = BatteryChargeUtils.isHighTempStopAt80Enabled();
        boolean isShow = true;
        FuelLog2.logDebug(TAG, "onPowerDisconnected show battery mTodayHasStopCharge is " + this.todayHasStopCharge + " hasStopCharge is " + smartCharging80);
        // The overlay is posted only when a pause actually happened this session, stop-at-80 is
        // still on and the device is locked; 80 fills the summary string.
        if (BatteryChargeUtils.isRalsaNoEnabled(this.context) && this.todayHasStopCharge && smartCharging80 && CommonUtils.isKeyguardLocked2(this.context)) {
            FuelLog2.logDebug(TAG, "onPowerDisconnected show battery remove dialog");
            NotificationUtils.sendNotificationOverlay(this.context, NotificationUtils.notificationIdQuinary, null, null, this.context.getString(CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)), this.context.getString(BatteryStrings.battery_smart_charge_long_summary, new Object[]{80}), null);
            isShow = false;
            HashMap<String, String> map = new HashMap<>();
            map.put("unplug", "1");
            VivoDataUtils.reportEvent("A314|10043", map);
        }

        // isShow is false only when that overlay was just posted, so that resetRalsaNo keeps
        // it.
        this.resetRalsaNo(isShow);
    }

    private void onScreenOn() {
        // Runs the stored prompt task; the task itself re-checks the plug and pause state.
        if (this.notifier.hasPendingTask() && BatteryChargeUtils.isRalsaNoEnabled(this.context)) {
            FuelLog2.logDebug(TAG, "onScreenOn run battery notification");
            this.notifier.run();
        }

    }

    private void onRalsaNoClosed() {
        FuelLog2.logDebug(TAG, "onRalsaNoClosed");
        this.resetRalsaNo(true);
        // Turns the stop off after the reset and reports it; awarenessFrame may still be null
        // here.
        boolean isStoppedRalsaNo = BatteryChargeUtils.setHighTempStopOff(this.context);
        RalsaNoManager.updateBatteryStatus(this.awarenessFrame, false, isStoppedRalsaNo, true);
    }

    private void onRalsaNoOpened() {
        FuelLog2.logDebug(TAG, "onRalsaNoOpened");
        NotificationUtils.cancelNotification(this.context, NotificationUtils.notificationIdQuaternary);
    }

    private void enableRalsaNo() {
        this.onRalsaNoOpened();
        BatteryChargeUtils.setRalsaNoSettings(this.context, 1);
    }

    /**
     * Applies the night pause: charging stops now and resumes one hour before the earlier of the
     * predicted unplug time and the alarm.
     */
    private void handleAieTimePrompt(Long cacheTime, int level, int chargePlug) {
        if (cacheTime <= 0L) {
            FuelLog2.logDebug(TAG, "handleAieTimePrompt invalid");
        } else {
            String nowDate = DateUtil.todayDate();
            boolean isInRangeByNow = DateUtil.isNowBetween(nowDate + " 21:00:00", nowDate + " 23:59:59") || DateUtil.isNowBetween(nowDate + " 00:00:00", nowDate + " 04:00:00");
            String tomorrowDate = DateUtil.tomorrowDate();
            boolean isInRangeByAI = DateUtil.isTimeInRange(cacheTime, nowDate + " 00:00:00", nowDate + " 07:00:00") || DateUtil.isTimeInRange(cacheTime, tomorrowDate + " 00:00:00", tomorrowDate + " 07:00:00");
            boolean isOptionChargeSwitchOpen = hasOptionChargeSwitchOpen(this.context);
            FuelLog2.logDebug(TAG, "tomorrowDate is " + tomorrowDate + " endRalsaNo is " + isInRangeByAI + " mOptimizeSwitchOn is " + isOptionChargeSwitchOpen + " chargeStatus is " + chargePlug);
            // Everything must hold: now in the night window, the prediction between 00:00 and
            // 07:00 today or tomorrow, the switch effectively on, plugged, and a plug type other
            // than the value 2.
            if (isInRangeByNow && isInRangeByAI && isOptionChargeSwitchOpen && this.plugged && chargePlug != 2) {
                long alertTime = Settings.System.getLong(this.context.getContentResolver(), "alert_time", -1L);
                FuelLog2.logDebug(TAG, "latest alertTime:" + DateUtil.formatTime24h(alertTime));
                // Example: prediction 07:00 and alarm 06:30 give 06:00 and 05:30, so the resume is
                // at 05:30; with no alarm (-1), alertTime - 3600000 is negative and 06:00 is used.
                long pauseTime = cacheTime - 3600000L;
                long chargeTime = this.earlierTime(pauseTime, alertTime - 3600000L);
                FuelLog2.logDebug(TAG, "send charge delayed time is " + chargeTime + " ai end time is " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(cacheTime)));
                this.handler.schedule(chargeTime, HANDLE_MESSAGE_DELAY_ID);
                this.setRalsaNoMode(SMART_CHARGE_STOP_CHARGING);
                // Stores the night date the same way onPowerConnected computes it, which blocks a
                // second pause that night.
                PrefManager.putString2(this.context, NIGHT_NOTIFICATION_DATE, DateUtil.formatDate(System.currentTimeMillis() - 14400000L), "AIEService");
                this.todayHasStopCharge = true;
                // Adding the hour back gives the earlier of the prediction and the alarm, which
                // the prompt shows (06:30 in the example above).
                this.scheduleNotification(chargeTime + 3600000L);
                FuelLog2.logDebug(TAG, "success delay charge on:" + nowDate);
                HashMap<String, String> map = new HashMap<>();
                map.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
                map.put("pause_value", String.valueOf(level));
                map.put("pred_tsp", String.valueOf(cacheTime));
                VivoDataUtils.reportEvent("A314|10044", map);
            }
        }

    }

    /**
     * Clears all per-session state and both messages, resumes charging and stores 0 as the stop
     * time; the unplug overlay is cancelled only when asked, the other notification always.
     */
    private void resetRalsaNo(boolean needCancelNotification) {
        this.todayHasStopCharge = false;
        this.lastCacheTime = -1L;
        this.notifier.setPendingTask(null);
        this.handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
        this.handler.cancelMessage(MSG_START_AIE_REQUEST);
        this.setRalsaNoMode(SMART_CHARGE_DISABLE);
        BatteryChargeUtils.saveAieNightStopTime(this.context, 0L);
        this.cancelPendingNotify();
        if (needCancelNotification) {
            NotificationUtils.cancelNotification(this.context, NotificationUtils.notificationIdQuinary);
        }

        NotificationUtils.cancelNotification(this.context, NotificationUtils.notificationIdQuaternary);
    }

    private void setRalsaNoMode(String mode) {
        this.switchRalsaNoState(mode, true);
    }

    /**
     * execute only gates the RalsaNoManager update. In the CONTINUE case the delayed message
     * is still cancelled and the event is still reported.
     */
    private void switchRalsaNoState(String mode, boolean execute) {
        boolean isStoppedRalsaNo;
        switch (mode) {
            // Turns the stop off, drops the scheduled resume and reports the restart with the
            // current capacity.
            case SMART_CHARGE_CONTINUE_CHARGING:
                isStoppedRalsaNo = BatteryChargeUtils.setHighTempStopOff(this.context);
                VLog.d(TAG, "setSmartChargingContinue removeMessages HANDLE_MESSAGE_DELAY_ID");
                this.handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
                HashMap<String, String> map = new HashMap<>();
                map.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
                map.put("restart_value", String.valueOf(CommonUtils.getBatteryCapacity(this.context)));
                VivoDataUtils.reportEvent("A314|10045", map);
                if (execute) {
                    RalsaNoManager.updateBatteryStatus(this.awarenessFrame, false, isStoppedRalsaNo, true);
                }
                break;
            case SMART_CHARGE_STOP_CHARGING:
                VLog.d(TAG, "stop battery charge");
                // Its result is passed to RalsaNoManager as the stopped flag.
                isStoppedRalsaNo = BatteryChargeUtils.resetHighTempStopLevel(this.context);
                if (execute) {
                    RalsaNoManager.updateBatteryStatus(this.awarenessFrame, true, isStoppedRalsaNo, true);
                }
                break;
            // Only resumes charging; RalsaNoManager is not updated in this case.
            case SMART_CHARGE_DISABLE:
                VLog.d(TAG, "resetSmartChargeV3");
                BatteryControlUtils.resumeCharge();
        }

    }

    private void cancelPendingNotify() {
        this.notifier.setPendingTask(null);
    }

    /**
     * Stores the prompt as a task instead of showing it now; the task re-checks plugged and
     * stop-at-80 because it may run much later.
     */
    private void scheduleNotification(long chargeTime) {
        this.notifier.setPendingTask(() -> {
            if (this.plugged && BatteryChargeUtils.isHighTempStopAt80Enabled()) {
                FuelLog2.logDebug(TAG, "generate show Notification");
                if (CommonUtils.isKeyguardLocked2(this.context)) {
                    FuelLog2.logDebug(TAG, "generate generateNotification show Notification inLockScreenMode");
                    this.notifier.showSmartChargingNotification(true, chargeTime);
                } else {
                    FuelLog2.logDebug(TAG, "generate generateNotification show dialog");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                    // The hour picks the AM or PM string, since the 12-hour format carries no
                    // marker. Example: 06:30 gives hour 6 and the AM string.
                    int hourOfDay = DateUtil.getHourOfDay(chargeTime);
                    String timePrompt = DateUtil.formatTime12h(chargeTime);
                    String message;
                    if (hourOfDay < 12) {
                        message = String.format(this.context.getString(BatteryStrings.battery_charging_am), timePrompt);
                    } else {
                        message = String.format(this.context.getString(BatteryStrings.battery_charging_pm), timePrompt);
                    }

                    String spannableString = this.context.getString(BatteryStrings.battery_smart_charge_notify_summary, String.format("%d%%", 80), message);
                    // OK and cancel both report is_click 0 and post the lock-screen notification;
                    // the positive button reports 1 and resumes charging at once.
                    alertDialogBuilder.setTitle(this.context.getString(CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title))).setMessage(spannableString).setNegativeButton(BatteryStrings.power_save_ok, (dialog, which) -> {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("is_click", "0");
                        VivoDataUtils.reportEvent("A314|10042", map);
                        if (this.plugged) {
                            this.notifier.showSmartChargingNotification(true, chargeTime);
                            FuelLog2.logDebug(TAG, "show alertDialog negative click");
                        }

                    }).setOnCancelListener((dialog) -> {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("is_click", "0");
                        VivoDataUtils.reportEvent("A314|10042", map);
                        if (this.plugged) {
                            this.notifier.showSmartChargingNotification(true, chargeTime);
                            FuelLog2.logDebug(TAG, "show alertDialog negative click");
                        }

                    }).setPositiveButton(this.context.getString(BatteryStrings.battery_smart_prompt_charge_action_now), (dialog, which) -> {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("is_click", "1");
                        VivoDataUtils.reportEvent("A314|10042", map);
                        if (this.plugged) {
                            FuelLog2.logDebug(TAG, "show alertDialog positive click");
                            this.switchRalsaNoState(SMART_CHARGE_CONTINUE_CHARGING, true);
                        }

                    });
                    // The reference lets onPowerDisconnected dismiss the dialog after an unplug.
                    this.batteryDialog = alertDialogBuilder.create();
                    this.batteryDialog.getWindow().setType(2003);
                    this.batteryDialog.show();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("is_expo", "1");
                    VivoDataUtils.reportEvent("A314|10041", map);
                }
            }

        });
        // With the screen already on, the prompt runs at once; otherwise it waits for SCREEN_ON.
        if (CommonUtils.isScreenInteractive(this.context)) {
            this.onScreenOn();
        }

    }

    /**
     * A non-positive first time gives -1; a non-positive second time is ignored. Example: (05:00,
     * -3600001) returns 05:00, and (05:00, 04:30) returns 04:30.
     */
    private long earlierTime(long time1, long time2) {
        if (time1 <= 0L) {
            return -1L;
        } else if (time2 <= 0L) {
            return time1;
        } else {
            return Math.min(time1, time2);
        }
    }

    public void dispatchMessage(@NonNull Message msg) {
        // Only the request message is handled; every other message is ignored.
        if (msg.what == MSG_START_AIE_REQUEST) {
            FuelLog2.logDebug(TAG, "onPowerConnected handleMessage MSG_START_AIE_REQUEST");
            this.requestPredictTime((aiePredictTime) -> this.onPredictTime(aiePredictTime));
        }

    }

    /**
     * Runs a synchronous request on the calling thread, the main thread when reached from
     * dispatchMessage. The reply's data is parsed as JSON, its abilityId must echo the request,
     * and params.predictTime goes to the consumer.
     */
    public void requestPredictTime(Consumer<Long> consumer) {
        if (this.awarenessFrame != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("abilityId", "1000-FF000203");
                ResponseResult result = this.awarenessFrame.syncRequest(params.toString());
                VLog.d(TAG, "requestAie result is " + (result != null ? result.getMsg() : "empty"));
                if (result != null) {
                    String resValue = result.getData();
                    JSONObject resJson = new JSONObject(resValue);
                    VLog.d(TAG, "data is " + resValue);
                    String abilityId = resJson.getString("abilityId");
                    if ("1000-FF000203".equals(abilityId)) {
                        JSONObject params1 = resJson.getJSONObject("params");
                        Long predictTime = params1.getLong("predictTime");
                        consumer.accept(predictTime);
                    }
                } else {
                    VLog.d(TAG, "data is null");
                }
            } catch (Exception ex) {
                // Any failure, such as a missing key or invalid JSON, is reported and logged, and
                // execution then goes on to the final -1.
                VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 2, 0, "10018_20", "10018_20_1");
                FuelLog2.logError(TAG, ex.getMessage());
            }
        } else {
            VLog.d(TAG, "requestAie failed ,inited false or frame == null");
        }

        // Runs after every path, including a success, so the consumer gets -1 last; onPredictTime
        // drops it because it is not in the future.
        consumer.accept(-1L);
    }

    public void setStateListener(RalsaNoManager stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void dispatchAiResult(int resultCode, String message, int status, ApiStat stat, Object... args) {
        // Only code 200 sets the frame; until then requestPredictTime only sends -1.
        if (resultCode == 200) {
            this.awarenessFrame = (AwarenessFrame) AISdkManager.useAwareness();
        } else {
            VLog.d(TAG, "SDK init failed, resultCode:" + resultCode);
        }

    }

    @Override
    public void onServiceDestroy() {
        VLog.d(TAG, "onServiceDestroyed");
        if (this.handler != null) {
            // Drops every queued message and callback, including the scheduled resume and a
            // pending request.
            this.handler.removeCallbacksAndMessages((Object) null);
        }

        if (this.notifier != null) {
            this.notifier.setPendingTask(null);
        }

        if (this.chargeSwitchObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(this.chargeSwitchObserver);
            this.chargeSwitchObserver = null;
        }

        this.awarenessFrame = null;
    }

    @Override
    public String[] getActions() {
        // Registers no extra actions.
        return new String[0];
    }

    @Override
    public void onServiceCreate() {
        FuelLog2.logDebug(TAG, "onServiceCreated");
        // A null receiver returns the current sticky battery status without registering; feeding
        // it in sets plugged before any live broadcast arrives.
        Intent intent = this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (intent != null) {
            this.receiver.onReceive(this.context, intent);
        }

        if (!BatteryControlUtils.isKeepSocWritable()) {
            FuelLog2.logDebug(TAG, "unable to write file return");
            VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 2, 0, "10018_22", "10018_22_1");
        }

    }

    @Override
    public void onReceive(Intent intent) {
        this.receiver.onReceive(this.context, intent);
    }

    /**
     * Single dispatcher for the sticky intent and for intents passed to onReceive.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "android.intent.action.ACTION_POWER_CONNECTED":
                    AieServiceCompat.this.plugged = true;
                    AieServiceCompat.this.onPowerConnected();
                    break;
                case "android.intent.action.ACTION_POWER_DISCONNECTED":
                    FuelLog2.logDebug(TAG, "receive action ACTION_POWER_DISCONNECTED");
                    AieServiceCompat.this.plugged = false;
                    AieServiceCompat.this.onPowerDisconnected();
                    // Runs after the reset so the AIE stop flag is cleared for the next session.
                    BatteryChargeUtils.setAieStopCharge(AieServiceCompat.this.context, false);
                    break;
                case "android.intent.action.SCREEN_ON":
                    AieServiceCompat.this.onScreenOn();
                    break;
                case "android.intent.action.BATTERY_CHANGED":
                    // A missing plugged extra counts as AC, so it is treated as plugged.
                    AieServiceCompat.this.plugged = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC) != 0;
                    AieServiceCompat.this.onBatteryChanged(intent);
                    break;
                case "android.intent.action.TIME_TICK":
                    // Resume charging once the scheduled pause has run out
                    if (AieServiceCompat.this.handler.isMessageDue(HANDLE_MESSAGE_DELAY_ID)) {
                        VLog.d(TAG, "handleMessage 28675 time is " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
                        AieServiceCompat.this.switchRalsaNoState(SMART_CHARGE_CONTINUE_CHARGING, false);
                        NotificationUtils.cancelNotification(AieServiceCompat.this.context, NotificationUtils.notificationIdQuinary);
                        AieServiceCompat.this.handler.cancelMessage(HANDLE_MESSAGE_DELAY_ID);
                    }
                    break;
                case "com.iqoo.powersaving.ralsaNo.v2.continue":
                    FuelLog2.logDebug(TAG, "NOTIF_ID_SMART_AIE_CHARGE_CONTINUE_ACTION true");
                    // The continue action resumes charging now and clears the stored stop time and
                    // both related notifications.
                    AieServiceCompat.this.setRalsaNoMode(SMART_CHARGE_CONTINUE_CHARGING);
                    BatteryChargeUtils.saveAieNightStopTime(AieServiceCompat.this.context, 0L);
                    NotificationUtils.cancelNotification(AieServiceCompat.this.context, NotificationUtils.notificationIdQuinary);
                    NotificationUtils.cancelNotification(AieServiceCompat.this.context, NotificationUtils.notificationIdSecondary);
                    break;
                case "com.iqoo.powersaving.ralsaNo.v2.open":
                    AieServiceCompat.this.enableRalsaNo();
                    break;
                // Both alarm actions share the same reschedule check.
                case "android.app.action.NEXT_ALARM_CLOCK_CHANGED":
                case "android.intent.action.ALARM_CHANGED":
                    FuelLog2.logDebug(TAG, "receive change action " + action);
                    AieServiceCompat.this.onAlarmChanged();
                    break;
                default:
                    break;
            }

        }
    };
}

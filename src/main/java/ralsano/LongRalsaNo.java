/*
 * Pauses charging at 80% when the AIE reply allows it, tells the user with a notification, and
 * lets the user resume. onRequestResult stores the reply's stop flag. onBatteryChanged, while
 * plugged and from 8 o'clock on, calls sendActionResult at level 80 or more unless today's fatigue
 * count is used up. sendActionResult turns the stop on, reports it to the listener and shows the
 * notification, holding the overlay until unlock while the screen is locked. onRestart resumes
 * charging, bumps the fatigue count that all instances share and arms mPeriodRunnable, which later
 * battery changes run to stop again one day on.
 */
package ralsano;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import common.BatteryStrings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

import battery.BatteryDelayQueue;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.NotificationUtils;
import app.util.VivoDataUtils;

import vivo.util.VLog;

/**
 * 长寿命充电停充逻辑
 */
public class LongRalsaNo extends BaseChargeStrategy {

    private static final String TAG = "LongRalsaNoImpl";
    private static final int NOTIF_ID_SMART_AIE_CHARGE_MSG = 4097;
    /**
     * Main-looper handler passed to sendNotificationOverlay. When a NOTIF_ID_SMART_AIE_CHARGE_MSG
     * message reaches it, it replaces the secondary notification with the plain version carrying
     * the same texts. continueCharge, onPause and onPowerDisconnected remove any such pending
     * message.
     */
    private final Handler notifyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == NOTIF_ID_SMART_AIE_CHARGE_MSG) {
                FuelLog2.logDebug(TAG, "NOTIF_ID_SMART_AIE_CHARGE_MSG send notification");
                // Cancelling first makes the re-sent notification replace the overlay rather than
                // sit beside it.
                NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
                NotificationUtils.sendNotification(context, NotificationUtils.notificationIdSecondary, "com.iqoo.powersaving.ralsaNo.open", context.getString(BatteryStrings.battery_smart_prompt_charge_action_now),
                        context.getString(CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)),
                        context.getString(BatteryStrings.battery_smart_charge_long_prompt, 80));
            }
        }
    };
    // 疲劳度记录：记录时间与次数
    private static Pair<Long, Byte> fatigueRecord = new Pair<>(-1L, (byte) -1);
    /**
     * Last "result" read from an AIE reply. Only onRequestResult writes it, and unplugging does
     * not clear it.
     */
    private boolean stopCharging = false;
    /**
     * Gate for onBatteryChanged: true runs the stop checks, false only gives mPeriodRunnable a
     * chance. It starts from the feature switch, and sendActionResult sets it false so a cycle
     * sends one stop.
     */
    private boolean ralsaNoAllowed;


    @Override
    public void onPause() {
        // The pending resend is dropped only when the switch is off, but the visible notification
        // is cancelled either way.
        if (!BatteryChargeUtils.isRalsaNoEnabled(context)) {
            notifyHandler.removeMessages(NOTIF_ID_SMART_AIE_CHARGE_MSG);
        }
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
    }

    /**
     * Set by onRestart and cleared when it fires or on unplug. While it is non-null and
     * ralsaNoAllowed is false, every battery change runs it.
     */
    private Runnable mPeriodRunnable = null;

    /**
     * Clears all user-facing traces of a stop: the pending resend, the secondary notification and
     * any overlay still queued for unlock.
     */
    private void continueCharge() {
        VLog.d(TAG, "continueCharge");
        notifyHandler.removeMessages(NOTIF_ID_SMART_AIE_CHARGE_MSG);
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
        pendingTask.clear();
    }

    /**
     * Runnables queued while the keyguard is locked. onResume runs and clears them; continueCharge
     * and onPowerDisconnected drop them unrun.
     */
    private final BatteryDelayQueue<Runnable> pendingTask = new BatteryDelayQueue<>();

    /**
     * result is the value resetHighTempStopLevel returned in sendActionResult, so when it is false
     * no notification is shown.
     */
    private void stopCharge(boolean result) {
        if (!result) {
            FuelLog2.logDebug(TAG, "stopCharge false return");
            return;
        }
        if (plugged) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time because a queued runnable may run after the
                    // charger was pulled.
                    if (plugged) {
                        FuelLog2.logDebug(TAG, "sendNotificationOverlay runnable");
                        NotificationUtils.sendNotificationOverlay(context, NotificationUtils.notificationIdSecondary,
                                "com.iqoo.powersaving.ralsaNo.open", context.getString(BatteryStrings.battery_smart_prompt_charge_action_now),
                                context.getString(CommonUtils.chooseValue(
                                        BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)),
                                context.getString(BatteryStrings.battery_smart_charge_long_prompt, 80), notifyHandler);
                    } else {
                        FuelLog2.logDebug(TAG, "sendNotificationOverlay mPlugged false");
                    }
                }
            };
            // While locked, the plain notification is shown now and the overlay waits in
            // pendingTask for onResume. When unlocked, the overlay is shown at once.
            if (CommonUtils.isKeyguardLocked2(context)) {
                FuelLog2.logDebug(TAG, "sendNotification isInLockScreenMode true");

                NotificationUtils.sendNotification(context, NotificationUtils.notificationIdSecondary, "com.iqoo.powersaving.ralsaNo.open",
                        context.getString(BatteryStrings.battery_smart_prompt_charge_action_now),
                        context.getString(CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)),
                        context.getString(BatteryStrings.battery_smart_charge_long_prompt, 80));
                //解锁后再显示悬浮通知
                pendingTask.push(runnable);
            } else {
                FuelLog2.logDebug(TAG, "sendNotificationOverlay");
                runnable.run();
            }
        } else {
            FuelLog2.logDebug(TAG, "mPlugged is false");
        }
    }


    @Override
    public void onBatteryChanged(Intent intent) {
        // After a stop, or when the switch was off at construction, only the period runnable gets
        // a chance to stop again.
        if (!ralsaNoAllowed) {
            if (mPeriodRunnable != null) {
                mPeriodRunnable.run();
            }
            return;
        }
        if (!plugged) {
            FuelLog2.logDebug(TAG, "onBatteryChanged !mPlugged");
            return;
        }
        // A missing level reads as -1, which is below 80 and so never triggers a stop.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        FuelLog2.logDebug(TAG, "onBatteryChanged level:" + level);
        // Before 8 o'clock nothing is sent.
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hourOfDay < 8 || hourOfDay > 24) {
            FuelLog2.logDebug(TAG, "time is : " + hourOfDay + " unmeet return");
            return;
        }
        FuelLog2.logDebug(TAG, "isStopCharge: " + stopCharging);
        if (stopCharging) {
            FuelLog2.logDebug(TAG, "registerOnBattery");
            // Example: stopCharging true, level 82, fatigue count 1 today, so the stop is sent. At
            // level 79, or with count 2, nothing is sent and the next battery change checks again.
            if (level >= 80 && !isMaxFatigue()) {
                sendActionResult();
            } else {
                ralsaNoAllowed = true;
            }
        }
    }

    /**
     * A stop already in effect is not sent again. Clearing ralsaNoAllowed first keeps later
     * battery changes from repeating it.
     */
    private void sendActionResult() {
        if (BatteryChargeUtils.isHighTempStopAt80Enabled()) {
            FuelLog2.logDebug(TAG, "sendActionResult ralsaNo has been send");
            return;
        }
        ralsaNoAllowed = false;
        FuelLog2.logDebug(TAG, "sendActionResult success");
        // Its result goes to the listener as the second flag and to stopCharge, which shows a
        // notification only when it is true.
        boolean continueCharge = BatteryChargeUtils.resetHighTempStopLevel(context);
        // The service forwards these three flags unchanged to
        // AieChargeUtil.updateAieBatteryStatus.
        listener.onChargeResult(true, continueCharge, true);
        HashMap<String, String> params = new HashMap<>();
        params.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
        // 80 matches the level threshold in onBatteryChanged and the number put into the
        // notification text.
        params.put("pause_value", String.valueOf(80));
        params.put("pred_tsp", "-1");
        VivoDataUtils.reportEvent("A314|10044", params);
        stopCharge(continueCharge);
    }

    public LongRalsaNo(Context context, ChargeStateListener listener) {
        super(context, listener);
        // Read once, so a switch change after construction does not change this gate.
        ralsaNoAllowed = BatteryChargeUtils.isRalsaNoEnabled(context);
    }


    @Override
    public void onRequestResult(JSONObject jsonObject) {
        try {
            // getBoolean throws if "result" is missing or not a boolean. The catch then logs it
            // and keeps the previous value.
            stopCharging = jsonObject.getBoolean("result");
            VLog.d(TAG, "requestAie success, result = " + stopCharging);
        } catch (Exception e) {
            VLog.e(TAG, "initParams error " + e.getMessage());
        }
    }

    /**
     * Runs the overlays that stopCharge queued while locked, then clears the queue so each one
     * shows once.
     */
    @Override
    public void onResume() {
        //解锁后执行待处理的任务
        pendingTask.executeOnceAndClear(new Consumer<Runnable>() {
            @Override
            public void accept(Runnable runnable) {
                runnable.run();
            }
        }, true);
    }

    @Override
    public void onRestart() {
        // Order matters: updateFatigue stamps the record with the current time, and
        // mPeriodRunnable measures its one-day wait from that stamp. setRalsaNoEnabled then turns
        // the stop off and clears the notification and queued overlays. ralsaNoAllowed is left as
        // it was (false after a stop), so later battery changes go to mPeriodRunnable.
        updateFatigue();
        createPeriodRunnable();
        setRalsaNoEnabled();
        HashMap<String, String> params = new HashMap<>();
        params.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
        params.put("restart_value", String.valueOf(CommonUtils.getBatteryCapacity(context)));
        VivoDataUtils.reportEvent("A314|10045", params);
    }

    @Override
    public void onPowerDisconnected(Intent intent) {
        // Dropping the period runnable means a reconnect starts without the one-day retry.
        // stopCharging and the static fatigue record survive the unplug.
        mPeriodRunnable = null;
        pendingTask.clear();
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
        notifyHandler.removeMessages(NOTIF_ID_SMART_AIE_CHARGE_MSG);
        pendingTask.clear();
    }


    /**
     * fatigueRecord is static, so every instance shares the count and it outlives strategy
     * replacement. A record from another day counts as not tired. Example: three onRestart calls
     * today give counts 0, 1 and 2, and from then on this returns true until the day changes.
     */
    public boolean isMaxFatigue() {
        FuelLog2.logDebug(TAG, "isMaxFatigue times is " + String.valueOf(fatigueRecord.second));
        if (meetOtherDay()) {
            FuelLog2.logDebug(TAG, "meetOtherDay is true");
            return false;
        }
        return fatigueRecord.second >= 2;
    }

    /**
     * 没有记录或记录不在今天时返回true，记录不在今天时同时重置记录
     */
    private boolean meetOtherDay() {
        // A time of 0 or less means no record. A record from another day is reset to
        // a count of -1.
        long recordTime = fatigueRecord.first;
        if (recordTime <= 0L) {
            return true;
        }
        Calendar recordCalendar = Calendar.getInstance();
        recordCalendar.setTimeInMillis(recordTime);
        Calendar today = Calendar.getInstance();
        if (recordCalendar.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                || recordCalendar.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
            // The reset stores today's time with a count of -1, so the next updateFatigue takes
            // the same-day branch and raises it to 0.
            fatigueRecord = new Pair<>(System.currentTimeMillis(), (byte) -1);
            return true;
        }
        return false;
    }


    public void updateFatigue() {
        // The first update of a day starts at 0, and later ones add one until the count reaches 5.
        if (meetOtherDay()) {
            fatigueRecord = new Pair<>(System.currentTimeMillis(), (byte) 0);
        } else if (fatigueRecord.second < 5) {
            byte times = (byte) (fatigueRecord.second + 1);
            fatigueRecord = new Pair<>(System.currentTimeMillis(), times);
        }
    }


    public void setRalsaNoEnabled() {
        FuelLog2.logDebug(TAG, "setSmartChangeEnabled continueCharge");
        // The result of setHighTempStopOff goes to the listener as the second flag, with charging
        // false.
        boolean continueCharge = BatteryChargeUtils.setHighTempStopOff(context);
        if (listener != null) {
            listener.onChargeResult(false, continueCharge, true);
        }
        continueCharge();
    }

    public void createPeriodRunnable() {
        mPeriodRunnable = new Runnable() {
            @Override
            public void run() {
                // 距上次记录满一天后再次停充
                if (System.currentTimeMillis() - fatigueRecord.first >= 86400000L) {
                    // Reached from onBatteryChanged without its plug, hour, level and fatigue
                    // checks. sendActionResult still returns early when a stop is already active,
                    // and stopCharge still checks plugged.
                    sendActionResult();
                    VLog.d(TAG, "mPeriodRunnable run");
                    // Cleared whether or not a stop was sent, so each onRestart arms at most one
                    // retry.
                    mPeriodRunnable = null;
                }
            }
        };
    }
}

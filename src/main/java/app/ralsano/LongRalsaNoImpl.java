/*
 * A charge strategy that stops charging at 80 percent while the device is plugged in, from hour 8
 * onward. It does so only if the frame's result allowed a stop and the daily restart limit has not
 * been reached. A stop goes through sendActionResult, which flags it in ChargeSettings, tells the
 * listener and shows a prompt. onRalsaNoRestart counts against the static daily record, resumes
 * charging and arms a runnable that stops again once 24 hours have passed. Prompts raised on the
 * lock screen are queued and replayed on user present, and unplugging drops all pending work.
 */
package app.ralsano;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.common.ResourceIds;

import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.Logger;
import app.report.NotificationHelper;

import app.util.RunnableQueue;

import java.util.Calendar;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

import vivo.util.VLog;

public class LongRalsaNoImpl extends BaseChargeStrategy {
    private static final String TAG = "LongRalsaNoImpl";
    private static final int MSG_SMART_NOTIFICATION = 4097;
    private static final String SMART_CHARGE_DEFAULT_VALUE = "80%";
    private static final int RECHARGE_TIMES_DAY = 2;
    private static final int RECHARGE_TIMES_MAX = 5;

    /**
     * Main-looper handler that is handed to the overlay call. A MSG_SMART_NOTIFICATION message
     * replaces any shown prompt with the standard notification, and removeMessages elsewhere
     * withdraws a pending one.
     */
    private final Handler notifyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_SMART_NOTIFICATION) {
                Logger.debug("LongRalsaNoImpl", "NOTIF_ID_SMART_AIE_CHARGE_MSG send notification");
                NotificationHelper.cancel(LongRalsaNoImpl.this.context, NotificationHelper.NOTIF_ID_SMART_AIE_CHARGE);
                // The action string matches the broadcast that RalsaNoService routes to
                // onRalsaNoRestart.
                NotificationHelper.sendNotification(
                        LongRalsaNoImpl.this.context,
                        NotificationHelper.NOTIF_ID_SMART_AIE_CHARGE,
                        "com.iqoo.powersaving.ralsaNo.open",
                        context.getString(ResourceIds.battery_smart_prompt_charge_action),
                        context.getString(ResourceIds.battery_smart_prompt_title, new Object[]{SMART_CHARGE_DEFAULT_VALUE}),
                        context.getString(ResourceIds.battery_smart_prompt_content, new Object[]{SMART_CHARGE_DEFAULT_VALUE})
                );
            }

        }
    };
    // Time of the last record and how often charging was restarted that day.
    private static Pair<Long, Byte> chargeRecord = new Pair(-1L, (byte) -1);
    /**
     * Gate for onBatteryChanged. True lets the level check run, while false (after a stop) sends
     * battery updates to periodicRunnable instead. It starts from the optimize-charge setting at
     * construction.
     */
    private boolean canCharge = false;
    /**
     * The last boolean taken from the frame's result. Until one arrives, the level check never
     * stops charging.
     */
    private boolean stopCharge = false;
    /**
     * Armed by schedulePeriodicCheck, and cleared once it fires or on unplug.
     */
    private Runnable periodicRunnable = null;
    /**
     * Holds overlay prompts deferred while the lock-screen check reports true; onUserPresent
     * replays them.
     */
    private final RunnableQueue<Runnable> runQueue = new RunnableQueue<>();

    public LongRalsaNoImpl(Context context, StrategyListener strategyListener) {
        super(context, strategyListener);
        canCharge = ChargeSettings.isOptimizeChargeEnabled(this.context);
    }

    /**
     * Undoes only the prompt side of a stop: the pending message, the shown notification and any
     * deferred overlay. It does not touch charging itself.
     */
    private void continueCharge() {
        VLog.d(TAG, "continueCharge");
        notifyHandler.removeMessages(MSG_SMART_NOTIFICATION);
        NotificationHelper.cancel(context, NotificationHelper.NOTIF_ID_SMART_AIE_CHARGE);
        runQueue.clear();
    }

    /**
     * Prompts only when the stop call returned true and the device is plugged in. Off the lock
     * screen the overlay shows at once. On it, a standard notification goes out now and the
     * overlay is queued for the next user present.
     */
    private void sendNotification(boolean stopChargeResult) {
        if (!stopChargeResult) {
            Logger.debug(TAG, "stopCharge false return");
            return;
        }
        if (this.plugged) {
            Runnable sendNotification = new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time, because a queued runnable may run after the
                    // charger was removed.
                    if (LongRalsaNoImpl.this.plugged) {
                        Logger.debug(TAG, "sendNotificationOverlay runnable");
                        NotificationHelper.sendNotificationOverlay(LongRalsaNoImpl.this.context,
                                NotificationHelper.NOTIF_ID_SMART_AIE_CHARGE,
                                "com.iqoo.powersaving.ralsaNo.open",
                                context.getString(ResourceIds.battery_smart_prompt_charge_action),
                                context.getString(ResourceIds.battery_smart_prompt_title, new Object[]{SMART_CHARGE_DEFAULT_VALUE}),
                                context.getString(ResourceIds.battery_smart_prompt_content, new Object[]{SMART_CHARGE_DEFAULT_VALUE}),
                                notifyHandler
                        );
                    } else {
                        Logger.debug(TAG, "sendNotificationOverlay mPlugged false");
                    }

                }
            };
            if (!BackgroundExecutor.isInLockScreenMode(this.context)) {
                Logger.debug(TAG, "sendNotificationOverlay");
                sendNotification.run();
            } else {
                Logger.debug(TAG, "sendNotification isInLockScreenMode true");
                NotificationHelper.sendNotification(this.context,
                        NotificationHelper.NOTIF_ID_SMART_AIE_CHARGE,
                        "com.iqoo.powersaving.ralsaNo.open",
                        context.getString(ResourceIds.battery_smart_prompt_charge_action),
                        context.getString(ResourceIds.battery_smart_prompt_title, new Object[]{SMART_CHARGE_DEFAULT_VALUE}),
                        context.getString(ResourceIds.battery_smart_prompt_content, new Object[]{SMART_CHARGE_DEFAULT_VALUE})
                );
                runQueue.add(sendNotification);
            }
        } else {
            Logger.debug(TAG, "mPlugged is false");
        }

    }

    /**
     * Returns true when there is no record yet or the record's calendar day differs from today. A
     * day is keyed as year * 1000 + day of year, which stays unique because day of year is at most
     * 366; day 45 of year Y gives Y*1000+45. On a day change the record is reset to now with count
     * -1, but an absent record (time <= 0) is left as it is.
     */
    private boolean checkNewDay() {
        long startTime = ((Long) chargeRecord.first).longValue();
        if (startTime <= 0L) {
            return true;
        } else {
            Calendar beforeCal = Calendar.getInstance();
            beforeCal.setTimeInMillis(startTime);
            int beforeDate = beforeCal.get(Calendar.YEAR) * 1000 + beforeCal.get(Calendar.DAY_OF_YEAR);
            Calendar afterCal = Calendar.getInstance();
            int afterDate = afterCal.get(Calendar.YEAR) * 1000 + afterCal.get(Calendar.DAY_OF_YEAR);
            if (beforeDate != afterDate) {
                chargeRecord = new Pair(System.currentTimeMillis(), (byte) -1);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Performs the stop once; if ChargeSettings already reports a smart stop, it does nothing.
     * Otherwise it clears canCharge so later battery updates go to periodicRunnable, sets the stop
     * flag and tells the listener to stop with immediately set. It then reports the pause with a
     * fixed value of 80 and prompts only if setSmartChargingStop returned true.
     */
    private void sendActionResult() {
        if (ChargeSettings.isSmartStopCharging()) {
            Logger.debug(TAG, "sendActionResult ralsaNo has been send");
        } else {
            canCharge = false;
            Logger.debug(TAG, "sendActionResult success");
            boolean doReCharge = ChargeSettings.setSmartChargingStop(this.context);
            listener.onChargeStateChanged(true, doReCharge, true);
            HashMap<String, String> eventParams = new HashMap<>();
            eventParams.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
            eventParams.put("pause_value", String.valueOf(80));
            eventParams.put("pred_tsp", String.valueOf(-1));
            EventReporter.reportEvent("A314|10044", eventParams);
            sendNotification(doReCharge);
        }
    }

    @Override
    public void onSettingsChanged() {
        // The pending notification message is withdrawn only when the feature is off, but the
        // shown prompt is cancelled on every settings change.
        if (!ChargeSettings.isOptimizeChargeEnabled(this.context)) {
            notifyHandler.removeMessages(MSG_SMART_NOTIFICATION);
        }
        NotificationHelper.cancel(context, NotificationHelper.NOTIF_ID_SMART_AIE_CHARGE);
    }

    @Override
    public void onBatteryChanged(Intent intent) {
        // Battery updates take one of two paths. With canCharge set, a stop is considered;
        // otherwise only the armed periodic runnable gets a chance to fire.
        if (canCharge) {
            if (!plugged) {
                Logger.debug(TAG, "onBatteryChanged !mPlugged");
            } else {
                int level = intent.getIntExtra("level", -1);
                Logger.debug(TAG, "onBatteryChanged level:" + level);
                int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (time >= 8 && time <= 24) {
                    Logger.debug(TAG, "isStopCharge: " + stopCharge);
                    if (stopCharge) {
                        Logger.debug(TAG, "registerOnBattery");
                        // Example: at level 82 with fewer than two restarts counted today, the
                        // stop runs. At level 79, or after the third restart today, it waits for a
                        // later update.
                        if (level >= 80 && !isMaxFatigue()) {
                            sendActionResult();
                        } else {
                            canCharge = true;
                        }
                    }

                } else {
                    Logger.debug(TAG, "time is : " + time + " unmeet return");
                }
            }
        } else {
            if (periodicRunnable != null) {
                periodicRunnable.run();
            }

        }
    }

    @Override
    public void onRequestAieResult(JSONObject jsonObject) {
        try {
            // A missing or non-boolean result leaves stopCharge at its previous value.
            stopCharge = jsonObject.getBoolean("result");
            VLog.d(TAG, "requestAie success, result = " + stopCharge);
        } catch (Exception e) {
            VLog.e(TAG, "initParams error " + e.getMessage());
        }

    }

    @Override
    public void onUserPresent() {
        // Runs every deferred overlay prompt; each one rechecks plugged before showing.
        runQueue.consumeAll(new Consumer<Runnable>() {
            @Override
            public void accept(Runnable runnable) {
                runnable.run();
            }
        }, true);
    }

    @Override
    public void onRalsaNoRestart() {
        // Order matters. The fatigue record is updated first, which moves its time to now unless
        // the count is already at the cap, so the periodic runnable measures 24 hours from this
        // restart. Charging is then resumed and prompts are cleared.
        this.updateFatigueRecord();
        this.schedulePeriodicCheck();
        this.setRalsaNoEnabled();
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
        eventParams.put("restart_value", String.valueOf(BackgroundExecutor.getBatteryLevel(this.context)));
        EventReporter.reportEvent("A314|10045", eventParams);
    }

    @Override
    public void onPowerDisconnected(Intent intent) {
        // Drops everything tied to this charging session so that nothing fires after unplug.
        periodicRunnable = null;
        runQueue.clear();
        NotificationHelper.cancel(context, NotificationHelper.NOTIF_ID_SMART_AIE_CHARGE);
        notifyHandler.removeMessages(MSG_SMART_NOTIFICATION);
        runQueue.clear();
    }

    /**
     * True once the same day holds a count of 2 or more, that is after the day's third restart. A
     * new day or an empty record gives false, and checkNewDay may reset the record as a side
     * effect.
     */
    public boolean isMaxFatigue() {
        Logger.debug(TAG, "isMaxFatigue times is " + String.valueOf(chargeRecord.second));
        boolean meetOtherDay = this.checkNewDay();
        if (meetOtherDay) {
            Logger.debug(TAG, "meetOtherDay is true");
            return false;
        } else {
            return chargeRecord.second >= RECHARGE_TIMES_DAY;
        }
    }

    /**
     * Counts restarts per day in the static record, which every instance created in the process
     * shares. A new day or empty record starts at 0. Later restarts the same day add 1 up to
     * RECHARGE_TIMES_MAX and move the time to now; at the cap the record is left unchanged.
     * Example: three restarts in one day give counts 0, 1 and 2.
     */
    public void updateFatigueRecord() {
        if (this.checkNewDay()) {
            chargeRecord = new Pair(System.currentTimeMillis(), (byte) 0);
        } else {
            if (chargeRecord.second < RECHARGE_TIMES_MAX) {
                byte times = (byte) (chargeRecord.second + 1);
                chargeRecord = new Pair(System.currentTimeMillis(), times);
            }

        }
    }

    /**
     * Clears the smart stop and tells the listener to resume (stop false), passing on what
     * setSmartChargingContinue returned. It then removes prompts.
     */
    public void setRalsaNoEnabled() {
        Logger.debug(TAG, "setSmartChangeEnabled continueCharge");
        boolean reCharge = ChargeSettings.setSmartChargingContinue(this.context);
        if (this.listener != null) {
            this.listener.onChargeStateChanged(false, reCharge, true);
        }
        this.continueCharge();
    }

    /**
     * Only arms the runnable; onBatteryChanged runs it while canCharge is false. Example: after a
     * restart at 10:00, an update at 09:59 the next day does nothing. The first update at or after
     * 10:00 stops charging again and disarms the runnable.
     */
    public void schedulePeriodicCheck() {
        this.periodicRunnable = new Runnable() {
            @Override
            public void run() {
                long passTime = System.currentTimeMillis() - (Long) LongRalsaNoImpl.chargeRecord.first;
                if (passTime >= 86400000L) {
                    LongRalsaNoImpl.this.sendActionResult();
                    VLog.d(TAG, "mPeriodRunnable run");
                    LongRalsaNoImpl.this.periodicRunnable = null;
                }

            }
        };
    }
}

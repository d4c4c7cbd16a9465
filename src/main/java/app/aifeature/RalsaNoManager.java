/*
 * Decides whether to pause charging once the battery reaches 80% during a plug-in session, and
 * resumes it when the session or the feature ends. A power-connect event starts a background
 * handler thread and posts a delayed check, and battery-change broadcasts repeat that check while
 * checkPending is set. Each check asks the AwarenessFrame, through synchronous JSON requests,
 * first about businessType 1 and then about businessType 2; the first answer is cached until
 * validityTime. When both match and the daily fatigue count allows it, sendActionResult sets the
 * pause, tells the frame, reports an event and calls the callback. A settings observer and
 * power-disconnect reset the shared state; init() and setFrame must run first or every frame
 * request returns false.
 */
package app.aifeature;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Pair;

import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;

import app.aie.AieService;
import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.Logger;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import vivo.util.VLog;

/**
 * 智能充电管理器
 * 功能：监听充电状态，当电量达到80%时，结合目标用户与长时充电的判断结果暂停充电
 * 接通电源后延迟1分钟进行判断
 */
public class RalsaNoManager {
    /**
     * Used as the log tag and also as the name of the handler thread.
     */
    private static final String TAG = "AIEService_RalsaNoManager";

    private final Context context;
    /**
     * Guards handler, handlerThread and handlerStarted while they are started, stopped or
     * released.
     */
    private final Object lock = new Object();
    private ChargeHandler handler;
    private HandlerThread handlerThread;
    private boolean handlerStarted = false;
    /**
     * Set by onPowerConnected, onPowerDisconnected and onBatteryChanged; checkChargeConditions
     * does nothing while it is false.
     */
    boolean charging = false;

    private boolean checkPending = false; //充电中电量变化时是否需要判断

    // first：最近更新时间；second：当天触发次数（最多5次）
    private Pair<Long, Byte> fatigue = new Pair<>(-1L, (byte) -1);

    /**
     * Receives the flag returned by ChargeSettings.setSmartChargingPause each time a pause is
     * sent.
     */
    private CommApiCallBack<Boolean> callBack = null;
    private AwarenessFrame frame = null;

    /**
     * Holds -1 after a disconnect or a switch-off, so the next check always asks the frame again.
     */
    private long validityTime = 0; //目标用户判断结果的有效期
    private boolean targetUser = false; // 检查是否为目标用户
    private boolean longCharge = false; // 检查是否为longCharge周期
    /**
     * A one-shot pause task, run from onBatteryChanged only while no check is pending.
     */
    private Runnable periodRunnable = null;
    /**
     * Gates onPowerConnected and onPowerDisconnected, which do nothing until the switch has been
     * seen as enabled.
     */
    private boolean batteryChargeReceived = false;
    private ContentObserver settingsObserver = null;


    public RalsaNoManager(Context context) {
        this.context = context;
    }

    /**
     * Idempotent: a second call while the thread is running keeps the existing thread and handler.
     */
    private void startHandlerThread() {
        synchronized (lock) {
            if (!handlerStarted) {
                handlerThread = new HandlerThread(TAG);
                handlerThread.start();
                handler = new ChargeHandler(handlerThread.getLooper(), this);
                handlerStarted = true;
            }
        }
    }

    /**
     * Drops the pending delayed check before quitting and nulls the fields, so the next
     * onPowerConnected builds a fresh thread.
     */
    private void stopHandlerThread() {
        synchronized (lock) {
            if (handlerStarted) {
                if (handler != null && handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    handlerThread = null;
                }
                handler = null;
                handlerStarted = false;
            }
        }
    }


    /**
     * Watches the "optimize_charge_switch" system setting, including descendant URIs; the observer
     * is built with no Handler.
     */
    private void registerSettingsObserver() {
        Logger.debug(TAG, "initContentResolver");
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor("optimize_charge_switch"),
                true,
                settingsObserver = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Switching off resumes charging if a pause is active, tells the frame
                        // right away with immediateRecharge, and clears every pending check and
                        // cached result.
                        if (!ChargeSettings.isRalsaNoEnabled(context)) {
                            if (ChargeSettings.isSmartStopCharging()) {
                                Logger.debug(TAG, "isSmartStopCharging setSmartChargingContinue");
                                boolean isEnabled = ChargeSettings.setSmartChargingContinue(context);
                                updateBatteryStatus(frame, false, isEnabled, true);
                            }
                            periodRunnable = null;
                            validityTime = -1;
                            batteryChargeReceived = false;
                            checkPending = false;
                            stopHandlerThread();
                        } else {
                            // Switching on only re-enables power events; no check runs until the
                            // next power connect.
                            batteryChargeReceived = true;
                        }
                        longCharge = false;
                    }
                }
        );


        // Covers registration while a session is already charging, so the next battery change
        // re-checks without waiting for a connect.
        if (ChargeSettings.isRalsaNoEnabled(context) && charging) {
            Logger.debug(TAG, "initContentResolver isCharge and RalsaNoEnable");
            batteryChargeReceived = true;
            checkPending = true;
        }
    }

    /**
     * Registering with a null receiver returns the sticky last ACTION_BATTERY_CHANGED intent; a
     * missing level extra reads as 0.
     */
    public int getBatteryLevel() {
        Intent batteryIntent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
    }

    /**
     * @param businessType 1：目标用户；2：长时充电
     * @return 是否命中
     */
    public boolean frameTargetRequest(int businessType) {
        // Returns false for every exception, such as bad JSON or a missing key, and logs the
        // message.
        try {
            if (frame != null) {
                // While sAieEnabled is set, no request is sent and both types report a match.
                // Validity runs to tomorrow at hour 6 and keeps the current minutes: a call at
                // 22:15:30 on the 31st gives 06:15:30 on the 1st, because Calendar rolls the day
                // over into the next month.
                if (AieService.sAieEnabled) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                    calendar.set(Calendar.HOUR_OF_DAY,6);
                    validityTime = calendar.getTimeInMillis();
                    targetUser = true;
                    if (businessType == 2) {
                        longCharge = true;
                    }
                    return true;
                } else if (businessType == 1 && validityTime > System.currentTimeMillis()) {
                    //有效期内，直接返回上次结果
                    return targetUser;
                }
            } else {
                VLog.d(TAG, "frameTargetRequest failed ,inited false or frame == null");
                return false;
            }
            // Builds {"abilityId":"1000-FF000204","params":{"businessType":n}}; businessType 2
            // always reaches this point, while type 1 reaches it only after its cache has expired.
            JSONObject request = new JSONObject();
            request.put("abilityId", "1000-FF000204");
            JSONObject params = new JSONObject();
            params.put("businessType", businessType);
            request.put("params", params);

            ResponseResult syncResult = frame != null ? frame.syncRequest(request.toString()) : null;
            VLog.d(TAG, "frameTargetRequest result is " + (syncResult != null ? syncResult.getMsg() : "empty"));
            if (syncResult != null) {
                String data = syncResult.getData();
                JSONObject dataObj = new JSONObject(data);
                VLog.d(TAG, "data is " + data);
                // A reply that names a different abilityId falls through to the final return false
                // and leaves the cached fields unchanged.
                if ("1000-FF000204".equals(dataObj.getString("abilityId"))) {
                    JSONObject resultObj = dataObj.getJSONObject("params");
                    boolean isMatch = resultObj.getBoolean("result");
                    if (businessType == 1) {
                        // Type 1 takes its expiry from the reply, which onBatteryChanged then uses
                        // to skip repeat requests.
                        validityTime = resultObj.getLong("validityTime");
                        targetUser = isMatch;
                    } else if (businessType == 2) {
                        longCharge = isMatch;
                    }
                    return isMatch;
                }
            } else {
                VLog.d(TAG, "data is null");
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Static, so it takes the frame as a parameter; a null frame is only logged.
     */
    public static void updateBatteryStatus(AwarenessFrame frame, boolean isSTOP_CHARGE, boolean isRalsaNo, boolean isAsync) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (frame != null) {
                    try {
                        JSONObject chargeRequest = new JSONObject();
                        // STOP selects the pause ability with key delayedCharge; otherwise the
                        // resume ability with key immediateRecharge.
                        chargeRequest.put("abilityId", isSTOP_CHARGE ? "1000-FF000205" : "1000-FF000206");
                        JSONObject params = new JSONObject();
                        // The key depends on the action, and its value is the isRalsaNo flag
                        // passed in.
                        params.put(isSTOP_CHARGE ? "delayedCharge" : "immediateRecharge", isRalsaNo);
                        chargeRequest.put("params", params);
                        ResponseResult syncResult = frame.syncRequest(chargeRequest.toString());
                        VLog.d(TAG, "updateAieBatteryStatus result is " + (syncResult != null ? syncResult.getCode() + syncResult.getMsg() : "-2") + " stop action is " + isSTOP_CHARGE);
                    } catch (Exception e) {
                        VLog.e(TAG, "updateAieBatteryStatus failed: " + e.getMessage());
                    }
                } else {
                    VLog.d(TAG, "updateAieBatteryStatus failed ,frame == null");
                }
            }
        };
        // The async path hands the work to BackgroundExecutor.EXECUTOR, and the sync path blocks
        // the caller on frame.syncRequest.
        if (isAsync)
            BackgroundExecutor.EXECUTOR.execute(r);
        else
            r.run();
    }

    /**
     * 当满足以下条件时，暂停充电
     * 1、正在充电
     * 2、8：00~24：00
     * 3、为目标用户且为长时充电
     * 4、电量达到80%且当天次数未满
     */
    private void checkChargeConditions() {
        // Called from the delayed handler message and from onBatteryChanged.
        if (!charging)
            return;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY runs from 0 to 23, so this window is 08:00 through 23:59.
        if (hour >= 8 && hour <= 24) {
            // 1. 检查是否为目标用户
            ChargeHandler chargeHandler = handler;
            // Removes a queued delayed check so that a check started by a battery change does not
            // run a second time from the handler.
            if (chargeHandler != null && chargeHandler.hasMessages(1)) {
                chargeHandler.removeMessages(1);
            }
            boolean isLiveUser = frameTargetRequest(1);
            Logger.debug(TAG, "isLiveUser:" + isLiveUser);
            if (isLiveUser) {
                // 2.检查longCharge
                boolean longCharge = frameTargetRequest(2);
                Logger.debug(TAG, "longCharge:" + longCharge);
                if (longCharge) {
                    Logger.debug(TAG, "registerOnBattery");
                    int level = getBatteryLevel();
                    // Below 80%, or with fatigue at its limit, checkPending stays true so that
                    // each later battery change retries.
                    if (level >= 80 && !isMaxFatigue()) {
                        sendActionResult();
                    } else {
                        checkPending = true;
                    }
                } else {
                    // A non-match ends checking for this session until a reconnect or the settings
                    // observer sets checkPending again.
                    checkPending = false;
                }
            } else {
                checkPending = false;
            }
        } else {
            Logger.debug(TAG, "time is : " + hour + " unmeet return");
        }
    }

    /**
     * Must run before the power and battery callbacks, since it sets the flags that let them act.
     */
    public void init() {
        if (ChargeSettings.isRalsaNoEnabled(context)) {
            batteryChargeReceived = true;
            checkPending = true;
        }
        registerSettingsObserver();
    }

    /**
     * Compares year and day-of-year of the stored time with now. With a stored 23:50 on day 100
     * and now 00:10 on day 101, it resets fatigue to (now, -1) and returns true. A stored time of
     * 0 or less returns true with no reset.
     */
    private boolean isNewDay() {
        long newTime = fatigue.first;
        if (newTime <= 0) {
            return true;
        }
        // 获取当前时间的日历实例
        Calendar currentCalendar = Calendar.getInstance();

        // 获取上一次时间的日历实例并设置时间
        Calendar newCalendar = Calendar.getInstance();
        newCalendar.setTimeInMillis(newTime);

        // 比较年份与年中的日
        if (newCalendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR)
                || newCalendar.get(Calendar.DAY_OF_YEAR) != currentCalendar.get(Calendar.DAY_OF_YEAR)) {
            fatigue = new Pair<>(System.currentTimeMillis(), (byte) -1);
            return true;
        }
        return false;
    }

    /**
     * Has a side effect: on a new day isNewDay resets the count first.
     */
    public boolean isMaxFatigue() {
        Logger.debug(TAG, "isMaxFatigue times is " + fatigue.second);
        boolean meetOtherDay = isNewDay();
        if (meetOtherDay) {
            Logger.debug(TAG, "meetOtherDay is true");
            return false;
        }
        // Starting from (-1,-1), updateFatigue sets 0, then 1, then 2 within one day, so the limit
        // is reached after three updates.
        return fatigue.second >= 2;
    }

    // 更新当天触发次数
    public void updateFatigue() {
        // 检查是否为新的一天
        if (isNewDay()) {
            fatigue = new Pair<>(System.currentTimeMillis(), (byte) 0);
        } else if (fatigue.second < 5) { //最多累计5次
            byte times = (byte) (fatigue.second + 1);
            fatigue = new Pair<>(System.currentTimeMillis(), times);
        }
    }

    /**
     * If a pause is already active, it returns early and leaves checkPending as it was, so
     * repeated level events do not send again.
     */
    private void sendActionResult() {
        if (ChargeSettings.isSmartStopCharging()) {
            Logger.debug(TAG, "sendActionResult ralsaNo has been send");
            return;
        }
        checkPending = false;
        Logger.debug(TAG, "sendActionResult success");
        // The returned flag goes both to the frame as delayedCharge and to the callback.
        boolean useRalsaNo = ChargeSettings.setSmartChargingPause(context);
        updateBatteryStatus(frame, true, useRalsaNo, true);
        // 埋点上报
        HashMap<String, String> additionalInfoMap = new HashMap<>();
        additionalInfoMap.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
        // Matches the fixed 80% threshold used by checkChargeConditions and onBatteryChanged.
        additionalInfoMap.put("pause_value", "80");
        additionalInfoMap.put("pred_tsp", "-1");
        EventReporter.reportEvent("A314|10044", additionalInfoMap);
        // 回调
        if (callBack != null) {
            callBack.onCallBack(useRalsaNo);
        }
    }

    /**
     * Clears all queued messages, unregisters the settings observer and nulls the frame, so later
     * frame requests return false.
     */
    public void release() {
        synchronized (lock) {
            if (handlerThread != null) {
                handler.removeCallbacksAndMessages(null);
                handlerThread.quitSafely();
                handlerStarted = false;
            }
        }
        if (settingsObserver != null) {
            context.getContentResolver().unregisterContentObserver(settingsObserver);
            settingsObserver = null;
        }
        setFrame(null);
    }

    public void setCallBack(CommApiCallBack<Boolean> callBack) {
        this.callBack = callBack;
    }

    /**
     * Also called by release with null.
     */
    public void setFrame(AwarenessFrame frame) {
        synchronized (this) {
            this.frame = frame;
        }
    }

    /**
     * The && makes the businessType 2 request run only when businessType 1 matched.
     */
    public boolean isTargetLongCharge() {
        boolean isTargetUser = frameTargetRequest(1);
        //检查是否为longCharge周期
        boolean isLongCharge = isTargetUser && frameTargetRequest(2);
        boolean result = isTargetUser && isLongCharge;
        Logger.debug(TAG, "isTargetLongCharge : " + result);
        return result;
    }

    /**
     * Fires once 86400000 ms (24 h) have passed since fatigue.first. With the initial -1 that
     * holds at once, so the first battery change without a pending check pauses. It clears itself
     * even when sendActionResult returns early.
     */
    public void initPeriodRunnable() {
        this.periodRunnable = new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - fatigue.first >= 86400000) {
                    sendActionResult();
                    VLog.d(TAG, "periodRunnable run");
                    periodRunnable = null;
                }
            }
        };
    }

    /**
     * Without a pending check, only the period task may run and the charging state is not updated.
     */
    public void onBatteryChanged(Intent intent) {
        // 无需判断时，执行周期任务
        if (!checkPending) {
            if (periodRunnable != null) {
                periodRunnable.run();
            }
            return;
        }
        // A missing plugged extra defaults to 1 and so counts as charging.
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 1) != 0;
        if (charging) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            Logger.debug(TAG, "onBatteryChanged level:" + level);
            // A missing level reads -1, which never reaches the threshold.
            if (level >= 80) {
                if (!isMaxFatigue()) {
                    // Within the cached validity, the stored longCharge decides without any frame
                    // request; otherwise checkChargeConditions asks the frame again.
                    if (targetUser && validityTime > System.currentTimeMillis()) {
                        Logger.debug(TAG, "level arrive tag isTargetUser is " + targetUser + " isLongCharge is " + longCharge);
                        if (targetUser && longCharge) {
                            sendActionResult();
                        }
                    } else {
                        checkChargeConditions();
                    }
                }
            }
        } else {
            Logger.debug(TAG, "onBatteryChanged !isCharge");
        }
    }

    public void onPowerConnected() {
        if (!batteryChargeReceived) {
            Logger.debug(TAG, "onPowerConnected !batteryChargeReceived");
            return;
        }
        // Sets charging before the check runs, since checkChargeConditions returns at once while
        // it is false.
        charging = true;
        // Cleared so that each session asks about the long charge again.
        longCharge = false;
        startHandlerThread();
        Logger.debug(TAG, "onPower Connected");
        Message message = new Message();
        message.what = 1;
        // The check runs 5 s after connect when sAieEnabled is set and 60 s otherwise; only what
        // == 1 is handled.
        handler.sendMessageDelayed(message, AieService.sAieEnabled ? 5 * 1000 : 60 * 1000);
    }

    public void onPowerDisconnected() {
        if (!batteryChargeReceived) {
            Logger.debug(TAG, "onPowerDisconnected !batteryChargeReceived");
            return;
        }
        // Expires the cached target result and the period task so the next session starts from
        // fresh answers.
        validityTime = -1;
        periodRunnable = null;
        charging = false;
        stopHandlerThread();
        checkPending = false;
        longCharge = false;
        Logger.debug(TAG, "onPower DisConnected");
        // Only resumes the pause here; unlike the settings path, the frame is not notified.
        if (ChargeSettings.isSmartStopCharging()) {
            Logger.debug(TAG, "onPowerDisconnected isSmartStopCharging setSmartChargingContinue");
            ChargeSettings.setSmartChargingContinue(context);
        }
    }

    // 静态 Handler 子类（安全实践）
    private static class ChargeHandler extends Handler {
        /**
         * A strong reference to the manager, used only to run the check on this looper's thread.
         */
        final RalsaNoManager manager;

        private ChargeHandler(Looper looper, RalsaNoManager manager) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public final void handleMessage(Message msg) {
            // Message 1 is the delayed check posted by onPowerConnected and removed by
            // stopHandlerThread and checkChargeConditions.
            if (msg.what == 1) {
                manager.checkChargeConditions();
            }
        }
    }
}

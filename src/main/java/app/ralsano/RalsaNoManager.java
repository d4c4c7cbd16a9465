/*
 * Decides, while the device charges, whether to ask an awareness frame to hold charging at level
 * 80, using that frame's target-user and long-charge answers plus a per-day count. init registers
 * an observer on the optimize_charge_switch setting, and that observer opens or closes the
 * power-event gate. onPowerConnected starts a worker HandlerThread and posts message 1, which runs
 * checkRalsaNo there. onBatteryChanged watches for level 80 while active is set, and
 * sendActionResult sends the stop request, reports an event and invokes the callback. The flags
 * are shared by the caller's thread, the observer and the worker, and only worker start and stop
 * are guarded by lock.
 */
package app.ralsano;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Pair;

import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.awareness.internal.ApiCallBack;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;

import java.util.Calendar;
import java.util.HashMap;

import app.aie.AieService;
import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.VivoDataUtils;

import org.json.JSONObject;

import vivo.util.VLog;

/**
 * 处理每日智能充电
 *
 */
public class RalsaNoManager {
    /**
     * Guards creation and teardown of handlerThread, handler and workerRunning together.
     */
    private final Object lock = new Object();
    private final Context context;
    private HandlerThread handlerThread;
    private ChargeHandler handler;
    private boolean workerRunning = false; // 控制线程生命周期
    boolean charging = false; // 是否在充电标识
    /**
     * Gates onBatteryChanged: while false, a broadcast only runs periodicTask.
     */
    private boolean active = false; // 是否需要通知系统去执行系统充电保护
    /**
     * Gates onPowerConnected and onPowerDisconnected; init and the switch observer set it when the
     * switch is enabled.
     */
    private boolean batteryChargeReceived = false; // 是否收到充电通知标识
    private CommApiCallBack<Boolean> callBack = null; // 上报充电保护结果
    /**
     * 今日充电保护的执行情况，存储格式为Pair[今日Timestamp，今日第几次]
     */
    private Pair<Long, Byte> fatigueRecord = new Pair<>(-1L, (byte) -1);
    /**
     * Target of every request; while null, requestTarget returns false and updateBatteryStatus
     * only logs.
     */
    private AwarenessFrame frame = null;
    /**
     * Epoch milliseconds until which targetUser is reused for target 1; -1 forces a fresh query.
     */
    private long validUntil = 0L;
    private boolean targetUser = false;
    private boolean longCharge = false;
    /**
     * Built by schedulePeriodic and run only from onBatteryChanged while active is false.
     */
    private Runnable periodicTask = null;
    private ContentObserver switchObserver = null;

    public RalsaNoManager(Context context) {
        this.context = context;
    }

    /**
     * Builds {"abilityId": id, "params": {key: continueCharge}}; for example stop=true,
     * continueCharge=false gives {"abilityId":"1000-FF000205","params":{"delayedCharge":false}}.
     * Errors are logged, not thrown. With async false the caller blocks in syncRequest.
     */
    public static void updateBatteryStatus(final AwarenessFrame frame, final boolean stop, final boolean continueCharge, boolean async) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (frame != null) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("abilityId", stop ? "1000-FF000205" : "1000-FF000206");
                        JSONObject params = new JSONObject();
                        params.put(stop ? "delayedCharge" : "immediateRecharge", continueCharge);
                        jsonObject.put("params", params);
                        ResponseResult result = frame.syncRequest(jsonObject.toString());
                        VLog.d("AIEService_RalsaNoManager", "updateAieBatteryStatus result is " + (result != null ? "" + result.getCode() + result.getMsg() : "-2") + " stop action is " + stop);
                    } catch (Exception e) {
                        VLog.e("AIEService_RalsaNoManager", "updateAieBatteryStatus failed: " + e.getMessage());
                    }
                } else {
                    VLog.d("AIEService_RalsaNoManager", "updateAieBatteryStatus failed ,frame == null");
                }
            }
        };

        if (async) {
            CommonUtils.executor.execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Runs on the worker through message 1, or directly from onBatteryChanged. When both target
     * answers are true, level 80 or above with the daily count under the limit sends now; below 80
     * (say 70) it sets active and waits for a broadcast. Any false answer clears active.
     */
    private void checkRalsaNo() {
        if (!charging) {
            return;
        }

        // HOUR_OF_DAY runs 0 to 23, so before 8:00 this only logs and returns.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // 只在8点至24点之间判断
        if (h >= 8 && h <= 24) {
            // Cancels a still-pending delayed check so a direct call and the delayed one do not
            // both query the frame.
            ChargeHandler chargeHandler = handler;
            if (chargeHandler != null && chargeHandler.hasMessages(1)) {//当延迟找aie检查的消息已经发出，取消
                chargeHandler.removeMessages(1);
            }
            boolean isLiveUser = requestTarget(1);
            FuelLog2.logDebug("AIEService_RalsaNoManager", "isLiveUser" + ":" + isLiveUser);
            //isLiveUser 显示是否是目标用户
            if (isLiveUser) {
                boolean isLongCharge = requestTarget(2);
                FuelLog2.logDebug("AIEService_RalsaNoManager", "longCharge" + ":" + isLongCharge);
                if (isLongCharge) {
                    FuelLog2.logDebug("AIEService_RalsaNoManager", "registerOnBattery");//开始监控电池状况
                    if (getBatteryLevel() >= 80 && !isMaxFatigue()) {
                        sendActionResult();
                    } else {
                        active = true;
                    }
                } else {
                    active = false;
                }
            } else {
                active = false;
            }
        } else {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "time is : " + h + " unmeet return");
        }
    }

    /**
     * Idempotent: a second call while running keeps the existing thread and handler.
     */
    private void startWorker() {
        synchronized (lock) {
            if (!workerRunning) {
                handlerThread = new HandlerThread("AIEService_RalsaNoManager");
                handlerThread.start();
                handler = new ChargeHandler(handlerThread.getLooper(), this);
                workerRunning = true;
            }
        }
    }

    /**
     * Replaces any earlier observer so at most one is registered.
     */
    private void registerSwitchObserver() {
        FuelLog2.logDebug("AIEService_RalsaNoManager", "initContentResolver");
        ContentResolver contentResolver = context.getContentResolver();
        if (switchObserver != null) {
            contentResolver.unregisterContentObserver(switchObserver);
        }
        // Built with no Handler, so onChange is not posted to any looper here. Disabling the
        // switch turns off an active high-temp stop and asynchronously tells the frame to resume
        // with the plug state. It then clears periodic work, validity and both gates and stops the
        // worker. Enabling only reopens the power-event gate, and both branches reset longCharge.
        switchObserver = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        //重写onChange方法监听settings.system中optimize_charge_switch字段的变化
                        boolean isRalsaNoEnable = BatteryChargeUtils.isRalsaNoEnabled(context);
                        if (!isRalsaNoEnable) {
                            boolean isSmartStopCharging = BatteryChargeUtils.isHighTempStopAt80Enabled();
                            if (isSmartStopCharging) {
                                FuelLog2.logDebug("AIEService_RalsaNoManager", "isSmartStopCharging setSmartChargingContinue");
                                boolean mIsPluggedIn = BatteryChargeUtils.setHighTempStopOff(context);
                                updateBatteryStatus(frame, false, mIsPluggedIn, true);
                            }
                            periodicTask = null;
                            validUntil = -1;
                            batteryChargeReceived = false;
                            active = false;
                            stopWorker();
                        } else {
                            batteryChargeReceived = true;
                        }
                        longCharge = false;
                    }
                };
        contentResolver.registerContentObserver(Settings.System.getUriFor("optimize_charge_switch"),
                true, switchObserver);
        // If already charging at registration, arms active so the next battery broadcast is
        // evaluated.
        if (BatteryChargeUtils.isRalsaNoEnabled(this.context) && this.charging) {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "initContentResolver isCharge and RalsaNoEnable");
            batteryChargeReceived = true;
            active = true;
        }
    }

    /**
     * A stamp of zero or less, including the initial -1, counts as a new day and leaves the record
     * unchanged. A stamp from 23:50 yesterday also returns true and resets the record to (now,
     * -1), so a second call the same day returns false.
     */
    private boolean isNewDay() {
        long stamp = fatigueRecord.first;
        if (stamp <= 0) {
            return true;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(stamp);
        Calendar today = Calendar.getInstance();
        if (c.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                || c.get(Calendar.DAY_OF_YEAR) != today.get(Calendar.DAY_OF_YEAR)) {
            fatigueRecord = new Pair<>(System.currentTimeMillis(), (byte) -1);//保持当前时间，置次数为-1
            return true;
        }
        return false;
    }

    /**
     * quitSafely lets already-due messages finish; nulling handler makes the next startWorker
     * build a fresh thread.
     */
    private void stopWorker() {
        synchronized (lock) {
            if (workerRunning) {
                if (handler != null && handler.hasMessages(1)) {
                    handler.removeMessages(1);
                }
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                    handlerThread = null;
                }
                handler = null;
                workerRunning = false;
            }
        }
    }

    //通知aie执行充电保护，并上报结果
    private void sendActionResult() {
        boolean highTempStopSwitch = BatteryChargeUtils.isHighTempStopAt80Enabled();
        if (highTempStopSwitch) {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "sendActionResult ralsaNo has been send");
        } else {
            active = false;
            FuelLog2.logDebug("AIEService_RalsaNoManager", "sendActionResult success");
            boolean continueCharge = BatteryChargeUtils.resetHighTempStopLevel(context);
            updateBatteryStatus(frame, true, continueCharge, true);

            // The event carries the pause time, the fixed level 80 and a prediction stamp of -1.
            HashMap<String, String> params = new HashMap<>();
            params.put("pause_tsp", String.valueOf(System.currentTimeMillis()));
            params.put("pause_value", "80");
            params.put("pred_tsp", String.valueOf(-1));
            VivoDataUtils.reportEvent("A314|10044", params);
            ApiCallBack<Boolean> callBack = this.callBack;
            if (callBack != null) {
                callBack.onCallBack(continueCharge);
            }
        }
    }

    public void setCallBack(CommApiCallBack<Boolean> callBack) {
        this.callBack = callBack;
    }

    /**
     * On a new day the count becomes 0; later calls add one up to 5 and refresh the stamp.
     * Starting from 0, two more calls give 2, at which point isMaxFatigue reports true.
     */
    public void updateFatigue() {
        if (isNewDay()) {
            fatigueRecord = new Pair<>(System.currentTimeMillis(), (byte) 0);
        } else {
            if (fatigueRecord.second < 5) {
                byte times = (byte) (fatigueRecord.second + 1);//当天的充电保护次数加一
                fatigueRecord = new Pair<>(System.currentTimeMillis(), times);
            }
        }
    }

    /**
     * Passing null, as release does, makes later requests no-ops.
     */
    public void setFrame(AwarenessFrame frame) {
        synchronized (this) {
            this.frame = frame;
        }
    }

    /**
     * Only builds the task. Each run checks whether 86,400,000 ms have passed since the fatigue
     * stamp, then sends the action once and clears itself. With the initial stamp of -1 the first
     * run already qualifies.
     */
    public void schedulePeriodic() {
        periodicTask = new Runnable() {
            @Override
            public void run() {
                final long duration = System.currentTimeMillis() - fatigueRecord.first;
                //距上次记录超过一天
                if (duration >= 24 * 3600 * 1000) {
                    sendActionResult();
                    VLog.d("AIEService_RalsaNoManager", "periodRunnable run");
                    periodicTask = null;
                }
            }
        };
    }

    /**
     * Target 1 sets targetUser and target 2 sets longCharge. Target 1 reuses targetUser while
     * validUntil is in the future, but target 2 always queries. A null response, a reply with
     * another abilityId or any parse exception returns false.
     */
    public boolean requestTarget(int target) {
        if (frame == null) {
            VLog.d("AIEService_RalsaNoManager", "frameTargetRequest failed ,inited false or frame == null");
            return false;
        }
        // When the service is initialized, every target answers true without a request. longCharge
        // is set for target 2 on this path.
        if (AieService.initialized) {
            targetUser = true;
            if (target == 2) {
                longCharge = true;
            }
            Calendar c = Calendar.getInstance();
            // The lenient Calendar rolls month ends over, and minutes are kept; at 14:25 on 31
            // January this yields 06:25 on 1 February.
            c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) + 1);
            c.set(Calendar.HOUR_OF_DAY, 6);
            validUntil = c.getTimeInMillis();//有效期至次日6点
            return true;
        }
        if (target == 1 && this.validUntil > System.currentTimeMillis()) {
            return this.targetUser;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("abilityId", "1000-FF000204");
            JSONObject params = new JSONObject();
            boolean result = false;
            params.put("businessType", target);
            jsonObject.put("params", params);
            ResponseResult responseResult = frame != null ? frame.syncRequest(jsonObject.toString()) : null;
            VLog.d("AIEService_RalsaNoManager", "frameTargetRequest result is " + (responseResult != null ? responseResult.getMsg() : "empty"));
            if (responseResult != null) {
                String data = responseResult.getData();
                // A null or non-JSON data string throws here and is caught below, returning false.
                JSONObject dataJson = new JSONObject(data);
                VLog.d("AIEService_RalsaNoManager", "data is " + data);
                if ("1000-FF000204".equals(dataJson.getString("abilityId"))) {
                    JSONObject dataParams = dataJson.getJSONObject("params");
                    result = dataParams.getBoolean("result");
                    if (target == 1) {
                        // The frame supplies the new expiry for the cached target-user answer.
                        validUntil = dataParams.getLong("validityTime");
                        targetUser = result;
                    } else {
                        if (target == 2) {
                            longCharge = result;
                        }
                    }
                }

            } else {
                VLog.d("AIEService_RalsaNoManager", "data is null");
            }
            return result;
        } catch (Exception e) {
            FuelLog2.logError("AIEService_RalsaNoManager", e.getMessage());
            return false;
        }
    }

    public int getBatteryLevel() {
        // A null receiver returns the last sticky BATTERY_CHANGED intent without registering
        // anything; a missing level reads as 0.
        Intent p = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        int level = p.getIntExtra("level", 0);
        return level;
    }

    /**
     * If the switch is already enabled, opens both gates before the observer is registered.
     */
    public void init() {
        if (BatteryChargeUtils.isRalsaNoEnabled(context)) {
            batteryChargeReceived = true;
            active = true;
        }
        registerSwitchObserver();
    }

    /**
     * isNewDay may reset the record first. Otherwise a count of -1, 0 or 1 returns false, and 2
     * through 5 return true.
     */
    public boolean isMaxFatigue() {
        FuelLog2.logDebug("AIEService_RalsaNoManager", "isMaxFatigue times is " + fatigueRecord.second);
        boolean newDay = isNewDay();
        if (newDay) {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "meetOtherDay is true");
            return false;
        }
        return fatigueRecord.second >= 2;
    }

    public boolean isTargetLongCharge() {
        // Short-circuits: target 2 is queried only when target 1 is true.
        boolean res = requestTarget(1) && requestTarget(2);
        FuelLog2.logDebug("AIEService_RalsaNoManager", "isTargetLongCharge" + " : " + res);
        return res;
    }


    public void onBatteryChanged(Intent intent) {
        if (!active) {
            if (periodicTask != null) {
                periodicTask.run();
            }
            return;
        }
        // A missing plugged extra defaults to 1 and counts as charging.
        charging = intent.getIntExtra("plugged", 1) != 0;//已经充电
        if (!charging) {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "onBatteryChanged" + " " + "!isCharge");
            return;
        }
        int level = intent.getIntExtra("level", -1);
        FuelLog2.logDebug("AIEService_RalsaNoManager", "onBatteryChanged" + " " + "level" + ":" + level);
        // A missing level reads as -1 and also returns here.
        if (level < 80) {
            return;
        }
        if (isMaxFatigue()) {
            return;
        }
        // A cached target answer is used only while it is valid. Otherwise checkRalsaNo
        // queries again.
        if (targetUser && validUntil > System.currentTimeMillis()) {//目标用户结果仍在有效期内
            FuelLog2.logDebug("AIEService_RalsaNoManager", "" +
                    "level arrive tag isTargetUser is " + targetUser + " isLongCharge is " + longCharge);
            // With a valid cache but longCharge false, nothing is sent and active stays set for
            // later broadcasts, without a new query.
            if (targetUser) {
                if (longCharge) {
                    sendActionResult();
                }
            }
        } else {
            checkRalsaNo();
        }
    }

    /**
     * Ignored until the switch gate is open. Resetting longCharge means this session's long-charge
     * answer must come from a fresh query.
     */
    public void onPowerConnected() {
        if (!batteryChargeReceived) {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "onPowerConnected !batteryChargeReceived");
            return;
        }
        charging = true;
        longCharge = false;
        startWorker();
        FuelLog2.logDebug("AIEService_RalsaNoManager", "onPower Connected");
        Message msg = new Message();
        msg.what = 1;
        // startWorker has just created the handler. Message 1 runs checkRalsaNo on the worker
        // thread after 5 s, or after 60 s when the service is not initialized.
        handler.sendMessageDelayed(msg, AieService.initialized ? 5000 : 60000);
    }

    /**
     * Invalidates the cached answer so the next connection queries again. A high-temp stop still
     * on is turned off here, but unlike the observer path the frame is not notified.
     */
    public void onPowerDisconnected() {
        if (!batteryChargeReceived) {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "onPowerDisconnected !batteryChargeReceived");
            return;
        }
        validUntil = -1;
        periodicTask = null;
        charging = false;
        stopWorker();
        active = false;
        longCharge = false;
        FuelLog2.logDebug("AIEService_RalsaNoManager", "onPower DisConnected");
        boolean highTempStopSwitch = BatteryChargeUtils.isHighTempStopAt80Enabled();
        if (highTempStopSwitch) {
            FuelLog2.logDebug("AIEService_RalsaNoManager", "onPowerDisconnected isSmartStopCharging setSmartChargingContinue");
            BatteryChargeUtils.setHighTempStopOff(context);
        }
    }

    /**
     * Removes every pending message and quits the worker; clearing workerRunning lets a later
     * startWorker create a new thread.
     */
    public void release() {
        synchronized (lock) {
            if (handlerThread != null) {
                handler.removeCallbacksAndMessages(null);
                handlerThread.quitSafely();
                workerRunning = false;
            }
        }
        if (switchObserver != null) {
            context.getContentResolver().unregisterContentObserver(switchObserver);
            switchObserver = null;
        }
        setFrame(null);
    }

    /**
     * Runs on the worker looper and handles only message 1, holding a strong reference to its
     * manager.
     */
    private static class ChargeHandler extends Handler {
        final RalsaNoManager manager;

        private ChargeHandler(Looper loo, RalsaNoManager manager) {
            super(loo);
            this.manager = manager;
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == 1) {
                this.manager.checkRalsaNo();
            }
        }
    }
}

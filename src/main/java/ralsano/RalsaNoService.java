/*
 * Runs the smart-charge flow for the daemon service. onReceive routes each broadcast listed in
 * getActions to a handler, keeps pluggedIn current and forwards events to the current
 * ChargeStrategy. On power connect it picks a request mode from battery level, time of day and
 * kernel nodes, and 60 s later sends it to the AIE awareness frame on a background executor. The
 * reply's type picks a strategy on the main looper and the strategy receives the reply; then
 * releaseIfIdle drops it if the phone is unplugged or the switch is off. Strategies report back
 * through stateListener, and the switch and unplug paths end any active stop and remove the
 * strategy.
 */
package ralsano;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.aie.AieListener;

import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.talvebex.battery.BatteryDaemonService;

import app.ralsano.BatteryControlUtils;

import common.AwarenessCallback;

import battery.ralsano.DateUtil;

import org.json.JSONObject;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.IntentWrapper;
import app.util.NotificationUtils;
import app.util.VivoDataUtils;

import vivo.util.VLog;

/**
 * 智能充电服务。负责广播接收、发起aie请求，依据aie结果创建以及移除策略
 */
public class RalsaNoService implements AieListener, AwarenessCallback {

    private static final String TAG = "AIEServiceChargeLog";
    private static final int MSG_SMART_CHARGE_AIE_REQUEST = 28676;
    private static final long SMART_CHARGE_ONE_MINUTE_DELAY = 60000L;

    private final Context context;
    private final Service service;
    private final Handler mHandler;
    /**
     * Stays null until dispatchAiResult reports status 200, and is reset in onServiceDestroy; requestAie
     * does nothing while it is null.
     */
    private AwarenessFrame awarenessFrame = null;
    /**
     * Mode computed at power connect. requestAie reads it when the delayed message fires, and a
     * value of 0 skips the request.
     */
    private int chargeMode = 0;
    private boolean pluggedIn = false;
    /**
     * Set by selectStrategy on the main looper and cleared through stateListener, which
     * switchObserver also calls from its own thread.
     */
    private ChargeStrategy strategy = null;
    /**
     * switchObserver is registered in the constructor. resolverObserver is registered only when
     * onServiceCreate finds the rate mode writable. Both watch optimize_charge_switch, and
     * onServiceDestroy unregisters each.
     */
    private ContentObserver switchObserver = null;
    private ContentObserver resolverObserver = null;

    /**
     * 充电状态回调
     */
    private final ChargeStateListener stateListener = new ChargeStateListener() {

        @Override
        public void onChargeResult(boolean isStopCharge, boolean smartChargingEnabled, boolean isContinue) {
            // Passes a strategy's stop or resume to AIE using the frame that is current at call
            // time.
            AieChargeUtil.updateAieBatteryStatus(awarenessFrame, isStopCharge, smartChargingEnabled, isContinue);
        }

        // Dropping the reference is the only cleanup, and the removed strategy gets no further
        // calls.
        @Override
        public void onStopCharge() {
            //移除当前策略
            strategy = null;
        }
    };

    /**
     * Catches Exception and logs only its message, so a failing handler does not escape
     * onReceive. Errors still propagate.
     */
    private void safe(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            FuelLog2.logError(TAG, "run has exception : " + e.getMessage());
        }
    }

    /**
     * Registers switchObserver at once and puts charging into a known state, stop-at-80 off and
     * charging resumed, before any broadcast arrives.
     */
    public RalsaNoService(@NonNull Service service) {
        FuelLog2.logDebug(TAG, "AIEServiceCharge init");
        this.context = service;
        this.service = service;

        this.mHandler = new Handler(Looper.getMainLooper()) {
            private void onRalsaNo() {
                requestAie();
            }

            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_SMART_CHARGE_AIE_REQUEST) {
                    //发起aie请求
                    FuelLog2.logDebug(TAG, "onPowerConnected handleMessage MSG_SMART_CHARGE_AIE_REQUEST");
                    // The request is moved to CommonUtils.executor, off the main looper, while
                    // strategy selection is later posted back to mHandler.
                    CommonUtils.executor.execute(() -> onRalsaNo());
                }
            }
        };
        //注册节能开关监听器
        service.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor("optimize_charge_switch"), false,
                        switchObserver = new ContentObserver(null) {
                            @Override
                            public void onChange(boolean selfChange) {
                                FuelLog2.logDebug(TAG, "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed");
                                // update plugged in
                                Intent batteryIntent = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                // The sticky ACTION_BATTERY_CHANGED intent gives the current plug
                                // state without waiting for a battery broadcast.
                                pluggedIn = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                                // Copied to a local because this observer has a null handler and
                                // runs off the main looper, so strategy may change between the
                                // null check and the two calls.
                                ChargeStrategy current = strategy;
                                if (current != null) {
                                    current.setPlugged(pluggedIn);
                                    current.onPause();
                                }
                                // Switch off: drop the strategy and any pending AIE request.
                                // resolverObserver, when registered, ends an active stop. Switch
                                // on: notifyRalsaNoOpened is called.
                                if (Settings.System.getInt(context.getContentResolver(), "optimize_charge_switch", 0) == 0) {
                                    //开关关闭，移除策略以及待发送的aie请求
                                    stateListener.onStopCharge();
                                    mHandler.removeMessages(MSG_SMART_CHARGE_AIE_REQUEST);
                                } else {
                                    AieChargeUtil.notifyRalsaNoOpened(context);
                                }

                            }
                        });
        BatteryChargeUtils.disableHighTempStopCharge();
        BatteryControlUtils.resumeCharge();
    }

    /**
     * 根据电量、时间段以及节点支持情况获取aie请求的充电模式，0 表示不支持
     *
     * @param intent 电池广播
     * @return 充电模式
     */
    private int getRequestParameter(IntentWrapper intent) {
        String currentDate = DateUtil.todayDate();
        // A missing level reads as 0, which takes the under-80 branches below.
        int nowBatteryCapacity = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        //21点到次日4点视为夜间
        boolean isNight = DateUtil.isNowBetween(currentDate + " 21:00:00", currentDate + " 23:59:59") ||
                DateUtil.isNowBetween(currentDate + " 00:00:00", currentDate + " 04:00:00");
        FuelLog2.logDebug(TAG, "getRequestParameter isNight : " + isNight);
        // Example: v3 node present, speed supported, level 50 at 22:30 gives 5, the same at 14:00
        // gives 6, and level 85 at 14:00 gives 2. Without v3 support, level 50 with speed gives 4
        // and level 85 gives 0.
        if (BatteryChargeUtils.isRalsaNoV3Supported() &&
                BatteryControlUtils.fileExists("/sys/class/cms_class/keep_soc")) {
            if (BatteryChargeUtils.isRalsaNoSpeedSupported() &&
                    BatteryControlUtils.fileExists("/sys/class/cms_class/ai_charge_rate_mode") && nowBatteryCapacity < 80) {
                //支持速度模式并且电量小于80
                if (isNight) {
                    return 5;
                }
                return 6;
            } else {
                if (isNight) {
                    return 1;
                }
                return 2;
            }
        } else {
            if (BatteryChargeUtils.isRalsaNoSpeedSupported() &&
                    BatteryControlUtils.fileExists("/sys/class/cms_class/ai_charge_rate_mode") && nowBatteryCapacity < 80) {
                FuelLog2.logDebug(TAG, "request Speed charge");
                return 4;
            }
        }
        FuelLog2.logDebug(TAG, "error return type is 0");
        return 0;
    }

    /**
     * 根据aie返回选择策略
     *
     * @param type aie返回的充电模式
     */
    private void selectStrategy(int type) {
        // Only types 1, 2 and 4 create a strategy. Any other type, including 5 and 6, leaves the
        // current strategy as it was. A new strategy replaces the old one without telling it, and
        // updatePlugged then hands it the current plug state, which LongRalsaNo needs before it
        // will stop.
        switch (type) {
            case 1:
                strategy = new NormalChargeImpl(context, stateListener);
                break;
            case 2:
                strategy = new LongRalsaNo(context, stateListener);
                break;
            case 4:
                strategy = new SpeedChargeImpl(context, stateListener);
                break;
        }
        //同步充电状态给策略
        updatePlugged(pluggedIn);
    }

    private void initContentResolver() {
        FuelLog2.logDebug(TAG, "initContentResolver");
        //注册节能开关监听器
        context.getContentResolver().registerContentObserver(Settings.System.getUriFor("optimize_charge_switch"), true,
                resolverObserver = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        //节能充电未开启并且处于智能停充时恢复充电
                        if (!BatteryChargeUtils.isRalsaNoEnabled(context)) {
                            if (BatteryChargeUtils.isHighTempStopAt80Enabled()) {
                                FuelLog2.logDebug(TAG, "isSmartStopCharging setSmartChargingContinue");
                                boolean smartChargingEnabled = BatteryChargeUtils.setHighTempStopOff(context);
                                AieChargeUtil.updateAieBatteryStatus(awarenessFrame, false, smartChargingEnabled, true);
                            }
                        }

                    }
                });
    }

    /**
     * 插入充电器
     *
     * @param intent 广播
     */
    private void onPowerConnected(Intent intent) {
        handlePowerConnected(intent);
    }

    /**
     * 拔出充电器
     *
     * @param intent 广播
     */
    private void onPowerDisconnected(Intent intent) {
        handlePowerDisconnected(intent);
    }

    private void onBatteryChangedIntent(Intent intent) {
        dispatchBatteryChanged(intent);
    }

    /**
     * 系统闹钟广播
     */
    private void onAlarmChanged() {
        if (strategy != null) {
            strategy.onAlarm();
        }
    }

    /**
     * 分发电池状态给策略
     *
     * @param intent 电池广播
     */
    private void dispatchBatteryChanged(Intent intent) {
        if (strategy != null) {
            strategy.onBatteryChanged(intent);
        }
    }


    private void handlePowerConnected(Intent intent) {
        FuelLog2.logDebug(TAG, "onPowerConnected");
        // POWER_CONNECTED carries no level, so the level comes from the sticky battery intent.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // If the sticky intent is null, the connect broadcast is used instead, and its level reads
        // as 0 in getRequestParameter.
        IntentWrapper intentWrapper = new IntentWrapper(batteryStatus != null ? batteryStatus : intent);
        //根据广播获取充电模式
        chargeMode = getRequestParameter(intentWrapper);
        FuelLog2.logInfo(TAG, "getRequestParameter : " + chargeMode);
        //取消上个策略的通知
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuinary);
        //延迟60s发起aie请求，已有待发送的请求时不再重复发送
        if (!mHandler.hasMessages(MSG_SMART_CHARGE_AIE_REQUEST)) {
            FuelLog2.logDebug(TAG, "onPowerConnected send MSG_SMART_CHARGE_AIE_REQUEST delay 60s");
            Message msg = mHandler.obtainMessage(MSG_SMART_CHARGE_AIE_REQUEST);
            mHandler.sendMessageDelayed(msg, SMART_CHARGE_ONE_MINUTE_DELAY);
        } else {
            FuelLog2.logDebug(TAG, "mHandler has same message");
        }
    }

    private void handlePowerDisconnected(Intent intent) {
        FuelLog2.logDebug(TAG, "onPower DisConnected");
        //分发拔出状态
        if (strategy != null) {
            // The strategy hears the unplug first, while it is still set. After that the stop is
            // turned off, charging resumed, the pending request removed and the strategy dropped
            // last.
            strategy.onPowerDisconnected(intent);
        }
        if (BatteryChargeUtils.isHighTempStopAt80Enabled()) {
            //智能停充中则恢复充电
            FuelLog2.logDebug(TAG, "onPowerDisconnected isSmartStopCharging setSmartChargingContinue");
            BatteryChargeUtils.setHighTempStopOff(context);
        }
        BatteryControlUtils.resumeCharge();
        BatteryChargeUtils.setAieStopCharge(this.service, false);
        if (mHandler != null) {
            //移除aie请求
            mHandler.removeMessages(MSG_SMART_CHARGE_AIE_REQUEST);
        }
        //移除策略
        stateListener.onStopCharge();
    }

    /**
     * 亮屏，调用策略onStop
     */
    private void onScreenOn() {
        // Broadcast to method mapping: screen on calls onStop, unlock calls onResume,
        // ralsaNo.open calls onRestart, v2.open calls onOptimize, and v2.continue calls
        // onUserPresent.
        if (strategy != null) {
            strategy.onStop();
        }
    }

    private void onRalsaNoOpen() {
        if (strategy != null) {
            strategy.onRestart();
        }
    }

    /**
     * 智能停充通知恢复充电
     */
    private void onRalsaNoContinue() {
        if (strategy != null) {
            strategy.onUserPresent();
        }
    }

    /**
     * 每分钟时间广播
     */
    private void onTimeTick() {
        if (strategy != null) {
            strategy.onTimeTick();
        }
    }

    private void onUserPresent() {
        //解锁屏幕
        if (strategy != null) {
            strategy.onResume();
        }
    }

    private void onRalsaNoV2Open() {
        if (strategy != null) {
            strategy.onOptimize();
        }
    }

    /**
     * 同步外部充电器连接状态
     *
     * @param pluggedIn 是否连接充电器
     */
    private void updatePlugged(boolean pluggedIn) {
        this.pluggedIn = pluggedIn;
        if (strategy != null) {
            strategy.setPlugged(pluggedIn);
        }
    }

    /**
     * 未充电或节能充电未开启时移除策略
     */
    private void releaseIfIdle() {
        if (!pluggedIn) {
            stateListener.onStopCharge();
            return;
        }
        if (!BatteryChargeUtils.isRalsaNoEnabled(context)) {
            stateListener.onStopCharge();
        }
    }

    /**
     * 发起aie请求
     */
    public void requestAie() {
        if (awarenessFrame == null) {
            VLog.d(TAG, "requestAie failed, init false or frame == null");
            return;
        }
        try {
            // Returns before releaseIfIdle is posted, so any existing strategy is left in place.
            if (chargeMode == 0) {
                //不支持的充电模式不请求
                return;
            }
            // Request body is {"abilityId": ..., "params": {"type": chargeMode}}. The reply is
            // used only when it carries the same ability id.
            JSONObject param = new JSONObject();
            param.put("abilityId", "1000-FF000200");

            JSONObject params = new JSONObject();
            params.put("type", chargeMode);
            param.put("params", params);
            ResponseResult response = awarenessFrame.syncRequest(param.toString());
            VLog.d(TAG, "requestAie result is " + (response != null ? response.getMsg() : "empty"));
            if (response != null) {
                String result = response.getData();
                JSONObject resultObj = new JSONObject(result);
                final String abilityId = resultObj.getString("abilityId");
                if ("1000-FF000200".equals(abilityId)) {
                    JSONObject params2 = resultObj.getJSONObject("params");
                    // The reply's type, not chargeMode, picks the strategy.
                    int type = params2.getInt("type");
                    // strategy is changed on the main looper. safe keeps an exception from
                    // selection or from onRequestResult out of the handler.
                    mHandler.post(() -> safe(() -> {
                        selectStrategy(type);
                        if (strategy != null) {
                            //分发aie结果
                            strategy.onRequestResult(resultObj);
                        }
                    }));
                }
            }
            // Posted after the selection to the same looper, so it runs once the new strategy
            // exists and may remove it at once. A null response still posts it. A JSON error
            // thrown earlier skips it.
            mHandler.post(this::releaseIfIdle);
        } catch (Exception e) {
            FuelLog2.logError(TAG, (e.getMessage()));
        }
    }


    @Override
    public void dispatchAiResult(int statusCode, String errMsg, int aieVersion, ApiStat stat, Object... args) {
        // Any other status leaves the frame as it was, so requestAie keeps returning early if it
        // was never set.
        if (statusCode == 200) {
            awarenessFrame = (AwarenessFrame) AISdkManager.useAwareness();
        } else {
            VLog.d(TAG, "SDK init failed, resultCode:" + statusCode);
        }
    }

    @Override
    public void onServiceDestroy() {
        VLog.d(TAG, "onServiceDestroyed");
        // After this, requestAie returns at once.
        awarenessFrame = null;
        if (switchObserver != null) {
            context.getContentResolver().unregisterContentObserver(switchObserver);
            switchObserver = null;
        }
        if (resolverObserver != null) {
            context.getContentResolver().unregisterContentObserver(resolverObserver);
            resolverObserver = null;
        }
    }

    @Override
    public String[] getActions() {
        // Every action here needs a case in onReceive, or it is ignored.
        return new String[]{
                //插入充电器
                Intent.ACTION_POWER_CONNECTED,
                //拔出充电器
                Intent.ACTION_POWER_DISCONNECTED,
                //电量改变
                Intent.ACTION_BATTERY_CHANGED,
                "android.intent.action.ALARM_CHANGED",
                //亮屏
                Intent.ACTION_SCREEN_ON,
                //解锁屏幕
                Intent.ACTION_USER_PRESENT,
                "android.intent.action.TIME_TICK",
                "com.iqoo.powersaving.ralsaNo.open",
                "com.iqoo.powersaving.ralsaNo.v2.open",
                "com.iqoo.powersaving.ralsaNo.v2.continue",
                AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED};
    }

    @Override
    public void onServiceCreate() {
        FuelLog2.logDebug(TAG, "onServiceCreated");
        // Passing the sticky intent through onReceive sets pluggedIn and the strategy's plug state
        // before any broadcast arrives.
        Intent batteryChangedIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryChangedIntent != null) {
            //同步当前电池状态
            onReceive(batteryChangedIntent);
        }
        // Without a writable rate mode the failure is reported and resolverObserver is not
        // registered. switchObserver from the constructor stays active.
        if (!BatteryControlUtils.isRateModeWritable()) {
            FuelLog2.logDebug(TAG, "unable to write file return");
            VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 2, 0, "10018_21", "10018_21_1");
            return;
        }
        initContentResolver();
    }


    @Override
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        switch (action) {
            // updatePlugged runs before the handler so a strategy sees the new plug state first.
            case Intent.ACTION_POWER_CONNECTED:
                //插入充电器
                updatePlugged(true);
                safe(() -> onPowerConnected(intent));
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                //拔出充电器
                updatePlugged(false);
                safe(() -> onPowerDisconnected(intent));
                BatteryChargeUtils.setAieStopCharge(context, false);
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                // A missing EXTRA_PLUGGED defaults to BATTERY_PLUGGED_AC, which is nonzero, so
                // such an intent counts as plugged.
                int powerPlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
                //更新插拔状态，然后转发给策略
                pluggedIn = powerPlug != 0;
                updatePlugged(powerPlug != 0);
                safe(() -> onBatteryChangedIntent(intent));
                break;
            // LongRalsaNo keeps the empty default onAlarm, onTimeTick, onOptimize and
            // onUserPresent, so these broadcasts do nothing while it is the strategy.
            case AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED:
            case "android.intent.action.ALARM_CHANGED":
                // 系统闹钟广播
                safe(() -> onAlarmChanged());
                break;
            // Same string as Intent.ACTION_SCREEN_ON in getActions.
            case "android.intent.action.SCREEN_ON":
                // 亮屏
                safe(() -> onScreenOn());
                break;
            case Intent.ACTION_USER_PRESENT:
                //解锁屏幕
                safe(() -> onUserPresent());
                break;
            case "android.intent.action.TIME_TICK":
                safe(() -> onTimeTick());
                break;
            // Matches the action string LongRalsaNo passes to its notifications, and here it
            // reaches strategy.onRestart.
            case "com.iqoo.powersaving.ralsaNo.open":
                safe(() -> onRalsaNoOpen());
                break;
            case "com.iqoo.powersaving.ralsaNo.v2.open":
                safe(() -> onRalsaNoV2Open());
                break;
            case "com.iqoo.powersaving.ralsaNo.v2.continue":
                //智能停充通知恢复充电
                safe(() -> onRalsaNoContinue());
                break;
        }
    }
}

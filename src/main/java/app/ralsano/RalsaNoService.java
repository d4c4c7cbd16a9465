/*
 * Drives smart charging for a service. It takes the broadcasts listed in getListenedActions
 * through onIntentReceived, keeps the plugged flag, and forwards each event to the current
 * ChargeStrategy, if there is one. On power connect it computes a request type and posts message
 * 28676 for 60 seconds later. The main-looper handler then runs requestAie on BackgroundExecutor,
 * which asks the frame from onAiResult for a verdict, builds a strategy from the returned type and
 * passes it the response. strategyListener turns strategy decisions into frame calls through
 * AieChargeUtil and clears strategy when a strategy ends.
 */
package app.ralsano;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.common.BroadcastActionReceiver;

import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.talvebex.battery.BatteryDaemonService;

import app.aie.AieCallback;

import app.aifeature.BatteryControlUtils;

import app.aitime.DateUtil;

import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.IntentReader;
import app.report.Logger;
import app.report.NotificationHelper;

import org.json.JSONObject;

import vivo.util.VLog;

public class RalsaNoService implements AieCallback, BroadcastActionReceiver {
    private final Service service;
    private final Context context;
    private final Handler handler;
    /**
     * Stays null until onAiResult succeeds, and again after onRelease; while it is null, no frame
     * requests are made.
     */
    private AwarenessFrame awarenessFrame = null;
    /**
     * Set on power connect by getRequestParameter and read later by requestAie; 0 means no request
     * is sent.
     */
    private int requestType = 0;
    private boolean plugged = false;

    private ChargeStrategy strategy = null;
    private ContentObserver switchObserver = null;
    private ContentObserver chargeSettingObserver = null;
    /**
     * Handed to every strategy, and also used by the service itself to drop the current strategy.
     */
    private final StrategyListener strategyListener = new StrategyListener() {
        @Override
        public void onChargeStateChanged(boolean stop, boolean reCharge, boolean immediately) {
            AieChargeUtil.updateBatteryStatus(awarenessFrame, stop, reCharge, immediately);
        }

        @Override
        public void onStrategyStopped() {
            strategy = null;
        }
    };

    public RalsaNoService(Service service) {
        Logger.debug("AIEServiceChargeLog", "AIEServiceCharge init");
        this.context = service;
        this.service = service;
        // Main-looper handler whose only job is the delayed request. Message 28676 is posted by
        // onPowerConnected and removed on unplug or when the switch is turned off.
        this.handler = new Handler(Looper.getMainLooper()) {
            private void runRequest() {
                requestAie();
            }

            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 28676) {
                    Logger.debug("AIEServiceChargeLog", "onPowerConnected handleMessage MSG_SMART_CHARGE_AIE_REQUEST");
                    // The frame request runs on BackgroundExecutor rather than on the main looper.
                    BackgroundExecutor.EXECUTOR.execute(this::runRequest);
                }
            }
        };
        // Watches optimize_charge_switch. On each change it refreshes plugged from the sticky
        // battery broadcast and lets the strategy see the new state. Then a value of 0 drops the
        // strategy and any pending request, and any other value clears the switch notification.
        service.getContentResolver()
                .registerContentObserver(Settings.System.getUriFor("optimize_charge_switch"),
                        false, this.switchObserver = new ContentObserver(null) {
                            @Override
                            public void onChange(boolean selfChange) {
                                Logger.debug("AIEServiceChargeLog", "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed");
                                Intent batteryStatus = service.registerReceiver(null,
                                        new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                                int plugged = batteryStatus.getIntExtra("plugged", 0);
                                RalsaNoService.this.plugged = plugged != 0;
                                ChargeStrategy strategy = RalsaNoService.this.strategy;
                                if (strategy != null) {
                                    strategy.onPluggedChanged(RalsaNoService.this.plugged);
                                    strategy.onSettingsChanged();
                                }
                                if (Settings.System.getInt(context.getContentResolver(), "optimize_charge_switch",
                                        0) == 0) {
                                    RalsaNoService.this.strategyListener.onStrategyStopped();
                                    RalsaNoService.this.handler.removeMessages(28676);
                                } else {
                                    AieChargeUtil.notifyRalsaNoOpened(context);
                                }
                            }
                        });
        ChargeSettings.init();
        BatteryControlUtils.reset();
    }

    // Picks the AIE request type from charge node support, battery level and whether it is night.
    private int getRequestParameter(IntentReader intent) {
        String date = DateUtil.getTodayDate();
        int level = intent.getIntExtra("level", 0);
        // Night covers 21:00:00 to 23:59:59 and 00:00:00 to 04:00:00 of today.
        boolean isNight = DateUtil.isNowInRange(date + " 21:00:00", date + " 23:59:59");
        if (!isNight) {
            isNight = DateUtil.isNowInRange(date + " 00:00:00", date + " 04:00:00");
        }

        Logger.debug("AIEServiceChargeLog", "getRequestParameter isNight : " + isNight);
        // Example: with both nodes present at level 50, the result is 5 at night and 6 by day. At
        // level 85 the keep path gives 1 at night and 2 by day. With only the rate node at level
        // 50 the result is 4; otherwise it is 0, which requestAie treats as no request.
        if (ChargeSettings.isKeepSocSupported() && BatteryControlUtils.nodeExists("/sys/class/cms_class/keep_soc")) {
            if (ChargeSettings.isChargeRateModeSupported() && BatteryControlUtils.nodeExists("/sys/class/cms_class/ai_charge_rate_mode") && level < 80) {
                return isNight ? 5 : 6;
            } else {
                return !isNight ? 2 : 1;
            }
        } else if (ChargeSettings.isChargeRateModeSupported() && BatteryControlUtils.nodeExists("/sys/class/cms_class/ai_charge_rate_mode") && level < 80) {
            Logger.debug("AIEServiceChargeLog", "request Speed charge");
            return 4;
        } else {
            Logger.debug("AIEServiceChargeLog", "error return type is 0");
            return 0;
        }
    }

    /**
     * Only types 1, 2 and 4 build a new strategy; any other value, including 5 and 6, keeps the
     * current one. updatePlugged then pushes the current plugged state, because a fresh strategy
     * starts unplugged.
     */
    private void selectStrategy(int type) {
        switch (type) {
            case 1:
                this.strategy = new NightRalsaNo(this.context, this.strategyListener);
                break;
            case 2:
                this.strategy = new LongRalsaNoImpl(this.context, this.strategyListener);
                break;
            default:
                break;
            case 4:
                this.strategy = new SpeedRalsaNo(this.context, this.strategyListener);
                break;
        }

        this.updatePlugged(this.plugged);
    }

    /**
     * A second observer on the same setting. When the feature is switched off while a smart stop
     * is active, it clears the stop and tells the frame to resume on BackgroundExecutor.
     */
    private void registerChargeSettingObserver() {
        Logger.debug("AIEServiceChargeLog", "initContentResolver");
        this.context.getContentResolver().registerContentObserver(Settings.System.getUriFor("optimize_charge_switch"), true, this.chargeSettingObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (ChargeSettings.isOptimizeChargeEnabled(RalsaNoService.this.context)) {
                    return;
                }
                if (!ChargeSettings.isSmartStopCharging()) {
                    return;
                }
                Logger.debug("AIEServiceChargeLog", "isSmartStopCharging setSmartChargingContinue");
                boolean doReCharge = ChargeSettings.setSmartChargingContinue(RalsaNoService.this.context);
                AieChargeUtil.updateBatteryStatus(RalsaNoService.this.awarenessFrame, false, doReCharge, true);
            }
        });
    }

    private void handlePowerConnected(Intent intent) {
        this.onPowerConnected(intent);
    }

    private void handlePowerDisconnected(Intent intent) {
        this.onPowerDisconnected(intent);
    }

    private void handleBatteryChanged(Intent intent) {
        this.dispatchBatteryChanged(intent);
    }

    private void handleAlarmChanged() {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onAlarmChanged();
        }
    }

    private void dispatchBatteryChanged(Intent intent) {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onBatteryChanged(intent);
        }
    }

    /**
     * The type is computed now from the current battery level, but the request itself is sent 60
     * s later. If a request is already pending, requestType is still overwritten but the timer is
     * not restarted.
     */
    private void onPowerConnected(Intent intent) {
        Logger.debug("AIEServiceChargeLog", "onPowerConnected");
        Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        // Prefers the sticky battery broadcast for the level, and falls back to the connect intent
        // when there is none.
        IntentReader intentReader = new IntentReader(batteryStatus != null ? batteryStatus : intent);
        this.requestType = this.getRequestParameter(intentReader);
        Logger.info("AIEServiceChargeLog", "getRequestParameter : " + this.requestType);
        NotificationHelper.cancel(this.context, NotificationHelper.NOTIF_ID_CHARGE_CONNECT);
        if (!this.handler.hasMessages(28676)) {
            Logger.debug("AIEServiceChargeLog", "onPowerConnected send MSG_SMART_CHARGE_AIE_REQUEST delay 60s");
            Message message = this.handler.obtainMessage(28676);
            this.handler.sendMessageDelayed(message, 60000L);
        } else {
            Logger.debug("AIEServiceChargeLog", "mHandler has same message");
        }

    }

    /**
     * Order matters. The strategy is told first, while it is still set; then any smart stop is
     * cleared, the nodes are reset and the pending request is withdrawn. The strategy is dropped
     * last.
     */
    private void onPowerDisconnected(Intent intent) {
        Logger.debug("AIEServiceChargeLog", "onPower DisConnected");
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onPowerDisconnected(intent);
        }

        if (ChargeSettings.isSmartStopCharging()) {
            Logger.debug("AIEServiceChargeLog", "onPowerDisconnected isSmartStopCharging setSmartChargingContinue");
            ChargeSettings.setSmartChargingContinue(this.context);
        }

        BatteryControlUtils.reset();
        ChargeSettings.setRalsaNoState(this.service, false);
        if (this.handler != null) {
            this.handler.removeMessages(28676);
        }

        this.strategyListener.onStrategyStopped();
    }

    private void onScreenOn() {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onScreenOn();
        }
    }

    private void onRalsaNoOpen() {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onRalsaNoRestart();
        }
    }

    private void onRalsaNoContinue() {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onRalsaNoContinue();
        }
    }

    private void onTimeTick() {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onTimeTick();
        }
    }

    private void onUserPresent() {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onUserPresent();
        }
    }

    private void onRalsaNoV2Open() {
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onRalsaNoOpen();
        }
    }

    private void updatePlugged(boolean plugged) {
        this.plugged = plugged;
        ChargeStrategy strategy = this.strategy;
        if (strategy != null) {
            strategy.onPluggedChanged(plugged);
        }

    }

    /**
     * Keeps an exception in one event handler from leaving onIntentReceived; the exception is only
     * logged.
     */
    private void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            Logger.error("AIEServiceChargeLog", "run has exception : " + e.getMessage());
        }
    }

    /**
     * Runs after each request, so a strategy built after the charger was removed, or while the
     * feature is off, is dropped at once.
     */
    private void checkChargeState() {
        if (!this.plugged) {
            this.strategyListener.onStrategyStopped();
        } else if (!ChargeSettings.isOptimizeChargeEnabled(this.context)) {
            this.strategyListener.onStrategyStopped();
        }
    }

    /**
     * Sends the chosen type to the frame from the calling thread and waits for the response. The
     * strategy is chosen from the type in the response, not from requestType, and gets the whole
     * response. A type of 0 returns early and skips checkChargeState, and so does any parse or
     * request error, which is only logged.
     */
    public void requestAie() {
        if (this.awarenessFrame != null) {
            try {
                if (this.requestType == 0) {
                    return;
                }

                JSONObject requestInfo = new JSONObject();
                requestInfo.put("abilityId", "1000-FF000200");
                JSONObject params = new JSONObject();
                params.put("type", this.requestType);
                requestInfo.put("params", params);
                ResponseResult result = this.awarenessFrame.syncRequest(requestInfo.toString());
                VLog.d("AIEServiceChargeLog", "requestAie result is " + (result != null ? result.getMsg() : "empty"));
                if (result != null) {
                    String data = result.getData();
                    JSONObject resultParams = new JSONObject(data);
                    if ("1000-FF000200".equals(resultParams.getString("abilityId"))) {
                        this.selectStrategy(resultParams.getJSONObject("params").getInt("type"));
                        ChargeStrategy strategy = this.strategy;
                        if (strategy != null) {
                            strategy.onRequestAieResult(resultParams);
                        }
                    }
                }

                this.checkChargeState();
            } catch (Exception e) {
                Logger.error("AIEServiceChargeLog", e.getMessage());
            }
        } else {
            VLog.d("AIEServiceChargeLog", "requestAie failed, init false or frame == null");
        }

    }

    @Override
    public void onAiResult(int resultCode, String resultMsg, int reserve, ApiStat apiStat, Object... args) {
        // Only result code 200 fetches the frame; otherwise the frame keeps its current value.
        if (resultCode == 200) {
            this.awarenessFrame = (AwarenessFrame) AISdkManager.useAwareness();
        } else {
            VLog.d("AIEServiceChargeLog", "SDK init failed, resultCode:" + resultCode);
        }

    }

    /**
     * Undoes the observer registrations and drops the frame, so later requests do nothing.
     */
    @Override
    public void onRelease() {
        VLog.d("AIEServiceChargeLog", "onServiceDestroyed");
        this.awarenessFrame = null;
        if (this.switchObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(this.switchObserver);
            this.switchObserver = null;
        }
        if (this.chargeSettingObserver != null) {
            this.context.getContentResolver().unregisterContentObserver(this.chargeSettingObserver);
            this.chargeSettingObserver = null;
        }
    }

    @Override
    public String[] getListenedActions() {
        return new String[]{"android.intent.action.ACTION_POWER_CONNECTED",
                "android.intent.action.ACTION_POWER_DISCONNECTED", "android.intent.action.BATTERY_CHANGED",
                "android.intent.action.ALARM_CHANGED", "android.intent.action.SCREEN_ON",
                "android.intent.action.USER_PRESENT", "android.intent.action.TIME_TICK",
                "com.iqoo.powersaving.ralsaNo.open", "com.iqoo.powersaving.ralsaNo.v2.open",
                "com.iqoo.powersaving.ralsaNo.v2.continue"};
    }

    @Override
    public void onStart() {
        Logger.debug("AIEServiceChargeLog", "onServiceCreated");
        // Feeds the sticky battery broadcast through the normal path so that plugged is known
        // before the first event.
        Intent batteryStatus = this.context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        if (batteryStatus != null) {
            this.onIntentReceived(batteryStatus);
        }

        // The charge-setting observer is registered only when the nodes are writable. Otherwise an
        // error is reported and the switch-off resume never runs.
        if (!BatteryControlUtils.isNodeWritable()) {
            Logger.debug("AIEServiceChargeLog", "unable to write file return");
            EventReporter.reportError(BatteryDaemonService.daemonName, 2, 0, "10018_21", "10018_21_1");
        } else {
            this.registerChargeSettingObserver();
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case "android.intent.action.ACTION_POWER_CONNECTED":
                // plugged is set before the request is scheduled, so a strategy built later sees
                // it.
                this.updatePlugged(true);
                this.runSafely(() -> {
                    this.handlePowerConnected(intent);
                });
                break;
            case "android.intent.action.BATTERY_CHANGED":
                // A broadcast without the plugged extra counts as plugged, because the default is
                // 1.
                this.plugged = intent.getIntExtra("plugged", 1) != 0;
                this.updatePlugged(this.plugged);
                this.runSafely(() -> {
                    this.handleBatteryChanged(intent);
                });
                break;
            case "android.intent.action.TIME_TICK":
                this.runSafely(this::onTimeTick);
                break;
            case "android.intent.action.SCREEN_ON":
                this.runSafely(this::onScreenOn);
                break;
            case "android.intent.action.USER_PRESENT":
                this.runSafely(this::onUserPresent);
                break;
            case "android.intent.action.ALARM_CHANGED":
                this.runSafely(this::handleAlarmChanged);
                break;
            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                // The strategy learns of the unplug before handlePowerDisconnected drops it.
                this.updatePlugged(false);
                this.runSafely(() -> {
                    this.handlePowerDisconnected(intent);
                });
                ChargeSettings.setRalsaNoState(this.context, false);
                break;
            // The open action reaches the strategy as onRalsaNoRestart, and the v2 open action as
            // onRalsaNoOpen.
            case "com.iqoo.powersaving.ralsaNo.open":
                this.runSafely(this::onRalsaNoOpen);
                break;
            case "com.iqoo.powersaving.ralsaNo.v2.open":
                this.runSafely(this::onRalsaNoV2Open);
                break;
            case "com.iqoo.powersaving.ralsaNo.v2.continue":
                this.runSafely(this::onRalsaNoContinue);
        }

    }
}

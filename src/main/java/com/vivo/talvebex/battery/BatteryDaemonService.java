/*
 * Runs as a started Android service that hosts a list of battery components (BatteryState
 * objects), chosen in onCreate from package metadata versions, device form factor and charging
 * switches. Each lifecycle event (onCreate, onStartCommand and onDestroy) is forwarded to every
 * component in that list, and each call is guarded so one failing component does not stop the
 * rest. Components that also implement AwarenessCallback declare broadcast actions, which are
 * merged into one IntentFilter for a single receiver. mActionListeners then routes each incoming
 * action to the callbacks that asked for it. A component is removed through accept, which posts
 * the removal to the main thread and rebuilds that routing map.
 */
package com.vivo.talvebex.battery;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.talvebex.battery.batterywarn.BatteryWarningService;

import common.AwarenessCallback;
import common.BatteryState;

import battery.ChargeStatusHandler;
import battery.RalsaNoLimitService;

import app.aie.AieService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FlipController;
import app.util.FuelLog2;
import app.util.IntentWrapper;
import app.util.NotificationUtils;
import app.util.PrefManager;
import app.util.RefSystemProperties;
import app.util.VivoDataUtils;

import battery.daemon.FastChargeManager;

import power.save.LastPowerService;

import power.wireless.ReverseWirelessCharge;

import app.battery.vcode.VCodeBatteryService;

public class BatteryDaemonService extends Service implements Consumer<BatteryState> {
    private static final String TAG = "BatteryDaemonService";
    public static String sDeviceFlavor = "";
    /**
     * Both static flags start as false: the chained assignment also sets sChargingState, which is
     * declared below without an initializer and so keeps that value.
     */
    public static Boolean isCharging = sChargingState = false;
    /**
     * Components in the order they were added; every lifecycle forward and the action map are
     * built from this list, so it must be filled before registerActionReceiver runs in onCreate.
     */
    private final List<BatteryState> mServices = new ArrayList<>();
    /**
     * Maps each action string to the callbacks that declared it; buildActionSet rebuilds it from
     * scratch and the receiver reads it on each broadcast.
     */
    private final HashMap<String, List<AwarenessCallback>> mActionListeners = new HashMap<>();
    public static Boolean sChargingState;
    /**
     * Last known fold state; it is only set and compared on foldable devices, so on other devices
     * it stays false.
     */
    private boolean isFolded;

    /**
     * 定义一个广播接受者
     */
    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        // Runs one callback and logs any exception, so a failing listener does not stop delivery
        // to the rest of the list for the same action.
        private static void dispatchAction(final Intent intent, final AwarenessCallback cast) {
            if (cast != null) {
                try {
                    cast.onReceive(intent);
                } catch (final Exception e) {
                    FuelLog2.logError(TAG, "BroadcastReceiver receive failed");
                }
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = new IntentWrapper(intent).getAction();
            // An action with no entry gives null here and the broadcast is dropped, for example
            // when its only listener was removed after the receiver was registered.
            final List<AwarenessCallback> list = mActionListeners.get(action);
            if (list != null) {
                CommonUtils.forEachItem(list, cast -> dispatchAction(intent, cast));
            }
        }
    };

    /**
     * 在主线程异步移除服务
     */
    @Override
    public void accept(BatteryState batteryState) {
        // Removal is posted rather than run inline. A service calling accept from its own
        // onReceive would otherwise change the list while it is being iterated.
        new Handler(Looper.getMainLooper()).post(() -> removeService(batteryState));
    }

    /**
     * List.remove returns false for an object not in the list, so a second removal of the same
     * component neither rebuilds the map nor destroys it twice. The map is rebuilt before
     * onServiceDestroy, and both run on the main thread like the receiver, so the component gets
     * no further broadcasts; the registered IntentFilter itself is not changed.
     */
    private void removeService(final BatteryState batteryState) {
        if (batteryState != null) {
            try {
                FuelLog2.logDebug(TAG, "removeListeners");
                if (mServices.remove(batteryState)) {
                    buildActionSet();
                    batteryState.onServiceDestroy();
                }
            } catch (final Exception e) {
                FuelLog2.logError(TAG, "removeListeners failed : " + e.getMessage());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used through start
        // requests.
        return null;
    }

    /**
     * 配置发生变化时回调
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (CommonUtils.isFoldable()) {
            // The notification layout is switched only when the fold state actually changes.
            final boolean newIsFold = CommonUtils.isFolded(this);
            FuelLog2.logDebug(TAG, "optimise newIsFold:" + newIsFold + " mIsCharging:" + isCharging);
            // Example: unfolding gives newIsFold false while isFolded is true, so the field is
            // updated and the layout switched; a rotation with no fold change leaves both equal
            // and does nothing.
            if (isFolded != newIsFold) {
                isFolded = newIsFold;
                NotificationUtils.onScreenSwitchChanged(isFolded, this);
            }
        }
    }



    @Override
    public void onCreate() {
        FuelLog2.logDebug(TAG, "onCreate " + this);
        super.onCreate();
        if (CommonUtils.isFoldable()) {
            // Seeds the fold state so the first configuration change compares against the real
            // posture rather than the default false.
            isFolded = CommonUtils.isFolded(this);
        }
        sDeviceFlavor = CommonUtils.getAppVersionName(this);
        // Runs before any component is constructed, so the two notification channels exist from
        // the start.
        preloadHealthSupport();
        // Starts as supported and is cleared below unless the last-power metadata version equals
        // 1; together with the ROM check it decides whether LastPowerService is added.
        int lastPowerSupport = 1;
        // Each metadata read is compared against 1; any other value counts as unsupported.
        final int daemonVersion = CommonUtils.getMetaDataVersion(this, "com.vivo.daemonService", "vivo.daemon.charge.version");
        if (daemonVersion == 1) {
            mServices.add(new BatteryWarningService(this));
        }
        final boolean powerSavingSupport = CommonUtils.getMetaDataVersion(this, "com.iqoo.powersaving", "vivo.powersave.charge.version") == 1;
        // Set on the static before AieService is constructed further down, so the flag is already
        // in place when that component is built.
        AieService.enabled = CommonUtils.getMetaDataVersion(this, "com.iqoo.powersaving", "vivo.powersave.smart.charge.new") == 1;
        FuelLog2.logDebug(TAG, "daemonVersion is " + daemonVersion + " powerSavingSupport is " + powerSavingSupport + " sSmartNewSupport is " + AieService.enabled);
        // The VCode, reverse wireless, fast-charge and AieService components are all gated on the
        // power-saving charge metadata; without it, none of them is added.
        if (powerSavingSupport) {
            mServices.add(new VCodeBatteryService(this));
            if (BatteryChargeUtils.isWirelessChargeSupported()) {
                mServices.add(new ReverseWirelessCharge(this));
            }
            final boolean noPrompt = PrefManager.getBoolean(this, "fast_charge_temp_prompt", false, "systemValues");
            final boolean balanceCharge = BatteryChargeUtils.isBalanceChargeSwitch();
            FuelLog2.logDebug(TAG, "noPrompt is " + noPrompt + " balanceCharge is " + balanceCharge);
            // The fast-charge component is added only when the prompt preference is still false,
            // the balance-charge switch is on and the platform is API 31 or later.
            if (!noPrompt && balanceCharge && Build.VERSION.SDK_INT >= 31) {
                mServices.add(new FastChargeManager(this, this));
            }
            if (BatteryChargeUtils.isChargeSwitch()) {
                mServices.add(new AieService(this));
            }
        }

        if (CommonUtils.isFlip()) {
            // The listener is registered with a Handler on the calling thread's looper, which is
            // the main thread in onCreate; the controller is not kept in a field.
            new FlipController(this).registerStateListener(new Handler());
        }

        if (CommonUtils.isFlip() || CommonUtils.isFoldable()) {
            mServices.add(new ChargeStatusHandler(this));
        }
        if (CommonUtils.getMetaDataVersion(this, "com.iqoo.powersaving", "vivo.powersave.last.version") != 1) {
            lastPowerSupport = 0;
        }
        if (lastPowerSupport != 0 && CommonUtils.isRomAtLeast14()) {
            mServices.add(new LastPowerService(this));
        }

        if (BatteryChargeUtils.isHighTempStopFeatureSupported()) {
            mServices.add(new RalsaNoLimitService(this));
        }
        // All components are constructed first and only then created, in list order; a component
        // whose onServiceCreate throws stays in the list and still gets start and destroy calls.
        CommonUtils.forEachItem(mServices, BatteryDaemonService::createService);
        // The receiver is registered only now because its IntentFilter is built once, from the
        // actions of the components present at this point.
        registerReceiverSafely();
        registerExperienceObserver();
    }

    /**
     * 注册广播
     */
    private void registerReceiverSafely() {
        try {
            registerActionReceiver();
        } catch (Exception e) {
            FuelLog2.logError(TAG, "registerAction failed : " + e.getMessage());
        }
    }

    /**
     * Creates the two notification channels, then copies the read-only health-support property
     * into a persistent one. Only 0, 1 and 2 are copied; the default -1 for an unset property, or
     * any other value, leaves the persistent property as it was.
     */
    private void preloadHealthSupport() {
        NotificationUtils.createChannel(getApplicationContext(), "notification_channel_high", "notification_channel_high");
        NotificationUtils.createChannel(getApplicationContext(), "notification_channel_default", "notification_channel_default");
        final int healthSupport = RefSystemProperties.getInt("ro.vivo.ard_upgrade_battery_health_support", -1);
        FuelLog2.logDebug(TAG, "preload healthSupport is " + healthSupport);
        if (healthSupport == 0 || healthSupport == 1 || healthSupport == 2) {
            RefSystemProperties.set("persist.vivo.battery_health_support", String.valueOf(healthSupport));
        }
    }

    private static void createService(final BatteryState batteryState) {
        try {
            batteryState.onServiceCreate();
        } catch (final Exception e) {
            FuelLog2.logError(TAG, "onServiceCreate failed");
        }
    }

    @Override
    public void onDestroy() {
        // Every component gets onServiceDestroy even if an earlier one throws. The list is then
        // cleared, so a removal still posted through accept finds nothing and does nothing.
        super.onDestroy();
        FuelLog2.logDebug(TAG, "onDestroy");
        CommonUtils.forEachItem(mServices, BatteryDaemonService::destroyService);
        mServices.clear();
        getContentResolver().unregisterContentObserver(mExperienceObserver);
        // unregisterReceiver throws if the receiver was never registered, for example when
        // registerReceiverSafely caught a failure, so the call is guarded.
        try {
            unregisterReceiver(mActionReceiver);
        } catch (final Exception e) {
            FuelLog2.logError(TAG, "onDestroy error " + e.getMessage());
        }
    }

    private static void destroyService(final BatteryState batteryState) {
        try {
            batteryState.onServiceDestroy();
        } catch (final Exception e) {
            FuelLog2.logError(TAG, "onDestroy failed");
        }
    }

    /**
     * @param intent    要开启Service的意图
     * @param flags     　　启动请求时是否有额外数据
     * @param startId   　　用于指明启动请求
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FuelLog2.logDebug(TAG, "onStartCommand, intent:" + intent + " this:" + this);
        CommonUtils.forEachItem(mServices, batteryState -> dispatchStartCommand(intent, flags, startId, batteryState));
        // Every component sees the same intent, which may be null when the system restarts the
        // service; the return value is the base Service default.
        return super.onStartCommand(intent, flags, startId);
    }

    private static void dispatchStartCommand(final Intent intent, final int flags, final int startId, final BatteryState batteryState) {
        try {
            batteryState.onServiceStartCommand(intent, flags, startId);
        } catch (final Exception e) {
            FuelLog2.logError(TAG, "onStartCommand failed");
        }
    }

    /**
     * Null actions are skipped here because collectHandlerActions copies each action array into
     * the set as it is, nulls included.
     */
    private void registerActionReceiver() {
        FuelLog2.logDebug(TAG, "registerAction !");
        final HashSet<String> set = buildActionSet();
        final IntentFilter intentFilter = new IntentFilter();
        for (final String s : set) {
            if (s != null) {
                intentFilter.addAction(s);
            }
        }
        registerReceiver(mActionReceiver, intentFilter, CommonUtils.getSdkFlag());
    }

    private void registerExperienceObserver() {
        // Reads the current value before registering, so the flag is correct even if the setting
        // never changes; a missing setting reads as 0, meaning off.
        VivoDataUtils.enabled = Settings.System.getInt(this.getContentResolver(), "user_experience_improve_plan", 0) == 1;
        FuelLog2.logDebug(TAG, "onChange sExperience is " + VivoDataUtils.enabled);
        getContentResolver().registerContentObserver(Settings.System.getUriFor("user_experience_improve_plan"), false, mExperienceObserver);
    }

    /**
     * Clears mActionListeners, refills it from the current component list and returns the union of
     * all declared actions. Example: components declaring {A, B} and {B} give A→[first], B→[first,
     * second] and the set {A, B}.
     */
    private HashSet<String> buildActionSet() {
        mActionListeners.clear();
        final HashSet set = new HashSet();
        CommonUtils.forEachItem(mServices, service -> collectHandlerActions(set, service));
        logActionMap();
        return (HashSet<String>) set;
    }

    /**
     * Only components that also implement AwarenessCallback take part, and a null actions array
     * adds nothing. An action listed twice in one array adds the same callback twice, so it is
     * called twice for each such broadcast.
     */
    private void collectHandlerActions(final HashSet<String> actionSet, final BatteryState batteryState) {
        if (batteryState instanceof AwarenessCallback) {
            final AwarenessCallback callback = (AwarenessCallback) batteryState;
            final String[] actions = callback.getActions();
            if (actions != null) {
                final List<String> asList = Arrays.asList(actions);
                for (final String s : asList) {
                    if (s == null) {
                        continue;
                    }
                    final List<AwarenessCallback> list = mActionListeners.get(s);
                    if (list == null) {
                        final ArrayList callbacks = new ArrayList();
                        callbacks.add(callback);
                        mActionListeners.put(s, callbacks);
                    } else {
                        list.add(callback);
                    }
                }
                actionSet.addAll(asList);
            }
        }
    }

    /**
     * Writes one debug line per action, listing the class of each registered callback separated by
     * tabs.
     */
    private void logActionMap() {
        final Set<String> keySet = mActionListeners.keySet();
        if (keySet != null) {
            for (final String s : keySet) {
                final List<AwarenessCallback> list = mActionListeners.get(s);
                final StringBuilder sb = new StringBuilder("logMapInfo key = " + s);
                if (list != null) {
                    for (final AwarenessCallback callback : list) {
                        sb.append("\t");
                        sb.append(callback.getClass().toString());
                    }
                }
                FuelLog2.logDebug(TAG, "logMapInfo : " + sb.toString());
            }
        }
    }

    /**
     * 监听数据库值的变化
     */
    private final ContentObserver mExperienceObserver = new ContentObserver(null) {
        @Override
        public void onChange(final boolean b) {
            VivoDataUtils.enabled = Settings.System.getInt(BatteryDaemonService.this.getContentResolver(), "user_experience_improve_plan", 0) == 1;
            FuelLog2.logDebug(TAG, "onChange sExperience is " + VivoDataUtils.enabled);
        }
    };
}

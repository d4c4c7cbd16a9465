/*
 * Wires the AI-engine side of the battery daemon. The constructor picks one set of AieListener
 * modules from the engine's metadata version and the product model, and the service lifecycle then
 * drives both those modules and the AI SDK. onServiceCreate lets the modules set up before SDK
 * init starts, and a successful SDK callback sets aieInited and forwards the result to every
 * module. Broadcasts for getActions are forwarded only while aieInited is true, and only to
 * modules that are AwarenessCallback. aieReleased marks teardown, so a late successful callback
 * destroys the SDK instead of marking it ready.
 */
package app.aie;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.vivo.aisdk.AISdkApiCallback;
import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.talvebex.battery.BatteryDaemonService;

import common.ActionReceiverBase;
import common.AwarenessCallback;

import java.util.ArrayList;
import java.util.List;

import app.ralsano.AieServiceImpl;
import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.VivoDataUtils;
import battery.ralsano.AieServiceCompat;
import ralsano.RalsaNoService;

import vivo.util.VLog;

public class AieService extends ActionReceiverBase {
    private final Service service;
    private final List<AieListener> listenerList = new ArrayList<>();
    public static boolean initialized = false;
    public static boolean enabled = false;

    public AieService(BatteryDaemonService batteryDaemonService) {
        super(batteryDaemonService, batteryDaemonService);
        this.service = batteryDaemonService;

        int aiVersion = CommonUtils.getMetaDataVersion(batteryDaemonService, "com.vivo.aiengine",
                "smart_charge_version");
        // Version 1 of the engine's smart_charge_version metadata plus a matching model uses
        // RalsaNoService alone. Any other combination uses the compat module, plus AieServiceImpl
        // wrapping it when RalsaNo V3 is supported.
        if (aiVersion == 1 && isAiProduct()) {
            initAiModule();
        } else {
            initLegacyModules();
        }
        FuelLog2.logDebug("BatteryDaemonService_AIEService", "AIEService construct");
    }

    private void initLegacyModules() {
        // The same compat instance is both a listener and passed into AieServiceImpl, so both work
        // with one object.
        AieServiceCompat aieServiceCompat = new AieServiceCompat(service);
        listenerList.add(aieServiceCompat);
        if (BatteryChargeUtils.isRalsaNoV3Supported()) {
            listenerList.add(new AieServiceImpl(service, aieServiceCompat));
        }
    }

    private void initAiModule() {
        RalsaNoService ralsaNoService = new RalsaNoService(service);
        listenerList.add(ralsaNoService);
    }

    private void startAie() {
        // Cleared before init so a success callback from this start is not treated as arriving
        // after release.
        aieReleased = false;
        try {
            initAieAndReceiver();
        } catch (Exception e) {
            // A throw leaves the SDK marked not inited, so onReceive keeps dropping broadcasts
            // until a later success.
            aieInited = false;
            FuelLog2.logError("BatteryDaemonService_AIEService", "onServiceCreate failed: " + e.getMessage());
        }
    }

    private void initAieAndReceiver() {
        if (!aieInited) {
            FuelLog2.logDebug("BatteryDaemonService_AIEService", "initAieAndReceiver aieInit");
            // Passing tryAgain true allows one automatic retry if the SDK callback reports
            // failure.
            initAieSdk(context, service.getApplication(), true);
        }
        // Clears the AI stop-charge flag at each start, even when the SDK was already inited.
        BatteryChargeUtils.setAieStopCharge(context, false);
    }

    /**
     * 是否AI机型
     */
    private boolean isAiProduct() {
        // Substring match on the model string, so any model string containing either code counts
        // as an AI product.
        boolean isAi = CommonUtils.productModel.contains("PD2203") || CommonUtils.productModel.contains("PD2278");
        FuelLog2.logInfo("BatteryDaemonService_AIEService", "isAIProduct: " + isAi);
        return isAi;
    }

    private static void dispatchToReceiver(Intent intent, AieListener listener) {
        // Listeners without AwarenessCallback get no broadcasts. An exception from a listener is
        // logged and swallowed here, so it does not leave this method.
        if (listener instanceof AwarenessCallback) {
            try {
                ((AwarenessCallback) listener).onReceive(intent);
            } catch (Exception e) {
                FuelLog2.logError("BatteryDaemonService_AIEService", "onReceive failed");
            }
        }
    }

    private void releaseAieAndReceiver() {
        // Set first, so an init callback arriving after this point destroys the SDK rather than
        // setting aieInited.
        aieReleased = true;
        if (aieInited) {
            FuelLog2.logDebug("BatteryDaemonService_AIEService", "releaseAieAndReceiver aieDestroy");
            destroyAiSdk();
            // Cleared even when destroy throws, since destroyAiSdk logs and swallows the
            // exception.
            aieInited = false;
        }
        BatteryChargeUtils.setAieStopCharge(context, false);
    }

    @Override
    public void onServiceCreate() {
        FuelLog2.logDebug("BatteryDaemonService_AIEService", "onServiceCreate");
        // Modules run their own create hooks before SDK init is started.
        for (AieListener listener : listenerList) {
            listener.onServiceCreate();
        }
        startAie();
    }

    @Override
    public void onServiceDestroy() {
        // SDK release comes before module teardown, so modules are destroyed after aieReleased is
        // already set.
        releaseAieAndReceiver();
        for (AieListener listener : listenerList) {
            listener.onServiceDestroy();
        }
    }

    @Override
    public String[] getActions() {
        return new String[]{
                "android.intent.action.ACTION_POWER_CONNECTED",
                "android.intent.action.ACTION_POWER_DISCONNECTED",
                "android.intent.action.BATTERY_CHANGED",
                "android.intent.action.SCREEN_ON",
                "android.intent.action.USER_PRESENT",
                "android.intent.action.TIME_TICK",
                "com.iqoo.powersaving.ralsaNo.open",
                "com.iqoo.powersaving.fastCharge.hide",
                "com.iqoo.powersaving.ralsaNo.v2.open",
                "com.iqoo.powersaving.ralsaNo.v2.continue",
                "android.intent.action.ALARM_CHANGED",
                "android.app.action.NEXT_ALARM_CLOCK_CHANGED"};
    }

    @Override
    public void onStart(Intent intent, int startId, int flags) {
    }

    @Override
    public void onReceive(Intent intent) {
        // Broadcasts that arrive before the SDK success callback, after release or after a failed
        // init are dropped, not queued.
        if (!aieInited) {
            FuelLog2.logInfo("BatteryDaemonService_AIEService", "onReceive return init is false!");
            return;
        }

        CommonUtils.forEachItem(listenerList, item -> dispatchToReceiver(intent, item));
    }


    void destroyAiSdk() {
        try {
            AISdkManager.destroy();
        } catch (Exception e) {
            FuelLog2.logError("BatteryDaemonService_AIEService", e.getMessage());
        }
    }

    /**
     * aieInited is set true only by a success callback; aieReleased is true from release until the
     * next startAie.
     */
    private boolean aieInited = false;
    private boolean aieReleased = false;

    /**
     * Does nothing if already inited. With tryAgain true, a failed callback retries exactly once
     * with tryAgain false. The second failure reports and calls notifyChanged.
     */
    public void initAieSdk(Context context, Application application, boolean tryAgain) {
        if (aieInited) {
            FuelLog2.logDebug("BatteryDaemonService_AIEService", "aieInit is inited !");
            return;
        }
        AISdkApiCallback mAISdkApiCallback = new AISdkApiCallback() {
            @Override
            public void onAiResult(int resultCode, String message, int apiId, ApiStat apiStat,
                                   Object... args) {
                // A callback after release: on success the just-started SDK is torn down, and in
                // either case aieInited is left as it is.
                if (aieReleased) {
                    if (resultCode == 200) {
                        destroyAiSdk();
                    }
                    return;
                }
                // resultCode 200 is treated as success, and only then do the modules receive
                // dispatchAiResult.
                if (resultCode == 200) {
                    aieInited = true;
                    VLog.d("BatteryDaemonService_AIEService", "SDK init success!!!");
                    for (AieListener listener : listenerList) {
                        listener.dispatchAiResult(resultCode, message, apiId, apiStat, args);
                    }
                } else {
                    aieInited = false;
                    VLog.d("BatteryDaemonService_AIEService",
                            "SDK init failed, resultCode:" + resultCode + " tryAgain is " + tryAgain);
                    if (tryAgain) {
                        // The retry reenters initAieSdk. aieInited was just set false, so the
                        // guard at the top lets it through.
                        initAieSdk(context, application, false);
                    } else {
                        VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor,
                                3, 0, "10018_19", "10018_19_1");
                        notifyChanged();
                    }
                }
            }
        };

        try {
            AISdkManager.Builder builder = new AISdkManager.Builder();
            builder.context(context).userId(context.getPackageName())
                    .callback(mAISdkApiCallback).application(application).appId("<APP_ID>")
                    .stat(false).apiStatEnable(false).init();
        } catch (Exception e) {
            // A synchronous throw from the builder skips the retry path and reports at once, with
            // the same codes as a second callback failure.
            VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 3,
                    0, "10018_19", "10018_19_1");
            notifyChanged();
            VLog.d("BatteryDaemonService_AIEService",
                    "SDK init failed, AISdkManager error :" + e.getMessage());
        }
    }
}

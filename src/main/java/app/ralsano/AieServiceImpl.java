/*
 * Relays AI SDK results and battery and power broadcasts to a RalsaNoManager, and shows the user a
 * prompt when charging is paused. When the SDK reports success, a stop-charge callback is
 * installed on the manager and the awareness frame is handed to it. A true stop-charge result
 * while plugged in shows an overlay at once on an unlocked screen. On a locked screen it posts a
 * notification and queues the overlay until USER_PRESENT. Unplugging, a switch change and a
 * restart each clear whatever prompt is pending. The settings observer caches the switch value, so
 * only real flips reset the plug state and the prompts.
 */
package app.ralsano;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.talvebex.battery.BatteryDaemonService;

import common.AwarenessCallback;
import common.BatteryStrings;

import java.util.HashMap;
import java.util.function.Consumer;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.NotificationUtils;
import app.util.VivoDataUtils;

import app.aie.AieListener;
import battery.BatteryDelayQueue;
import battery.ralsano.AieServiceCompat;

import vivo.util.VLog;

/**
 * Bridges AI SDK results and charging broadcasts to RalsaNoManager. A stop-charge result that
 * arrives while plugged in prompts the user with a notification or an overlay. The
 * "ralsaNo.open" action then restarts charging.
 */
public class AieServiceImpl implements AieListener, AwarenessCallback {

    /**
     * Host service, used as the Context for receivers, strings, notifications and the content
     * resolver.
     */
    private final Service service;

    /**
     * Built in the constructor and owned here; it is also handed to compat as its state listener,
     * and it is released in onServiceDestroy.
     */
    private final RalsaNoManager chargeController;

    /**
     * Overlay tasks deferred while the keyguard is locked. They run once on USER_PRESENT, and they
     * are dropped on unplug, in continueCharge and when the switch turns off.
     */
    private final BatteryDelayQueue<Runnable> taskQueue = new BatteryDelayQueue<>();

    /**
     * Last known switch value; the observer compares against it so callbacks that leave the value
     * unchanged do nothing.
     */
    private boolean ralsaNoOn = false;

    // Watches the smart charge switch. Registered in the constructor, unregistered on destroy.
    private ContentObserver settingsObserver;

    /**
     * Plug state, set by power broadcasts or refreshed from the sticky battery intent; a queued
     * overlay reads it again when it finally runs.
     */
    private boolean charging = false;

    /**
     * Null until dispatchAiResult sees code 200, and cleared on destroy; restartCharge passes
     * whatever value it holds to updateBatteryStatus.
     */
    private AwarenessFrame frame = null;

    // posts the smart charge notification on message 4097
    private final Handler handler;

    /**
     * Handles every intent forwarded through onReceive; actions not listed reach the default
     * branch and are ignored.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "android.intent.action.BATTERY_CHANGED": {
                    if (chargeController != null) {
                        chargeController.onBatteryChanged(intent);
                    }
                    break;
                }
                case "android.intent.action.ACTION_POWER_CONNECTED": {
                    if (chargeController != null) {
                        chargeController.onPowerConnected();
                    }
                    // Recording the plug here lets handleStopCharge skip querying the sticky
                    // battery intent.
                    charging = true;
                    break;
                }
                case "android.intent.action.ACTION_POWER_DISCONNECTED": {
                    if (chargeController != null) {
                        chargeController.onPowerDisconnected();
                    }
                    // Any deferred overlay or pending notification is stale once unplugged, so all
                    // prompt state is dropped and the AIE stop flag is reset.
                    taskQueue.clear();

                    if (handler != null) {
                        handler.removeMessages(4097);
                    }

                    NotificationUtils.cancelNotification(service, NotificationUtils.notificationIdSecondary);
                    charging = false;
                    BatteryChargeUtils.setAieStopCharge(service, false);
                    break;
                }
                case "android.intent.action.USER_PRESENT": {
                    FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "actionReceiver action is ACTION_USER_PRESENT");
                    // Runs each overlay deferred during the lock screen, now that the user has
                    // unlocked, and empties the queue.
                    taskQueue.executeOnceAndClear((Consumer<Runnable>) java.lang.Runnable::run, true);
                    break;
                }
                case "com.iqoo.powersaving.ralsaNo.open": {
                    FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "actionReceiver action is NOTIF_ID_SMART_AIE_CHARGE_ACTION");
                    if (chargeController != null) {
                        // The user chose to charge now: the manager refreshes its fatigue state
                        // and reschedules before charging restarts.
                        chargeController.updateFatigue();
                        chargeController.schedulePeriodic();
                    }
                    restartCharge();

                    // Records when the restart happened and the battery capacity at that moment.
                    HashMap<String, String> eventParams = new HashMap();
                    eventParams.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
                    eventParams.put("restart_value", String.valueOf(CommonUtils.getBatteryCapacity(service)));
                    VivoDataUtils.reportEvent("A314|10045", eventParams);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * compat may be null. When given, it shares this instance's RalsaNoManager.
     */
    public AieServiceImpl(Service service, AieServiceCompat compat) {
        FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "AIEServiceImpl init");

        this.service = service;
        // Created before the compat hookup so that compat receives this same instance.
        this.chargeController = new RalsaNoManager(service);

        if (compat != null) {
            compat.setStateListener(this.chargeController);
        }

        // Runs on the main looper; handleStopCharge also passes it to sendNotificationOverlay.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 4097) {
                    FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "NOTIF_ID_SMART_AIE_CHARGE_MSG send notification");

                    // Cancelling first means the prompt is replaced instead of stacking a second
                    // copy under the same id.
                    NotificationUtils.cancelNotification(service, NotificationUtils.notificationIdSecondary);

                    // Same arguments as the lock-screen notification in handleStopCharge; the
                    // action string is the one the receiver treats as restart.
                    NotificationUtils.sendNotification(service, NotificationUtils.notificationIdSecondary, "com.iqoo.powersaving.ralsaNo.open",
                            service.getString(BatteryStrings.battery_smart_prompt_charge_action_now),
                            service.getString(CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)),
                            service.getString(BatteryStrings.battery_smart_charge_long_prompt, 80));
                }
            }
        };

        // Seeds the cache so the first observer callback is compared against the state at
        // construction time.
        ralsaNoOn = BatteryChargeUtils.isRalsaNoEnabled(service);

        service.getContentResolver().registerContentObserver(Settings.System.getUriFor("optimize_charge_switch"), true, settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            public void onChange(boolean selfChange) {
                FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed");

                boolean enabled = BatteryChargeUtils.isRalsaNoEnabled(service);
                if (ralsaNoOn == enabled) {
                    FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed same value");
                    return;
                }

                ralsaNoOn = enabled;
                // Each real flip refreshes the plug state and copies it into the manager.
                updateChargingState();

                if (enabled) {
                    FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "isRalsaNoEnable true");
                } else {
                    taskQueue.clear();
                    FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "isRalsaNoEnable false");
                }

                // A prompt raised under the old switch value no longer applies, so it is withdrawn
                // in both directions.
                NotificationUtils.cancelNotification(service, NotificationUtils.notificationIdSecondary);

                handler.removeMessages(4097);
            }
        });
    }

    /**
     * Clears every pending prompt: the queued message, the shown notification and the deferred
     * overlays.
     */
    private void continueCharge() {
        VLog.d("BatteryDaemonService_AIEServiceImpl", "continueCharge");

        if (handler != null) {
            handler.removeMessages(4097);
        }

        NotificationUtils.cancelNotification(service, NotificationUtils.notificationIdSecondary);

        taskQueue.clear();
    }

    /**
     * Only a true result while the device is plugged in leads to a prompt; otherwise the result is
     * only logged.
     */
    private void handleStopCharge(boolean stopCharge) {

        if (!stopCharge)
            FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "stopCharge false return");
        else {
            // The field can still be false if no power-connected broadcast has arrived yet, for
            // example when the service starts while already plugged in, so the sticky intent is
            // checked.
            if (!charging) {
                updateChargingState();
            }

            if (charging) {
                // Checks charging again at run time, because a deferred task may run long after it
                // was queued.
                Runnable overlayTask = new Runnable() {
                    public void run() {
                        if (charging) {
                            FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "sendNotificationOverlay runnable");
                            NotificationUtils.sendNotificationOverlay(service, NotificationUtils.notificationIdSecondary, "com.iqoo.powersaving.ralsaNo.open",
                                    service.getString(BatteryStrings.battery_smart_prompt_charge_action_now),
                                    service.getString(CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)),
                                    service.getString(BatteryStrings.battery_smart_charge_long_prompt, 80), handler);
                        } else {
                            FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "sendNotificationOverlay isCharging false");
                        }

                    }
                };

                // On an unlocked screen the overlay is shown at once and nothing is queued.
                if (!CommonUtils.isKeyguardLocked2(service)) {
                    FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "sendNotificationOverlay");
                    overlayTask.run();
                    return;
                }

                // on the lock screen post a plain notification and show the overlay after unlock
                FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "sendNotification isInLockScreenMode true");
                NotificationUtils.sendNotification(service, NotificationUtils.notificationIdSecondary, "com.iqoo.powersaving.ralsaNo.open",
                        service.getString(BatteryStrings.battery_smart_prompt_charge_action_now),
                        service.getString(CommonUtils.chooseValue(BatteryStrings.battery_smart_charge_title, BatteryStrings.battery_smart_charge_behav_charge_title)),
                        service.getString(BatteryStrings.battery_smart_charge_long_prompt, 80));
                // Runs on the next USER_PRESENT, unless an unplug or a switch-off clears the queue
                // first.
                taskQueue.push(overlayTask);

            } else FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "isCharging is false");

        }
    }

    /**
     * Calling registerReceiver with a null receiver only returns the sticky BATTERY_CHANGED
     * intent. A non-zero "plugged" extra means any power source, and the result is mirrored into
     * the manager.
     */
    private void updateChargingState() {
        Intent batteryStatus = this.service.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        this.charging = batteryStatus.getIntExtra("plugged", 0) != 0;
        this.chargeController.charging = this.charging;
    }

    @Override
    public void dispatchAiResult(int resultCode, String info, int extra, ApiStat apiStat, Object... params) {

        // Code 200 is treated as success: the callback is installed and the frame is fetched and
        // shared; any other code is only logged.
        if (resultCode == 200) {
            queryStopCharge();
            this.frame = (AwarenessFrame) AISdkManager.useAwareness();
            this.chargeController.setFrame(this.frame);

        } else {
            VLog.d("BatteryDaemonService_AIEServiceImpl", "SDK init failed, resultCode:" + resultCode);
        }

    }

    @Override
    public void onServiceDestroy() {
        // Stops the switch observer and drops the frame before the manager releases its own
        // resources.
        service.getContentResolver().unregisterContentObserver(settingsObserver);
        frame = null;
        chargeController.release();
    }

    @Override
    public String[] getActions() {
        // An empty array; this listener asks for no further actions.
        return new String[0];
    }

    @Override
    public void onServiceCreate() {
        // Initialises the manager, then only reports a data event if the keep_soc node cannot be
        // written.
        chargeController.init();

        if (!BatteryControlUtils.isKeepSocWritable()) {
            FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "unable to write file return");
            VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 2, 0, "10018_22", "10018_22_1");
        }
    }


    @Override
    public void onReceive(Intent intent) {
        // Reuses the anonymous receiver's dispatch, with the service as its Context.
        actionReceiver.onReceive(service, intent);
    }

    /**
     * Routes every stop-charge result from the manager into handleStopCharge.
     */
    void queryStopCharge() {
        this.chargeController.setCallBack(new CommApiCallBack<Boolean>() {

            public void onCallBack(Boolean stopCharge) {
                handleStopCharge(stopCharge);
            }
        });
    }

    /**
     * Turns the high-temperature stop off, passes its result as the third argument to
     * updateBatteryStatus, then clears all prompts.
     */
    void restartCharge() {
        FuelLog2.logDebug("BatteryDaemonService_AIEServiceImpl", "setSmartChangeEnabled continueCharge");
        boolean stopEnabled = BatteryChargeUtils.setHighTempStopOff(service);
        RalsaNoManager.updateBatteryStatus(this.frame, false, stopEnabled, true);
        continueCharge();
    }
}

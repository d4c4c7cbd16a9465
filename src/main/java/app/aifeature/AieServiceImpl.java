/*
 * Connects charging broadcasts, a settings switch and AI SDK callbacks to a RalsaNoManager, and
 * shows the smart-charge prompt when that manager signals a stop. Intents reach actionReceiver
 * through dispatchIntent. Power events update isCharging and notify the manager. The manager's
 * callback, set in onAiResult, calls stopCharge, which shows an overlay right away when unlocked.
 * When locked, it posts a plain notification and queues the overlay in pendingTasks until
 * ACTION_USER_PRESENT. Tapping the prompt's action, disconnecting power or turning the switch off
 * clears the queue, the pending handler message and the notification.
 */
package app.aifeature;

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

import common.BroadcastActionReceiver;
import common.ResourceIds;

import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.internal.CommApiCallBack;
import com.vivo.aisdk.model.ApiStat;
import com.vivo.talvebex.battery.BatteryDaemonService;

import app.aie.AieCallback;
import app.aitime.AieServiceCompat;
import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.Logger;
import app.report.NotificationHelper;

import util.RunnableQueue;

import java.util.HashMap;

import vivo.util.VLog;

/**
 * Routes broadcast actions and AI SDK callbacks to RalsaNoManager, and owns the smart-charge
 * prompt: a notification, an overlay, and a queued overlay that waits for unlock.
 */
public class AieServiceImpl implements AieCallback, BroadcastActionReceiver {

    /**
     * The handler message code for re-posting the prompt notification; removeMessages with this
     * value drops any queued re-post.
     */
    private static final int NOTIF_ID_SMART_AIE_CHARGE_MSG = 4097;
    /**
     * The action attached to the prompt; the same string is a case in actionReceiver, where it
     * leads to resumeRalsaNo.
     */
    private static final String NOTIF_ID_SMART_AIE_CHARGE_ACTION = "com.iqoo.powersaving.ralsaNo.open";
    /**
     * The Settings.System key watched by settingsObserver; ChargeSettings.isRalsaNoEnabled is read
     * again on each change.
     */
    private static final String OPTIMIZE_CHARGE_SWITCH_SETTINGS = "optimize_charge_switch";

    private final RalsaNoManager chargeController;
    private final Service service;
    private final Handler handler;

    /**
     * Holds overlay tasks deferred while the device is locked. They run on ACTION_USER_PRESENT and
     * are dropped on disconnect, on disabling the switch and in continueCharge.
     */
    private final RunnableQueue<Runnable> pendingTasks = new RunnableQueue<>();
    /**
     * A cached copy of the switch, so that settingsObserver acts only when the value actually
     * flips.
     */
    private boolean ralsaNoEnabled = false;
    /**
     * Set by the power connect and disconnect intents and by updateChargingState; stopCharge
     * checks it, and so does the deferred overlay when it runs.
     */
    private boolean isCharging = false;
    private AwarenessFrame awarenessFrame = null;
    private final ContentObserver settingsObserver;
    /**
     * This receiver is not registered with the system here; dispatchIntent calls onReceive
     * directly with the service as context.
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_USER_PRESENT:
                    Logger.debug("BatteryDaemonService_AIEServiceImpl", "actionReceiver action is ACTION_USER_PRESENT");
                    // Runs any overlay that stopCharge queued while the screen was locked.
                    pendingTasks.consumeAll(Runnable::run, true);
                    break;

                case Intent.ACTION_POWER_CONNECTED: {
                    if (chargeController != null) {
                        chargeController.onPowerConnected();
                    }
                    isCharging = true;
                    break;
                }

                case Intent.ACTION_POWER_DISCONNECTED:
                    if (chargeController != null) {
                        chargeController.onPowerDisconnected();
                    }
                    // Everything tied to this charge session is torn down here, so that no stale
                    // prompt appears after the charger is removed: the queued overlay, the pending
                    // re-post message and the shown notification.
                    pendingTasks.clear();

                    if (handler != null) {
                        handler.removeMessages(NOTIF_ID_SMART_AIE_CHARGE_MSG);
                    }
                    NotificationHelper.cancel(service, NotificationHelper.SMART_CHARGE_ID);
                    isCharging = false;
                    ChargeSettings.setRalsaNoLimited(service, false);
                    break;

                case Intent.ACTION_BATTERY_CHANGED:
                    if (chargeController != null) {
                        chargeController.onBatteryChanged(intent);
                    }
                    break;

                case NOTIF_ID_SMART_AIE_CHARGE_ACTION:
                    Logger.debug("BatteryDaemonService_AIEServiceImpl", "actionReceiver action is NOTIF_ID_SMART_AIE_CHARGE_ACTION");

                    // The manager state is refreshed before resumeRalsaNo reports the user's
                    // choice.
                    if (chargeController != null) {
                        chargeController.updateFatigue();
                        chargeController.initPeriodRunnable();
                    }

                    resumeRalsaNo();
                    // Reports the time of the tap together with BackgroundExecutor's restart
                    // value.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
                    map.put("restart_value", String.valueOf(BackgroundExecutor.getRestartValue(service)));
                    EventReporter.reportEvent("A314|10045", map);
                    break;
            }
        }
    };

    /**
     * The manager is created first and handed to cb when cb is non-null. The settings observer is
     * registered here, and again in onStart after an unregister.
     */
    public AieServiceImpl(Service context, AieServiceCompat cb) {
        Logger.debug("BatteryDaemonService_AIEServiceImpl", "AIEServiceImpl init");
        service = context;
        chargeController = new RalsaNoManager(service);
        if (cb != null) {
            cb.setRalsaNoManager(chargeController);
        }

        // Runs on the main looper. For the prompt message it cancels before sending, so a repeated
        // message replaces the notification instead of stacking a second one.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == NOTIF_ID_SMART_AIE_CHARGE_MSG) {
                    Logger.debug("BatteryDaemonService_AIEServiceImpl", "NOTIF_ID_SMART_AIE_CHARGE_MSG send notification");
                    NotificationHelper.cancel(service, NotificationHelper.SMART_CHARGE_ID);
                    NotificationHelper.sendNotification(service, NotificationHelper.SMART_CHARGE_ID,
                            NOTIF_ID_SMART_AIE_CHARGE_ACTION, service.getString(ResourceIds.battery_smart_prompt_charge_action), service.getString(ResourceIds.battery_smart_prompt_title, "80%"), service.getString(ResourceIds.battery_smart_prompt_content, "80%"));
                }
            }
        };

        // Read before the observer exists, so the first onChange compares against the real
        // starting value.
        ralsaNoEnabled = ChargeSettings.isRalsaNoEnabled(service);
        settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        Logger.debug("BatteryDaemonService_AIEServiceImpl", "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed");
                        boolean newValue = ChargeSettings.isRalsaNoEnabled(service);
                        if (ralsaNoEnabled != newValue) {
                            ralsaNoEnabled = newValue;
                            // Refreshes isCharging from the sticky battery broadcast, because
                            // power intents may have been missed while the switch was off.
                            updateChargingState();
                            if (newValue) {
                                Logger.debug("BatteryDaemonService_AIEServiceImpl", "isRalsaNoEnable true");
                            } else {
                                pendingTasks.clear();
                                Logger.debug("BatteryDaemonService_AIEServiceImpl", "isRalsaNoEnable false");
                            }
                            // Whichever way the switch moved, the prompt on screen and any queued
                            // re-post no longer apply.
                            NotificationHelper.cancel(service, NotificationHelper.SMART_CHARGE_ID);
                            handler.removeMessages(NOTIF_ID_SMART_AIE_CHARGE_MSG);
                        } else {
                            Logger.debug("BatteryDaemonService_AIEServiceImpl", "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed same value");
                        }
                    }
                };
        service.getContentResolver().registerContentObserver(Settings.System.getUriFor(OPTIMIZE_CHARGE_SWITCH_SETTINGS), true,
                settingsObserver);
    }

    /**
     * Removes every trace of the prompt: the pending message, the notification and the queued
     * overlays.
     */
    private void continueCharge() {
        VLog.d("BatteryDaemonService_AIEServiceImpl", "continueCharge");
        if (handler != null) {
            handler.removeMessages(NOTIF_ID_SMART_AIE_CHARGE_MSG);
        }
        NotificationHelper.cancel(service, NotificationHelper.SMART_CHARGE_ID);

        pendingTasks.clear();
    }

    /**
     * Reached from the manager's callback. A false value does nothing, and a true value shows the
     * prompt only while isCharging is set.
     */
    private void stopCharge(boolean enterAutoStop) {
        if (!enterAutoStop) {
            Logger.debug("BatteryDaemonService_AIEServiceImpl", "stopCharge false return");
            return;
        }
        if (isCharging) {
            Runnable sendNotificationOverlay = new Runnable() {
                @Override
                public void run() {
                    // Checked again because a queued run may happen much later, at unlock, when
                    // power may already be gone.
                    if (isCharging) {
                        Logger.debug("BatteryDaemonService_AIEServiceImpl", "sendNotificationOverlay runnable");
                        NotificationHelper.sendNotificationOverlay(service, NotificationHelper.SMART_CHARGE_ID,
                                NOTIF_ID_SMART_AIE_CHARGE_ACTION, service.getString(ResourceIds.battery_smart_prompt_charge_action),
                                service.getString(ResourceIds.battery_smart_prompt_title, "80%"), service.getString(ResourceIds.battery_smart_prompt_content, "80%"), handler);
                    } else {
                        Logger.debug("BatteryDaemonService_AIEServiceImpl", "sendNotificationOverlay isCharging false");
                    }
                }
            };
            if (BackgroundExecutor.isInLockScreenMode(service)) {
                // Post a plain notification now; the overlay is shown once the user unlocks
                Logger.debug("BatteryDaemonService_AIEServiceImpl", "sendNotification isInLockScreenMode true");
                NotificationHelper.sendNotification(service, NotificationHelper.SMART_CHARGE_ID,
                        NOTIF_ID_SMART_AIE_CHARGE_ACTION, service.getString(ResourceIds.battery_smart_prompt_charge_action), service.getString(ResourceIds.battery_smart_prompt_title, "80%"), service.getString(ResourceIds.battery_smart_prompt_content, "80%"));
                // Runs on the next ACTION_USER_PRESENT unless disconnect, continueCharge or
                // disabling the switch clears the queue first.
                pendingTasks.add(sendNotificationOverlay);
            } else {
                Logger.debug("BatteryDaemonService_AIEServiceImpl", "sendNotificationOverlay");
                sendNotificationOverlay.run();
            }
        } else {
            Logger.debug("BatteryDaemonService_AIEServiceImpl", "isCharging is false");
        }
    }

    private void updateChargingState() {
        // A null receiver does not register anything; it only returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent intent = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int state = intent.getIntExtra("plugged", 0);
        // A "plugged" value of 0 means running on battery. For example, 2 gives true and 0 gives
        // false; the result is also written into the manager's field.
        isCharging = state != 0;
        chargeController.isCharging = isCharging;
    }


    @Override
    public void onAiResult(int resultCode, String apiName, int requestId, ApiStat parameters, Object... extras) {
        // Only code 200 counts as success. Any other code is logged, and then no frame is set and
        // no stop callback is registered.
        if (resultCode == 200) {
            registerCommCallback();
            awarenessFrame = (AwarenessFrame) AISdkManager.useAwareness();
            chargeController.setFrame(awarenessFrame);
        } else {
            VLog.d("BatteryDaemonService_AIEServiceImpl", "SDK init failed, resultCode:" + resultCode);
        }
    }

    @Override
    public void onRelease() {
        // After release, resumeRalsaNo passes a null frame to updateBatteryStatus.
        awarenessFrame = null;
        // The observer registered in the constructor or in onStart is removed here.
        chargeController.release();
        service.getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override
    public String[] getPermissions() {
        return new String[0];
    }

    @Override
    public void onStart() {
        chargeController.init();
        // Unregistering first means the constructor and onStart together leave a single
        // registration of the observer.
        service.getContentResolver().unregisterContentObserver(settingsObserver);
        service.getContentResolver().registerContentObserver(Settings.System.getUriFor(OPTIMIZE_CHARGE_SWITCH_SETTINGS), true,
                settingsObserver);
        // An unwritable keep_soc node is only reported; start-up continues.
        if (!BatteryControlUtils.canWriteKeepSoc()) {
            Logger.debug("BatteryDaemonService_AIEServiceImpl", "unable to write file return");
            EventReporter.reportError(BatteryDaemonService.daemonName, 2, 0, "10018_22", "10018_22_1");
        }
    }

    @Override
    public void dispatchIntent(Intent intent) {
        // Reuses the receiver's switch for intents routed from outside.
        actionReceiver.onReceive(service, intent);
    }

    void registerCommCallback() {
        // The manager's Boolean result decides whether stopCharge shows the prompt.
        chargeController.setCallBack(new CommApiCallBack<Boolean>() {
            @Override
            public void onCallBack(Boolean value) {
                stopCharge(value);
            }
        });
    }

    /**
     * Handles the tap on the prompt's action. It passes the current frame to the manager, and that
     * frame is null before a successful SDK init or after onRelease. It then clears the prompt.
     */
    void resumeRalsaNo() {
        Logger.debug("BatteryDaemonService_AIEServiceImpl", "setSmartChangeEnabled continueCharge");
        boolean userReSwitch = ChargeSettings.isUserReSwitch(service);
        RalsaNoManager.updateBatteryStatus(awarenessFrame, false, userReSwitch, true);
        continueCharge();
    }
}

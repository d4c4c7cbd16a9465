/*
 * Watches battery level and screen state. It triggers a power-save mode when the level gets low,
 * and while that mode is on it switches networking off once the screen has been off for five
 * minutes. The constructor reads three secure-setting switches, builds observers for them and
 * registers a receiver for the power-save service's broadcasts. onStart registers those observers
 * and starts the NetSwitcher handler thread; onStop unregisters the observers. onReceive feeds
 * battery levels into handleBatteryChanged and screen events into NetSwitcher, which records the
 * radios it turned off so they can be turned back on at screen-on, when power saving exits, or
 * after a restart.
 */
package power.save;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;

import common.ActionReceiverBase;
import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.IntentWrapper;
import app.util.PrefManager;
import app.util.SimManager;

import vivo.util.VLog;

public class LastPowerService extends ActionReceiverBase {

    private ContentObserver enterObserver;
    private ContentObserver valueObserver;
    private ContentObserver closeNetObserver;

    /**
     * Cached copies of the secure-setting switches and threshold, refreshed by the content
     * observers.
     */
    private boolean lowPowerEnabled = false;
    private boolean closeNetEnabled = false;
    private int lastSwitchValue = 0;
    /**
     * True once the mode has been entered at the current low level. It is cleared when the level
     * rises above lastSwitchValue or when the switch is turned off, so the mode is entered only
     * once per drop.
     */
    private boolean lowPowerEntered = false;
    private final PendingTaskManager pendingTaskManager;

    private final NetSwitcher netSwitcher = new NetSwitcher();
    /**
     * Whether Wi-Fi and mobile data were on when NetSwitcher last turned them off. enableNet
     * re-enables only those radios and then clears the flags.
     */
    private boolean netOpened = false;
    private boolean mobileOpened = false;

    public LastPowerService(Context context) {
        super(context);
        // The observers created here are registered only later, in onStart. pendingTaskManager is
        // assigned after this call.
        registerObservers();
        pendingTaskManager = new PendingTaskManager(context);
    }

    /**
     * Starts the power-save service in auto-start mode, naming this package as the source, then
     * broadcasts the start to other listeners.
     */
    static void enterSuperPowerMode(Context context) {
        FuelLog2.logDebug("LastPowerService", "enterSPMode");
        Intent intent = new Intent("intent.action.SUPER_POWER_SAVE_SERVICE");
        intent.putExtra("service_action", "start_auto");
        intent.putExtra("source", context.getPackageName());
        intent.setPackage("com.bbk.SuperPowerSave");
        context.startService(intent);
        Intent brdIntent = new Intent("intent.action.super_power_save");
        brdIntent.putExtra("sps_action", "start");
        context.sendBroadcast(brdIntent);
    }

    /**
     * Returns an empty string when reading the extra throws, as it does for a null intent; a
     * missing extra still gives null.
     */
    public static String getIntentString(Intent i, String key) {
        String ret;
        try {
            ret = i.getStringExtra(key);
        } catch (Exception e1) {
            VLog.d("LastPowerService", "getIntent exception:" + e1.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * Enters the mode once when the level falls to or below lastSwitchValue and power saving is
     * not already on, and re-arms when the level rises above the threshold. With a threshold of
     * 15: level 15 enters, 14 does nothing more, and 16 clears lowPowerEntered so that a later
     * drop to 15 enters again.
     */
    private void handleBatteryChanged(int level) {
        if (lowPowerEnabled) {
            FuelLog2.logDebug("LastPowerService", "handleBatteryChanged mLowPowerEnter "
                    + lowPowerEntered + " currentBatteryLevel " + level
                    + " mLastSwitchValue " + lastSwitchValue);
            if (level <= lastSwitchValue && !lowPowerEntered && !BatteryChargeUtils.isSuperPowerSaveOn()) {
                lowPowerEntered = true;
                enterSuperPowerMode(context);
            }
            if (level > lastSwitchValue) {
                lowPowerEntered = false;
            }
        }
    }

    private void onScreenOff() {
        // Networking is touched only while the close-net switch is on and power saving is active;
        // otherwise screen events are ignored.
        if (closeNetEnabled && BatteryChargeUtils.isSuperPowerSaveOn()) {
            netSwitcher.screenOff();
        }
    }

    private void onScreenOn() {
        if (closeNetEnabled && BatteryChargeUtils.isSuperPowerSaveOn()) {
            netSwitcher.screenOn();
        }
    }

    private void registerObservers() {
        lowPowerEnabled = BatteryChargeUtils.isLastPowerEnterEnabled(context);
        closeNetEnabled = BatteryChargeUtils.isLastPowerCloseNetEnabled(context);
        lastSwitchValue = BatteryChargeUtils.getLastPowerSwitchValue(context);

        if (lowPowerEnabled) {
            // A null receiver returns the current sticky battery intent without registering
            // anything.
            Intent batteryIntent = context.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int currentBatteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // The comparison is strict. Starting exactly at the threshold lets the first battery
            // update enter the mode; starting below it waits until the level rises above the
            // threshold and falls again.
            lowPowerEntered = currentBatteryLevel < lastSwitchValue;
            FuelLog2.logDebug("LastPowerService", "mLowPowerEnter " + lowPowerEntered
                    + " currentLevel is " + currentBatteryLevel
                    + " mLastSwitchValue is " + lastSwitchValue);
        }

        enterObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                lowPowerEnabled = BatteryChargeUtils.isLastPowerEnterEnabled(context);
                FuelLog2.logDebug("LastPowerService", "isLastSwitchEnable " + lowPowerEnabled);
                // Re-enabling checks the current level at once. Disabling clears lowPowerEntered
                // so that the next enable can trigger again.
                if (lowPowerEnabled) {
                    Intent batteryIntent = context.registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int currentBatteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    handleBatteryChanged(currentBatteryLevel);
                } else {
                    lowPowerEntered = false;
                }
            }
        };

        closeNetObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                closeNetEnabled = BatteryChargeUtils.isLastPowerCloseNetEnabled(context);
                FuelLog2.logDebug("LastPowerService", "isCloseNetEnable " + closeNetEnabled);
            }
        };

        valueObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // The new threshold is applied to the current level immediately.
                // handleBatteryChanged still does nothing unless the enter switch is on.
                lastSwitchValue = BatteryChargeUtils.getLastPowerSwitchValue(context);
                FuelLog2.logDebug("LastPowerService", "mLastSwitchValue " + lastSwitchValue);
                Intent batteryIntent = context.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                IntentWrapper wrapper = new IntentWrapper(batteryIntent);
                int currentBatteryLevel = wrapper.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                handleBatteryChanged(currentBatteryLevel);
            }
        };
        // Broadcasts from the power-save service arrive here directly instead of through
        // getActions.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                FuelLog2.logDebug("LastPowerService", "receive ACTION_SUPER_POWER_SEND ");
                LastPowerService.this.handleSuperPowerSend(intent);
            }
        }, new IntentFilter("intent.action.super_power_save_send"), CommonUtils.getSdkFlag());
    }

    private void registerChargeReceiver() {
        FuelLog2.logDebug("LastPowerService", "registerChargeReceiver ");
        // Registers the observers built in registerObservers, so the constructor must have run
        // first. Changes to descendant URIs are not delivered.
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                "last_power_enter_switch"), false, enterObserver);
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                "last_power_switch_close_net"), false, closeNetObserver);
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
                "last_power_enter_switch_value"), false, valueObserver);
    }

    private void handleSuperPowerSend(Intent intent) {
        if ("intent.action.super_power_save_send".equals(intent.getAction())) {
            String action = getIntentString(intent, "sps_action");
            FuelLog2.logDebug("LastPowerService", "receive ACTION_SUPER_POWER_SEND action = " + action);
            // Networking is restored on exit only while the close-net switch is on.
            if ("exited".equals(action) && closeNetEnabled) {
                netSwitcher.resetWhenExit();
            }
        }
    }

    private void unregisterChargeReceiver() {
        FuelLog2.logDebug("LastPowerService", "unregisterChargeReceiver ");
        context.getContentResolver().unregisterContentObserver(enterObserver);
        context.getContentResolver().unregisterContentObserver(closeNetObserver);
        context.getContentResolver().unregisterContentObserver(valueObserver);
    }

    @Override
    public void onStart() {
        registerChargeReceiver();
        // Starts the handler thread that the screen-off alarm posts to, and turns back on any
        // radios that a previous run left off.
        netSwitcher.onServiceCreate();
    }

    @Override
    public void onStop() {
        unregisterChargeReceiver();
    }

    @Override
    public String[] getActions() {
        return new String[]{
                Intent.ACTION_BATTERY_CHANGED,
                Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF
        };
    }

    @Override
    public void onReceive(Intent intent) {
        super.onReceive(intent);
        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_BATTERY_CHANGED: {
                // A missing level reads as 0, which is at or below any non-negative threshold.
                int currentBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                handleBatteryChanged(currentBatteryLevel);
                break;
            }
            case Intent.ACTION_SCREEN_ON:
                onScreenOn();
                break;
            case Intent.ACTION_SCREEN_OFF:
                onScreenOff();
                break;
        }
    }

    /**
     * Turns Wi-Fi and mobile data off five minutes after the screen goes off while power saving is
     * on, and back on at screen-on or when power saving exits. Its synchronized methods and the
     * handler's synchronized block share the NetSwitcher monitor, so a snapshot-and-disable cannot
     * interleave with a restore.
     */
    class NetSwitcher {

        /**
         * Set when the delayed task has turned networking off. resetWhenExit restores radios only
         * when it is set.
         */
        private boolean netClosed = false;

        private HandlerThread thread;

        private Handler handler;

        private void disableNet() {
            FuelLog2.logDebug("LastPowerService", "disableNet mLastMobileOpen is " + mobileOpened
                    + " mLastNetOpen is " + netOpened);
            if (mobileOpened) {
                enableMobileData(false);
            }
            if (netOpened) {
                enableWifi(false);
            }
        }

        private void enableMobileData(boolean enable) {
            VLog.d("LastPowerService", "enableNW enable: " + enable);
            SimManager.getInstance(context).setMobileDataEnabled(enable, 0);
        }

        /**
         * Re-enables only the radios recorded as previously on and clears each flag, so a second
         * call does nothing.
         */
        private void enableNet() {
            FuelLog2.logDebug("LastPowerService", "enableNet mLastMobileOpen is " + mobileOpened
                    + " mLastNetOpen is " + netOpened);
            if (mobileOpened) {
                enableMobileData(true);
                mobileOpened = false;
            }
            if (netOpened) {
                enableWifi(true);
                netOpened = false;
            }
        }

        private void enableWifi(boolean enable) {
            FuelLog2.logDebug("LastPowerService", "enableWifi " + enable);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(enable);
            } else {
                VLog.e("LastPowerService", "enableWifi error.");
            }
        }

        public void onServiceCreate() {
            VLog.d("LastPowerService", "onServiceCreate");
            thread = new HandlerThread("power-bg1");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 5001:
                            // The conditions are checked again when the alarm fires, because power
                            // saving may have ended or the last-mode status may have changed
                            // during the delay.
                            if (BatteryChargeUtils.isSuperPowerSaveOn()
                                    && !BatteryChargeUtils.isLastModeEnabled(context)) {
                              synchronized (NetSwitcher.this) {
                                netClosed = true;
                                // The snapshot is taken before disableNet, so only radios that
                                // were actually on are turned off and later turned back on.
                                mobileOpened = SimManager.getInstance(context)
                                        .isMobileDataEnabled();
                                WifiManager wifiManage = (WifiManager)
                                        context.getSystemService(Context.WIFI_SERVICE);
                                netOpened = wifiManage.isWifiEnabled();
                                disableNet();
                                VLog.d("LastPowerService", "update result: " + msg.what);
                                int openState = 0;
                                // Bit 0x01 records Wi-Fi and bit 0x10 records mobile data. For
                                // example, Wi-Fi on with mobile off stores 0x01, and both on store
                                // 0x11.
                                openState |= netOpened ? 0x01 : 0;
                                openState |= mobileOpened ? 0x10 : 0;
                                PrefManager.putInt2(context, "persist_sps_net_close",
                                        openState, "systemValues");
                              }
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // Restores the radios recorded by a previous run that ended while they were off, then
            // clears the record so the restore happens only once. This runs on the calling thread,
            // not on the handler thread.
            if (closeNetEnabled) {
                int openState = PrefManager.getInt(context, "persist_sps_net_close",
                        0, "systemValues");
                if (openState != 0) {
                    VLog.d("LastPowerService", "openState value is " + openState);
                    if ((openState & 0x10) != 0) {
                        enableMobileData(true);
                    }
                    if ((openState & 0x01) != 0) {
                        enableWifi(true);
                    }
                    PrefManager.putInt2(context, "persist_sps_net_close",
                            0, "systemValues");
                }
            }
        }

        synchronized void resetWhenExit() {
            // Cancelling first keeps a pending disable from firing after power saving has ended.
            // PendingTaskManager ignores the token.
            pendingTaskManager.cancelTask(null);
            FuelLog2.logDebug("LastPowerService", "resetWhenExit mHasDisableNet " + netClosed);
            if (netClosed) {
                enableNet();
                PrefManager.putInt2(context, "persist_sps_net_close",
                        0, "systemValues");
            }
        }

        public void screenOff() {
            FuelLog2.logDebug("LastPowerService", "screenOff ");
            // 300000 ms is five minutes. Because the manager reuses one listener, a newer call
            // replaces any alarm that is still pending.
            pendingTaskManager.scheduleTask(handler, 5001, 300000L);
        }

        public synchronized void screenOn() {
            // Clears the closed state and the persisted bitmask before cancelling the pending
            // disable and re-enabling whatever was turned off.
            netClosed = false;
            PrefManager.putInt2(context, "persist_sps_net_close",
                    0, "systemValues");
            VLog.d("LastPowerService", "ACTION_SCREEN_ON: removeCallbacksAndMessages");
            pendingTaskManager.cancelTask(null);
            enableNet();
        }
    }
}

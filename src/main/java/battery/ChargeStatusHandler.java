/*
 * Tracks charger plug and unplug events, copying the charging state into two static flags on the
 * battery daemon service and showing a charge-optimisation guide notification on connect. While
 * started, it also listens for a separate jump-complete broadcast that writes a fixed count into
 * shared preferences. onStart and onStop must be paired so the inner receiver is registered once
 * and removed once.
 */
package battery;

import static android.content.Intent.ACTION_POWER_CONNECTED;
import static android.content.Intent.ACTION_POWER_DISCONNECTED;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vivo.talvebex.battery.BatteryDaemonService;

import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.NotificationUtils;
import app.util.PrefManager;

import common.ActionReceiverBase;

/**
 * 充电接收
 */
public class ChargeStatusHandler extends ActionReceiverBase {

    private final Context context;
    private final String jumpCompleteAction = "com.vivo.Tips.ACTION_JUMP_COMPLETE";
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FuelLog2.logDebug("ChargeStatusService", "open screen optimise charge receiver is click,intent : " + intent);
            // Stores a fixed 2 under the notification-count key in the systemValues preference
            // file; the value is not incremented.
            PrefManager.putInt2(context, "optimise_charge_notification_count", 2, "systemValues");
        }
    };

    public ChargeStatusHandler(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(this.jumpCompleteAction);
            // Registration is skipped when no context was given, and onStop repeats the same null
            // check.
            context.registerReceiver(receiver, intentFilter, CommonUtils.getSdkFlag());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so any
        // failure is caught and only logged.
        try {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            FuelLog2.logError("ChargeStatusService", "onDestroy error " + e.getMessage());
        }
    }

    @Override
    public String[] getActions() {
        return new String[] {
                ACTION_POWER_CONNECTED,
                ACTION_POWER_DISCONNECTED,
        };
    }

    @Override
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case ACTION_POWER_DISCONNECTED:
                FuelLog2.logDebug("ChargeStatusService", "onPower DisConnected");
                // Both static flags are assigned together so readers of either see the same state.
                BatteryDaemonService.isCharging = BatteryDaemonService.sChargingState = false;
                break;
            case ACTION_POWER_CONNECTED:
                FuelLog2.logDebug("ChargeStatusService", "onPower Connected");
                BatteryDaemonService.isCharging = BatteryDaemonService.sChargingState = true;
                // The guide notification is shown on every connect event; the case then falls into
                // the empty default.
                NotificationUtils.showOptimiseChargeGuide(context);
            default:
                //Nothing to do.
                break;
        }
    }
}

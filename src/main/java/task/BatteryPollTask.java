package task;

import android.content.Context;
import android.content.Intent;

import com.vivo.talvebex.battery.batterywarn.BatteryWarningService;

import java.util.TimerTask;

import vivo.util.VLog;

/**
 * BatteryWarningService runs this every 8 s on its Timer. The polled node holds one decimal
 * number, 0 when charger and battery are fine; each set bit is one fault, in the order of the
 * service's handler codes 1..9 (bit 0 = code 1). Every poll broadcasts the action of each set bit
 * (the service shows each alert once per plug or OK cycle); when the number goes back to 0,
 * CHARGER_AND_BATTERY_OK is broadcast once. A missing node or a value that is not a number
 * raises nothing.
 */
public class BatteryPollTask extends TimerTask {
    private static final String TAG = "BatteryDaemonService_WarningMessage";
    private static final String[] FAULT_ACTIONS = {
            "mediatek.intent.action.CHARGER_OVER_VOLTAGE",       // 1
            "mediatek.intent.action.BATTER_OVER_TEMPERATURE",    // 2
            "mediatek.intent.action.OVER_CURRENT_PROTECTION",    // 3
            "mediatek.intent.action.BATTER_OVER_VOLTAGE",        // 4
            "mediatek.intent.action.SAFETY_TIMER_TIMEOUT",       // 5
            "mediatek.intent.action.BATTER_TEMPERATURE_TOO_LOW", // 6
            "mediatek.intent.action.BATTER_ID_INVALID",          // 7
            "mediatek.intent.action.BATTER_TEMPERATURE_OFFSET",  // 8
            "mediatek.intent.action.BATTER_CHARGING_EXCEPTION",  // 9
    };
    private static final String ACTION_OK = "mediatek.intent.action.CHARGER_AND_BATTERY_OK";

    private final Context context;
    private final String path;
    private int lastStatus;

    public BatteryPollTask(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    @Override
    public void run() {
        final String value = BatteryWarningService.readFirstLine(path);
        if (value == null) {
            return;
        }
        final int status;
        try {
            status = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            VLog.e(TAG, "poll " + path + " not a number: " + value);
            return;
        }
        for (int i = 0; i < FAULT_ACTIONS.length; i++) {
            if ((status & (1 << i)) != 0) {
                send(FAULT_ACTIONS[i]);
            }
        }
        if (status == 0 && lastStatus != 0) {
            send(ACTION_OK);
        }
        lastStatus = status;
    }

    private void send(String action) {
        VLog.i(TAG, "poll " + path + ": " + action);
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}

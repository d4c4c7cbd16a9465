/*
 * Starts two external report services at most once per calendar day when a charger is connected,
 * and starts a reset service when a settings-restore broadcast arrives. The host base class
 * delivers the actions from getActions to onReceive, which leads into startReportServices. The
 * restore receiver is a separate runtime registration tied to onServiceCreate and
 * onServiceDestroy. The once-a-day gate is a timestamp kept in shared preferences: it is read
 * before the reports and rewritten after them.
 */
package app.battery.vcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.vivo.talvebex.battery.BatteryDaemonService;

import common.ActionReceiverBase;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.PrefManager;
import app.util.VivoDataUtils;

import java.util.Calendar;

public class VCodeBatteryService extends ActionReceiverBase {

    /**
     * Registered and unregistered at runtime by the lifecycle methods rather than listed in
     * getActions, so it hears the restore action only between onServiceCreate and
     * onServiceDestroy.
     */
    private final BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ("com.bbk.masterclear.restore_settings_cellbroadcast_activate".equals(intent.getAction())) {
                VCodeBatteryService.this.startResetService();
            }
        }
    };

    public VCodeBatteryService(Context context) {
        super(context);
    }

    private void startReportServices() {
        Context context = this.context;
        Calendar calendar = Calendar.getInstance();
        // Earliest time at which the next report may run; the 0 default lets the very first power
        // connection always pass the check.
        long metTime = PrefManager.getLong(context, "VCODE_TIME_MET", 0L, "VCODE_TIME_PREF_NAME");
        long timeInMillis = calendar.getTimeInMillis();
        FuelLog2.logInfo("BatteryDaemonService_VCodeService",
                "metTime is " + metTime + " timeInMillis is " + timeInMillis);
        // Example: a charger plugged in at 10:00 passes and stores 23:59:55 of the same day, so a
        // second plug-in at 18:00 lands in the skip branch below, while one at 23:59:58 passes
        // again.
        if (timeInMillis > metTime) {
            // Each service is started in its own try block, so a failure on the first does not
            // prevent the second attempt.
            try {
                Intent intent = new Intent("intent.action.BATTERY_POWER_REPORT_SERVICE");
                intent.putExtra("service_action", "report");
                intent.putExtra("source", context.getPackageName());
                intent.setPackage("com.iqoo.powersaving");
                // Resolving first avoids calling startService for an intent no installed component
                // handles; an unresolved intent is only logged, while a thrown exception also
                // sends a failure event.
                if (context.getPackageManager().resolveService(intent, 131072) != null) {
                    FuelLog2.logInfo("BatteryDaemonService_VCodeService",
                            "vCodeWork start service,action: BATTERY_POWER_REPORT_SERVICE");
                    context.startService(intent);
                } else {
                    FuelLog2.logWarn("BatteryDaemonService_VCodeService",
                            "vCodeWork start battery service failed no intent find");
                }
            } catch (Exception e) {
                VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 3, 0, "10018_15", "10018_15_1");
                FuelLog2.logError("BatteryDaemonService_VCodeService",
                        "vCodeWork start battery service failed :" + e.getMessage());
            }
            try {
                Intent intent2 = new Intent("intent.action.SUPER_POWER_SAVE_SERVICE");
                intent2.putExtra("service_action", "report");
                intent2.putExtra("source", context.getPackageName());
                intent2.setPackage("com.bbk.SuperPowerSave");
                if (context.getPackageManager().resolveService(intent2, 131072) != null) {
                    FuelLog2.logInfo("BatteryDaemonService_VCodeService",
                            "vCodeWork start service,action: SUPER_POWER_SAVE_SERVICE");
                    context.startService(intent2);
                } else {
                    FuelLog2.logWarn("BatteryDaemonService_VCodeService",
                            "vCodeWork start sps service failed no intent find");
                }
            } catch (Exception e2) {
                VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 3, 0, "10018_14", "10018_14_1");
                FuelLog2.logError("BatteryDaemonService_VCodeService",
                        "vCodeWork start sps service failed :" + e2.getMessage());
            }
            // Allow the next report only after 23:59:55 of today
            calendar.set(11, 23);
            calendar.set(12, 59);
            calendar.set(13, 55);
            PrefManager.putLong2(context, "VCODE_TIME_MET", calendar.getTimeInMillis(),
                    "VCODE_TIME_PREF_NAME");
            return;
        }
        FuelLog2.logInfo("BatteryDaemonService_VCodeService",
                "timeInMillis less than metTime return report");
    }

    /**
     * Fires the reset intent once with no extras; a missing handler is logged as a warning, and
     * any exception is logged without a failure event.
     */
    private void startResetService() {
        try {
            Intent intent = new Intent("intent.action.BATTERY_POWER_RESET_SERVICE");
            intent.setPackage("com.iqoo.powersaving");
            if (this.context.getPackageManager().resolveService(intent, 131072) != null) {
                FuelLog2.logInfo("BatteryDaemonService_VCodeService",
                        "vCodeWork start service,action: BATTERY_POWER_RESET_SERVICE");
                this.context.startService(intent);
                return;
            }
            FuelLog2.logWarn("BatteryDaemonService_VCodeService",
                    "reset battery service failed no intent find");
        } catch (Exception e) {
            FuelLog2.logError("BatteryDaemonService_VCodeService",
                    "reset battery service failed :" + e.getMessage());
        }
    }

    @Override
    public void onServiceCreate() {
        this.context.registerReceiver(this.restoreReceiver,
                new IntentFilter("com.bbk.masterclear.restore_settings_cellbroadcast_activate"),
                CommonUtils.getSdkFlag());
    }

    @Override
    public void onServiceDestroy() {
        // Catching here keeps destroy from failing when the receiver was never registered, for
        // which the platform throws.
        try {
            this.context.unregisterReceiver(this.restoreReceiver);
        } catch (Exception e) {
            FuelLog2.logError("BatteryDaemonService_VCodeService", "onServiceDestroy:" + e.getMessage());
        }
    }

    @Override
    public String[] getActions() {
        return new String[]{"android.intent.action.ACTION_POWER_CONNECTED"};
    }

    @Override
    public void onReceive(Intent intent) {
        // Only the charger-connected action triggers the daily report; any other intent is
        // ignored.
        if ("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction())) {
            startReportServices();
        }
    }
}

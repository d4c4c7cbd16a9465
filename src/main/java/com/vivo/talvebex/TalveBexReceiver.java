/*
 * Reacts to two broadcasts: secret-code broadcasts, identified by their data URI, and boot
 * completion. Codes 7083, 113 and 7076 start TalveBexService when TalveBexService.isRunning()
 * reports false, and 113 also shows BatteryCurrentInfo. Any other code acts only while the service
 * is running. Boot starts the service unconditionally and, in BSP test mode, the QbgDump logger.
 * Both broadcast kinds end by starting BatteryDaemonService.
 */
package com.vivo.talvebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.talvebex.battery.BatteryDaemonService;
import com.vivo.talvebex.test.BatteryCurrentInfo;
import com.vivo.talvebex.test.QbgDumpLogger;

import app.util.BatteryChargeUtils;

import vivo.util.VLog;

/**
 * Starts TalveBexService and BatteryDaemonService when a secret-code broadcast arrives or when
 * boot completes.
 */
public class TalveBexReceiver extends BroadcastReceiver {

    /**
     * Matched against intent.getAction(). The code itself travels as the intent's data string and
     * is compared against the URIs below.
     */
    private final String secretCodeAction = "android.provider.Telephony.VIVO_SECRET_CODE";
    private final String code7083Uri = "android_vivo_sec_code://7083";
    private final String code113Uri = "android_vivo_sec_code://113";
    private final String code7076Uri = "android_vivo_sec_code://7076";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Computed once because it is needed both in the dispatch and in the shared tail at the
        // end.
        boolean isBootUp = Intent.ACTION_BOOT_COMPLETED.equals(action);
        if (secretCodeAction.equals(action)) {
            String code = intent.getDataString();
            VLog.d("TalveBexReceiver", "[receive]: " + code);
            // Exact string comparison, so a URI differing in any character falls to the final else
            // branch.
            if (code7083Uri.equals(code)) {
                if (!TalveBexService.isRunning()) {
                    Intent talveBexService = new Intent(context, TalveBexService.class);
                    context.startService(talveBexService);
                }
            } else if (code113Uri.equals(code)) {
                if (!TalveBexService.isRunning()) {
                    Intent talveBexService = new Intent(context, TalveBexService.class);
                    context.startService(talveBexService);
                }
                BatteryCurrentInfo.getInstance(context).start();
            } else if (code7076Uri.equals(code)) {
                if (!TalveBexService.isRunning()) {
                    Intent talveBexService = new Intent(context, TalveBexService.class);
                    context.startService(talveBexService);
                }
            } else {
                // Unrecognized codes do nothing unless the service is already running. Then only
                // 5131 and 5130 have an effect, writing 1 or 0 to the cms_user_notify_flag sysfs
                // node through a shell command built from io.cmdPrefix.
                if (TalveBexService.isRunning()) {
                    VLog.d("TalveBexReceiver", "LING_DIAN_BOOT :" + code);
                    IoSummary io = IoSummary.getInstance(context);
                    String log_start = "android_vivo_sec_code://5131";
                    String log_end = "android_vivo_sec_code://5130";
                    if (log_start.equals(code)) {
                        io.runShell(io.cmdPrefix + "1 > /sys/class/cms_class/cms_user_notify_flag");
                    } else if (log_end.equals(code)) {
                        io.runShell(io.cmdPrefix + "0 > /sys/class/cms_class/cms_user_notify_flag");
                    }
                }
            }
        } else if (isBootUp) {
            VLog.d("TalveBexReceiver", "[receive]: BOOT_COMPLETED");
            // Boot skips the isRunning check that the secret-code paths make.
            Intent talveBexService = new Intent(context, TalveBexService.class);
            context.startService(talveBexService);

            if (SummaryUtils.isBsptestMode()) {
                VLog.d("TalveBexReceiver", "BSPtest mode, start QbgDump");
                QbgDumpLogger dumpLogger = QbgDumpLogger.getInstance(context);
                if (!dumpLogger.isRunning()) {
                    dumpLogger.start();
                }
            }
        }

        // Runs for every secret code, recognized or not, and for boot; any other action reaches
        // neither branch and does nothing.
        if (isBootUp || secretCodeAction.equals(action)) {
            if (isBootUp){
                // Only on boot is reverse wireless charging switched off, and only when it is
                // reported on.
                if (BatteryChargeUtils.isReverseWirelessCharge(context)) {
                    BatteryChargeUtils.setReverseWirelessCharge(context, false);
                }
            }
            // Started on each qualifying broadcast; Android delivers repeated startService calls
            // to an already running service instead of creating a second instance.
            context.startService(new Intent(context, BatteryDaemonService.class));
        }
    }

}

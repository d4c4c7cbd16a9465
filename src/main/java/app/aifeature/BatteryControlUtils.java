/*
 * Reads and writes two charging-control sysfs nodes and checks each write by reading the node
 * back. For keep_soc, useNewChargeApi decides the path: either the file is written and its vote
 * list is parsed, or a system property is set instead. writeKeepSoc blocks the caller, while
 * rate-mode writes run on BackgroundExecutor and report through a Consumer. Both kinds of write
 * wait 50 ms before verifying and allow one retry.
 */
package app.aifeature;

import com.vivo.talvebex.battery.BatteryDaemonService;

import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.EventReporter;
import app.report.Logger;
import report.SystemPropertiesHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

public class BatteryControlUtils {
    private static final String KEEP_SOC_FILE = "/sys/class/cms_class/keep_soc";
    private static final String RATE_MODE_FILE = "/sys/class/cms_class/ai_charge_rate_mode";
    private static final String UNDER_VOTE_CONTENT = "vote:";
    private static final String KEEP_SOC_BYPASS_80 = "3 80";
    private static final String KEEP_SOC_BYPASS_0 = "3 0";
    private static final String NO_CHARGE_VOTE_3 = "3";
    private static final String NO_CHARGE_VOTE_2 = "2";
    private static final String NO_CHARGE_VOTE_0 = "0";

    /**
     * Holds the result of the latest async rate-mode write; the code here only writes it.
     */
    private static boolean lastWriteSuccess;
    /**
     * Evaluated once, when the class loads. When it is false, every keep-SoC operation uses the
     * system property and never touches the file.
     */
    private static final boolean useNewChargeApi = ChargeSettings.isKeepSocSupported();

    public static boolean canWriteKeepSoc() {
        File file = new File(KEEP_SOC_FILE);
        return file.exists() && file.canWrite();
    }

    public static boolean canWriteRateMode() {
        File file = new File(RATE_MODE_FILE);
        return file.exists() && file.canWrite();
    }

    /**
     * Reads only the first line of the node. Only "1" and "0" are accepted as content: content "1"
     * with file "1" gives true, and content "2" always gives false. Read errors also give false.
     */
    public static boolean isRateModeMatch(String content) {
        Logger.debug("AIEService_BatteryControlUtils", "isRalsaNoLowSpeed");
        try (BufferedReader r = new BufferedReader(new FileReader(RATE_MODE_FILE))) {
            String value = r.readLine();
            if (value != null) {
                if ("1".equals(content)) {
                    return "1".equals(value);
                } else if ("0".equals(content)) {
                    return "0".equals(value);
                }
            }
            Logger.debug("AIEService_BatteryControlUtils", "content error");
            return false;
        } catch (Exception e) {
            Logger.error("AIEService_BatteryControlUtils", "getVoteResult error." + e.getMessage());
        }
        return false;
    }

    private static boolean isChargeDisabledProp() {
        try {
            // Gives true only when the property reads "2". An unset property yields "-1", and any
            // exception falls through to false.
            return "2".equals(SystemPropertiesHelper.get("sys.vivo.disable_charge", "-1"));
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isKeepSocVoteMatch(String content) {
        if (!useNewChargeApi) {
            // In fallback mode, content is ignored; the result depends on the property alone.
            return isChargeDisabledProp();
        }
        try (BufferedReader r = new BufferedReader(new FileReader(KEEP_SOC_FILE))) {
            boolean isVote3UnderVoteList = false;
            String line = r.readLine();
            // The line must start with "vote:" followed by comma-separated entries, and the key of
            // each entry is the text before its first ':'.
            if (line != null && line.startsWith(UNDER_VOTE_CONTENT)) {
                for (String s : line.substring(UNDER_VOTE_CONTENT.length()).split(",")) {
                    // Example: "vote:2:a,3:b" splits into "2:a" and "3:b", and the key "3" of the
                    // second entry sets the flag.
                    if ("3".equals(s.split(":")[0])) {
                        isVote3UnderVoteList = true;
                        break;
                    }
                }
                // "3 80" is confirmed when key 3 is present, and "3 0" when it is absent. Any
                // other content gives false.
                if (KEEP_SOC_BYPASS_80.equals(content)) {
                    return isVote3UnderVoteList;
                }
                if (KEEP_SOC_BYPASS_0.equals(content)) {
                    return !isVote3UnderVoteList;
                }
            }
            Logger.debug("AIEService_BatteryControlUtils", "content error");
            return false;
        } catch (Exception e) {
            Logger.error("AIEService_BatteryControlUtils", "getVoteResult error." + e.getMessage());
        }
        return false;
    }

    public static boolean isFileExists(String path) {
        boolean exists = new File(path).exists();
        Logger.debug("AIEService_BatteryControlUtils", "isSupportWriteFile file exist is " + exists);
        return exists;
    }

    public static boolean resetChargeLimit() {
        if (!useNewChargeApi) {
            // In fallback mode the result is true without any read-back.
            setChargeDisabledProp(NO_CHARGE_VOTE_0);
            return true;
        }

        return writeKeepSoc(KEEP_SOC_BYPASS_0, true);
    }

    private static void setChargeDisabledProp(String content) {
        SystemPropertiesHelper.set("sys.vivo.disable_charge", content);
    }

    /**
     * If retry is true, one retry is allowed; the retry passes false, so there are at most two
     * attempts. Each attempt blocks the caller for at least 50 ms. In fallback mode "3 0" maps to
     * "3", "3 80" maps to "2", and anything else maps to "0".
     */
    public static boolean writeKeepSoc(String content, boolean retry) {
        if (!useNewChargeApi) {
            String disableChargeReason;
            switch (content) {
                case BatteryControlUtils.KEEP_SOC_BYPASS_0:
                    disableChargeReason = BatteryControlUtils.NO_CHARGE_VOTE_3;
                    break;
                case BatteryControlUtils.KEEP_SOC_BYPASS_80:
                    disableChargeReason = BatteryControlUtils.NO_CHARGE_VOTE_2;
                    break;
                default:
                    disableChargeReason = BatteryControlUtils.NO_CHARGE_VOTE_0;
                    break;
            }
            setChargeDisabledProp(disableChargeReason);
            return true;
        }

        FileOutputStream fos = null;
        try {
            File file = new File(KEEP_SOC_FILE);
            fos = new FileOutputStream(file);
            // A failed write is only logged; verification still runs and decides the result.
            fos.write(String.valueOf(content).getBytes());
        } catch (IOException e) {
            Logger.error("AIEService_BatteryControlUtils", "writeFile fail" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e){
                    // Ignore
                }
            }
        }
        // Give the driver time to apply the value before reading it back
        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50L));

        boolean success = isKeepSocVoteMatch(content);
        if (!success && retry) {
            Logger.debug("AIEService_BatteryControlUtils", "fail again");
            success = writeKeepSoc(content, false);
        }

        // When a retry fails, its inner call (retry false) has already reported, so the outer call
        // does not report again. Each failing chain reports once.
        if (!success && !retry) {
            EventReporter.reportError(BatteryDaemonService.daemonName, 2, 0, "10018_24", "10018_24_1");
        }

        return success;
    }

    public static void updateRateModeAsync(String content, boolean retry) {
        Logger.debug("AIEService_BatteryControlUtils", "updateBatteryFile content :" + content);
        // Both the write and the 50 ms wait run on BackgroundExecutor, so the caller is not
        // blocked.
        BackgroundExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                BatteryControlUtils.writeRateMode((Boolean result) -> {
                    if (result != null) {
                        // A null result is skipped; on false, the failure is reported.
                        BatteryControlUtils.lastWriteSuccess = result;
                        Logger.info("AIEService_BatteryControlUtils", "writeFile result : " + BatteryControlUtils.lastWriteSuccess);
                        if (!BatteryControlUtils.lastWriteSuccess) {
                            EventReporter.reportError(BatteryDaemonService.daemonName, 2, 0, "10018_23", "10018_23_1");
                        }
                    }
                }, content, retry);
            }
        });
    }

    public static void writeRateMode(Consumer<Boolean> consumer, String content, boolean retry) {
        FileOutputStream fos = null;
        try {
            File file = new File(RATE_MODE_FILE);
            fos = new FileOutputStream(file);
            fos.write(String.valueOf(content).getBytes());
        } catch (IOException e) {
            Logger.error("AIEService_BatteryControlUtils", "writeFile fail " + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e){
                    // Ignore
                }
            }
        }
        // Give the driver time to apply the value before reading it back
        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50L));

        boolean isRateModeMatch = isRateModeMatch(content);
        // On the first mismatch, the caller's consumer is not called. A new async attempt with
        // retry false is queued, and its own consumer from updateRateModeAsync receives the
        // result.
        if (!isRateModeMatch && retry) {
            Logger.debug("AIEService_BatteryControlUtils", "fail again");
            updateRateModeAsync(content, false);
        } else {
            consumer.accept(isRateModeMatch);
        }
    }

}

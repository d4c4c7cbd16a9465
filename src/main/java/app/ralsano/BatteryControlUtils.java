/*
 * Reads and writes charge-control sysfs nodes and a system property. When AI charging is
 * supported, stop and resume requests are written to keep_soc and checked against its vote list
 * after a 50 ms pause. Otherwise they map onto a disable-charge system property and report
 * success. Rate-mode writes run on CommonUtils.executor, are read back after 50 ms, and are
 * retried at most once before the result reaches the callback.
 */
package app.ralsano;

import com.vivo.talvebex.battery.BatteryDaemonService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.RefSystemProperties;
import app.util.VivoDataUtils;

public class BatteryControlUtils {
    /**
     * Fixed at class load; it decides, for each keep_soc call, whether the sysfs node or the
     * system property is used.
     */
    private static final boolean useNewBatteryDriver = BatteryChargeUtils.isAiChargeSupported();

    /**
     * Set from executor threads by the rate-mode callback, and only used for logging here.
     */
    private static boolean lastWriteResult;

    public static boolean isKeepSocWritable() {
        File file = new File("/sys/class/cms_class/keep_soc");
        return file.exists() && file.canWrite();
    }

    public static boolean isRateModeWritable() {
        File file = new File("/sys/class/cms_class/ai_charge_rate_mode");
        return file.exists() && file.canWrite();
    }

    /**
     * Compares the node's first line with "1" or "0". Any other content, an empty file or a read
     * error yields false.
     */
    public static boolean isRateModeMatch(String content) {
        FuelLog2.logDebug("AIEService_BatteryControlUtils", "isRalsaNoLowSpeed");

        try (BufferedReader r = new BufferedReader(new FileReader("/sys/class/cms_class/ai_charge_rate_mode"))) {
            String src = r.readLine();

            if (src != null) {
                if ("1".equals(content)) {
                    return src.equals("1");
                } else if ("0".equals(content)) {
                    return src.equals("0");
                }
            }
            FuelLog2.logDebug("AIEService_BatteryControlUtils", "content error");

            return false;

        } catch (Exception e) {
            FuelLog2.logError("AIEService_BatteryControlUtils", "getVoteResult error." + e.getMessage());
            return false;
        }
    }

    private static boolean isChargeDisabledProp() {
        try {
            // The default "-1" covers an unset property; "2" is the value writeKeepSoc sets for "3
            // 80".
            return "2".equals(RefSystemProperties.get("sys.vivo.disable_charge", "-1"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Example: the line "vote:1:90,3:80" holds an entry with id 3, so "3 80" yields true and "3 0"
     * yields false. Any other content, or a line without the "vote:" prefix, yields false. Without
     * the new driver the content is ignored and only the property is checked.
     */
    public static boolean checkKeepSocVote(String content) {
        if (!useNewBatteryDriver) {
            return isChargeDisabledProp();
        }

        try (BufferedReader r = new BufferedReader(new FileReader("/sys/class/cms_class/keep_soc"))) {
            String src = r.readLine();

            if (src != null && src.startsWith("vote:")) {
                // entries are "<id>:<value>", separated by commas; look for a vote with id 3
                String[] sourceList = src.substring("vote:".length()).split(",");
                boolean match = false;

                String[] entries = sourceList;
                int count = sourceList.length;

                for (int i = 0; i < count; ++i) {
                    String str = entries[i];
                    String[] parts = str.split(":");
                    // An entry without a colon splits into itself, so the whole entry is compared
                    // with "3".
                    if ("3".equals(parts[0])) {
                        match = true;
                        break;
                    }
                }

                if ("3 80".equals(content)) {
                    return match;
                } else if ("3 0".equals(content)) {
                    return !match;
                }
            }
            FuelLog2.logDebug("AIEService_BatteryControlUtils", "content error content is " + src);

            return false;
        } catch (Exception e) {
            FuelLog2.logError("AIEService_BatteryControlUtils", "getVoteResult error." + e.getMessage());
            return false;
        }
    }

    public static boolean fileExists(String path) {
        boolean exists = (new File(path)).exists();
        FuelLog2.logDebug("AIEService_BatteryControlUtils", "isSupportWriteFile file exist is " + exists);
        return exists;
    }

    /**
     * Returns only the first line, or null on a read error or an empty file.
     */
    public static String readFile(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String readLine = reader.readLine();
            FuelLog2.logDebug("AIEService_BatteryControlUtils", "result read is " + readLine);
            return readLine;
        } catch (Exception e) {
            FuelLog2.logError("AIEService_BatteryControlUtils", "readFile error " + e.getMessage());
            return null;
        }
    }


    /**
     * Without the new driver this sets the property to "0" and always reports success; otherwise
     * it writes "3 0" with verification.
     */
    public static boolean resumeCharge() {
        if (!useNewBatteryDriver) {
            BatteryControlUtils.setDisableChargeProp("0");
            return true;
        }

        return BatteryControlUtils.writeKeepSoc("3 0", true);
    }

    private static void setDisableChargeProp(String content) {
        RefSystemProperties.set("sys.vivo.disable_charge", content);
    }

    public static boolean writeKeepSoc(String content, boolean retry) {
        if (!useNewBatteryDriver) {
            // without the new driver the request goes through the system property
            setDisableChargeProp(content.equals("3 0") ? "3" : (content.equals("3 80") ? "2" : "0"));
            return true;
        } else {
            FileOutputStream outputStream = null;

            try {
                String path = "/sys/class/cms_class/keep_soc";
                File file = new File(path);
                outputStream = new FileOutputStream(file);
                outputStream.write(String.valueOf(content).getBytes());
            } catch (IOException e) {
                FuelLog2.logError("AIEService_BatteryControlUtils", "writeFile fail" + e.getMessage());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            if (retry) {
                // The 50 ms pause gives the driver time to update the vote list before it is read
                // back.
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50L));
                boolean successFlag = checkKeepSocVote(content);
                if (!successFlag) {
                    FuelLog2.logDebug("AIEService_BatteryControlUtils", "fail again");
                    // The second call passes retry false, so it writes again and returns true
                    // without reading back. The report is sent whenever the first check failed.
                    successFlag = writeKeepSoc(content, false);
                    VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 2, 0, "10018_24", "10018_24_1");
                }
                return successFlag;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns at once; the write, the check and any retry happen on the executor.
     */
    public static void updateRateMode(String content, boolean retry) {
        FuelLog2.logDebug("AIEService_BatteryControlUtils", "updateBatteryFile content :" + content);

        CommonUtils.executor.execute(new Runnable() {

            public void run() {
                BatteryControlUtils.writeRateMode(new Consumer<Boolean>() {

                    public void accept(Boolean result) {
                        // A null result leaves lastWriteResult unchanged and sends no report.
                        if (result != null) {
                            lastWriteResult = result;

                            FuelLog2.logInfo("AIEService_BatteryControlUtils", "writeFile result : " + lastWriteResult);
                            if (!lastWriteResult) {
                                VivoDataUtils.reportFfpmInfo(BatteryDaemonService.sDeviceFlavor, 2, 0, "10018_23", "10018_23_1");
                            }
                        }

                    }
                }, content, retry);
            }
        });
    }

    public static void writeRateMode(Consumer<Boolean> consumer, String content, boolean retry) {
        FileOutputStream outputStream = null;

        try {
            String path = "/sys/class/cms_class/ai_charge_rate_mode";
            File file = new File(path);
            outputStream = new FileOutputStream(file);
            outputStream.write(String.valueOf(content).getBytes());
        } catch (IOException e) {
            FuelLog2.logError("AIEService_BatteryControlUtils", "writeFile fail " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {

            }

        }

        // After the pause the node is read back. A mismatch with retry set starts one more
        // asynchronous pass with retry false, so a second mismatch passes false to that pass's
        // consumer.
        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(50L));
        boolean matched = isRateModeMatch(content);
        if (!matched && retry) {
            FuelLog2.logDebug("AIEService_BatteryControlUtils", "fail again");
            updateRateMode(content, false);
        } else {
            consumer.accept(matched);
        }

    }
}

/*
 * Logging wrapper that prefixes every tag with a fixed string before passing it to VLog; logError
 * alone turns a null message into an empty one.
 */
package app.util;

import vivo.util.VLog;

public final class FuelLog2 {
    private static String tagPrefix = "TalveBex/ ";

    public static void logDebug(String tag, String message) {
        VLog.d(tagPrefix + tag, message);
    }

    public static void logError(String tag, String message) {
        if (message == null) {
            message = "";
        }
        VLog.e(tagPrefix + tag, message);
    }

    public static void logInfo(String tag, String message) {
        VLog.i(tagPrefix + tag, message);
    }

    public static void logWarn(String tag, String message) {
        VLog.w(tagPrefix + tag, message);
    }
}

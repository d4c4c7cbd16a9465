/*
 * Thin wrapper over android.util.Log that puts one shared prefix on every tag and gates only the d
 * and v levels behind a process-wide switch. Callers log through the static methods with their own
 * short tag, and setDebugMode can be called at any time to turn debug output on or off.
 */
package com.vivo.tipshelper.util.common;

import android.util.Log;

/**
 * The SDK's logger. Debug and verbose lines are written only in debug mode; the rest always.
 */
public final class SLog {
    /**
     * Prepended to each tag, so tag "TipsUtils" is logged as "TipsSdk-TipsUtils".
     */
    private static final String PREFIX = "TipsSdk-";
    /**
     * Volatile so a setDebugMode call on one thread is seen by loggers on other threads; while
     * false, v and d calls are dropped.
     */
    private static volatile boolean sDebug = false;

    private SLog() {
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void v(String tag, String msg) {
        if (sDebug) {
            Log.v(PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(PREFIX + tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    /**
     * The message is String.valueOf(tr), the throwable's toString, or "null" when tr is null.
     */
    public static void e(String tag, Throwable tr) {
        Log.e(PREFIX + tag, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, msg, tr);
    }
}

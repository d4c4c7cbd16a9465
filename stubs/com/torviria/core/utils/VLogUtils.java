package com.torviria.core.utils;

import android.util.Log;

/**
 * Stand-in for the vendor widget library's logger: android.util.Log.
 */
public final class VLogUtils {
    private VLogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

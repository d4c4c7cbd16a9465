package com.torviria.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

/**
 * Stand-in for the vendor widget library's theme-colour helper: the ROM's system colour is the
 * platform's dynamic accent colour (Android 12+).
 */
public final class VThemeIconUtils {
    private static boolean sFollowSystemColor = true;

    private VThemeIconUtils() {
    }

    public static boolean getFollowSystemColor() {
        return sFollowSystemColor;
    }

    public static boolean isSystemColorModeEnable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** {primary, night, day} accent colours, or null without dynamic colours. */
    public static int[] getSystemColorList() {
        if (!isSystemColorModeEnable()) {
            return null;
        }
        Resources res = Resources.getSystem();
        return new int[] {
                res.getColor(android.R.color.system_accent1_500, null),
                res.getColor(android.R.color.system_accent1_200, null),
                res.getColor(android.R.color.system_accent1_600, null)};
    }

    public static boolean isSystemColorValid(int[] colors) {
        if (colors == null || colors.length < 3) {
            return false;
        }
        for (int c : colors) {
            if (c != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The primary accent colour, -1 without dynamic colours. */
    public static int getSystemPrimaryColor() {
        int[] colors = getSystemColorList();
        return colors == null ? -1 : colors[0];
    }
}

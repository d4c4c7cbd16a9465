package com.torviria.core.utils;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * Stand-in for the vendor widget library's ROM-version helper: the version from ro.vivo.rom.version
 * ("rom_14.0" reads 14.0), else ro.vivo.os.version, 0 when neither parses.
 */
public final class VRomVersionUtils {
    private VRomVersionUtils() {
    }

    public static float getMergedRomVersion(Context context) {
        String rom = SystemProperties.get("ro.vivo.rom.version", "");
        String version = TextUtils.isEmpty(rom) ? SystemProperties.get("ro.vivo.os.version", "")
                : rom.substring(rom.indexOf('_') + 1);
        try {
            return Float.parseFloat(version);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}

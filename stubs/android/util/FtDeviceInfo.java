package android.util;

import android.os.SystemProperties;

/**
 * Stand-in for the vendor ROM's android.util.FtDeviceInfo: the device type ("phone", "flip",
 * "foldable", "tablet"), read from the ro.vivo.device.type property the ROM sets.
 */
public class FtDeviceInfo {
    public static String getDeviceType() {
        return SystemProperties.get("ro.vivo.device.type", "phone");
    }
}

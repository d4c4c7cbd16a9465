package android.util;

import android.os.SystemProperties;

/**
 * Stand-in for the vendor ROM's android.util.FtFeature (the phone's feature list). Here each
 * feature of that list stands as a boolean system property of the same name, e.g.
 * "vivo.software.hightempstopcharge" set to 1/true on a phone that has it.
 */
public class FtFeature {
    public static boolean isFeatureSupport(String feature) {
        return feature != null && SystemProperties.getBoolean(feature, false);
    }

    /** The phone's OTG state node ("host" while it powers a device): the string property
     *  ftfeature.otg_mode_state_path; null when the phone does not set it. */
    public static String getOtgModeStateFilePath() {
        String path = SystemProperties.get("ftfeature.otg_mode_state_path");
        return path.isEmpty() ? null : path;
    }

    /** The phone's OTG host-mode switch node: the string property ftfeature.otg_mode_switch_path. */
    public static String getOtgModeSwitchFilePath() {
        String path = SystemProperties.get("ftfeature.otg_mode_switch_path");
        return path.isEmpty() ? null : path;
    }
}

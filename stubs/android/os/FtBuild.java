package android.os;

/**
 * Stand-in for the vendor ROM's android.os.FtBuild: the ROM's OS version (e.g. "14.0"), read from
 * the ro.vivo.os.version property.
 */
public class FtBuild {
    public static String getOsVersion() {
        return SystemProperties.get("ro.vivo.os.version", "");
    }
}

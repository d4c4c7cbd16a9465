/*
 * Static helpers used across the app to read and write Android system properties, look up system
 * services and package versions, read a few Settings values and call hidden framework methods
 * through reflection. The reflective handles for SystemProperties and ServiceManager are resolved
 * once in the static initializer and shared by the property and service helpers. When resolution
 * fails, those helpers fall back to "0", the caller's default, a no-op or null. Several getters
 * cache their first result in static fields, and checkImeiLimit sets debugEnabled and normalImei
 * for other code to read.
 */
package com.vivo.talvebex;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import talvebex.TalveBexLog;

import vivo.util.VLog;

public class SummaryUtils {

    private static final Uri speedupWhitelistUri = Uri.parse(
            "content://com.iqoo.secure.provider.secureprovider/speedupwhitelist");

    /**
     * Other classes read this to gate extra logging; checkImeiLimit only ever ORs it toward true.
     */
    public static boolean debugEnabled = false;
    public static boolean sysFlag = true;
    /**
     * Starts true and is recomputed by checkImeiLimit.
     */
    public static boolean normalImei = true;
    private static String cachedPrefix = null;
    private static String cachedSuffix = null;
    private static String productModel = null;
    private static String bbkVersion = null;
    private static String hardware = null;
    private static String hardwareReal = null;
    private static String androidRelease = null;
    private static String chargeVersion = null;
    /**
     * Zero means the capacity has not been loaded yet; see getDefaultBatteryCapacity.
     */
    private static int batteryCapacity = 0;

    private static Class<?> systemPropertiesClass = null;
    private static Method systemPropertiesGet = null;
    private static Method systemPropertiesSet = null;

    private static Class<?> serviceManagerClass = null;
    private static Method serviceManagerGetService = null;

    /**
     * Null until hasEncryptedCmd reads the daemon property for the first time.
     */
    private static String vivoDaemonVersion;

    static {
        // The lookups run in order, so a failure partway leaves that handle and every later one
        // null; a missing set method, for example, also leaves both ServiceManager handles unset.
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            systemPropertiesGet = systemPropertiesClass.getMethod("get", String.class, String.class);
            systemPropertiesSet = systemPropertiesClass.getMethod("set", String.class, String.class);
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            serviceManagerGetService = serviceManagerClass.getMethod("getService", String.class);
        } catch (Exception e) {
            VLog.d("TalveBex", "SummaryUtils static block error", e);
        }
        vivoDaemonVersion = null;
    }

    public static boolean isSpeakerOpen(AudioManager amr) {
        // The method is looked up on the runtime class of the given AudioManager, and any failure,
        // including a missing method or a null result, yields false.
        try {
            String className = amr.getClass().getName();
            Class cls = Class.forName(className);
            Method getDevicesForStream = cls.getDeclaredMethod(
                    "getDevicesForStream", int.class);
            getDevicesForStream.setAccessible(true);
            Integer deviceId = (Integer)
                    getDevicesForStream.invoke(amr, AudioManager.STREAM_MUSIC);
            // 2 is the speaker output device bit
            return ((deviceId & 2) != 0);
        } catch (Exception e) {
            VLog.d("TalveBex", "getSpeakerOpen error:", e);
        }
        return false;
    }

    /**
     * A result of "0" is ambiguous: it comes back for an unset key, when reflection could not be
     * set up, and when the call throws.
     */
    public static String getSystemProperty(String key) {
        Class cls = systemPropertiesClass;

        if (cls == null || systemPropertiesGet == null) {
            VLog.d("TalveBex", "getSystemProperties: " + systemPropertiesClass + ", " + systemPropertiesGet);
            return "0";
        }

        try {
            // SystemProperties.get is static, so the Class object passed as the receiver is
            // ignored.
            return (String) systemPropertiesGet.invoke(cls, key, "0");
        } catch (Exception e) {
            VLog.d("TalveBex", "SystemProperties.get invoke error", e);
        }
        return "0";
    }

    /**
     * Works like getSystemProperty but returns the caller's fallback in place of "0" in all three
     * cases.
     */
    public static String getSystemPropertyWithDefault(String key, String def) {
        Class cls = systemPropertiesClass;

        if (cls == null || systemPropertiesGet == null) {
            VLog.d("TalveBex", "getSystemProperties: " + systemPropertiesClass + ", " + systemPropertiesGet);
            return def;
        }

        try {
            return (String) systemPropertiesGet.invoke(cls, key, def);
        } catch (Exception e) {
            VLog.d("TalveBex", "SystemProperties.get invoke error", e);
        }
        return def;
    }

    public static String getVersionName(Context context) {
        // "1.0" is returned only when the package lookup throws.
        String res = "1.0";

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            res = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static String getAndroidRelease() {
        if (androidRelease == null) {
            androidRelease = Build.VERSION.RELEASE;
        }

        return androidRelease;
    }

    public static String getVivoDaemonProp() {
        return getSystemProperty("persist.vivo.vivo_daemon");
    }

    /**
     * Returns null when the FtFeature class or its method is missing or the call fails.
     */
    public static String getOtgStatePath() {
        String otgPath = null;
        try {
            Class ftCls = Class.forName("android.util.FtFeature");
            Method ftStateMothed = ftCls.getMethod("getOtgModeStateFilePath");
            otgPath = (String) ftStateMothed.invoke(ftCls);
        } catch (Exception e) {
            VLog.d("TalveBex", "error", e);
        }
        return otgPath;
    }

    public static void goToSleep(PowerManager pm) {
        try {
            String className = pm.getClass().getName();
            Class cls = Class.forName(className);
            Method goToSleep = cls.getDeclaredMethod(
                    "goToSleep", long.class);
            goToSleep.setAccessible(true);
            // goToSleep expects a time on the uptimeMillis clock, so the current uptime is passed.
            long uptime = SystemClock.uptimeMillis();
            goToSleep.invoke(pm, uptime);
        } catch (Exception e) {
            VLog.d("TalveBex", "goToSleep error:", e);
        }
    }

    /**
     * From Android 10 normalImei is always true. Below that it is true when the property reads "0"
     * or debugging is on, and otherwise only for a 15-digit value starting with 86 other than the
     * one excluded value. For example, "861234567890123" passes, while "351234567890123" and
     * "86123" do not.
     */
    public static void checkImeiLimit() {
        // The OR makes debug mode sticky: once fuel_log_debug has read "yes", a later call keeps
        // it on even if the property changes.
        debugEnabled = debugEnabled ||  getFuelLogDebug().equals("yes");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            normalImei = true;
            VLog.d("TalveBex", "above ard_10.0 imei limited");
        } else {
            String imei = SummaryUtils.getImei();
            if ("0".equals(imei) || debugEnabled) {
                normalImei = true;
            } else {
                // String.matches must cover the whole string, so this needs exactly 15 digits: 86
                // followed by 13 more.
                if (imei.matches("^86\\d{13}") && !imei.equals("865407010000009")) {
                    normalImei = true;
                } else {
                    normalImei = false;
                }
            }
        }
        VLog.d("TalveBex", "LogDebug : " + debugEnabled
                + ", isNormalImei=" + normalImei);
    }

    /**
     * True only when com.vivo.abe has versionCode 40700 or higher; a missing package gives 0 and
     * so false. The SDK level is only logged.
     */
    public static boolean isAbeVersionSupported(Context ctx) {
        int sdkInt = Build.VERSION.SDK_INT;
        int vat = getVersionCode(ctx, "com.vivo.abe");
        if (debugEnabled) {
            VLog.d("TalveBex", "sdkVersion = " + sdkInt + " abeCode = " + vat);
        }
        return vat >= 40700;
    }

    public static boolean isAndroid11OrLater() {
        int sdkInt = Build.VERSION.SDK_INT;
        return  sdkInt >= Build.VERSION_CODES.R;
    }

    public static boolean hasEncryptedCmd() {
        // The property is read once and cached, so a change later in the process is not seen.
        if (vivoDaemonVersion == null) {
            try {
                vivoDaemonVersion = getSystemProperty("persist.vivo.vivo_daemon");
            } catch (Exception e) {
                VLog.e("TalveBex", String.valueOf(e.getMessage()));
            }
        }
        VLog.d("TalveBex", "hasEncryptedCMD version=" + vivoDaemonVersion);
        // "0" (also the unset value) is the plain daemon, as IoSummary reads it for its command prefix.
        return !TextUtils.isEmpty(vivoDaemonVersion) && !"0".equals(vivoDaemonVersion);
    }

    public static void setAgingCycle(int cycle) {
        setSystemProperty("sys.log.aging.cycle", Integer.toString(cycle));
    }

    public static void setDumpTag(boolean enabled) {
        if (enabled) {
            setSystemProperty("sys.log.tag.DUMP", "1");
        } else {
            setSystemProperty("sys.log.tag.DUMP", "0");
        }
    }

    public static void setQgDumpTag(boolean enabled) {
        if (enabled) {
            setSystemProperty("sys.log.tag.QG_DUMP", "1");
        } else {
            setSystemProperty("sys.log.tag.QG_DUMP", "0");
        }
    }

    public static void setQmiFwTag(boolean enabled) {
        if (enabled) {
            setSystemProperty("persist.log.tag.QMI_FW", "D");
        } else {
            setSystemProperty("persist.log.tag.QMI_FW", "S");
        }
    }

    public static void setSocDecimal(Context context) {
        int socdecimal = getSocDecimalSetting(context);
        if (debugEnabled) {
            VLog.d("TalveBex", "setSocDecimal = " + socdecimal);
        }

        // Values outside 0 to 10000 inclusive are logged and not written: the setting's default of
        // 0 is written as "0", and 10001 is rejected.
        if (socdecimal >= 0 && socdecimal <= 10000) {
            setSystemProperty("sys.battery.SocDecimal",
                    Integer.toString(socdecimal));
        } else {
            VLog.d("TalveBex", "set socdecimal overflow");
        }
    }

    /**
     * Does nothing when reflection setup failed and only logs errors from the call itself, so
     * callers get no signal that a write did not take effect.
     */
    public static void setSystemProperty(String key, String value) {
        Class cls = systemPropertiesClass;

        if (cls == null || systemPropertiesSet == null) {
            VLog.d("TalveBex", "setSystemProperties: " + systemPropertiesClass + ", " + systemPropertiesSet);
            return;
        }

        try {
            systemPropertiesSet.invoke(cls, key, value);
        } catch (Exception e) {
            VLog.d("TalveBex", "SystemProperties.set invoke error", e);
        }
    }

    /**
     * Increments the persisted counter, so "4" becomes "5". An unset property reads as "0" and
     * becomes "1", and any non-numeric value also restarts at 1. Integer.MAX_VALUE would wrap to a
     * negative count.
     */
    public static void increaseCycleCount() {
        int cycleCnt = 1;
        try {
            int index = Integer.parseInt(getSystemProperty("persist.log.tag.cycle_cls"));
            cycleCnt = index + 1;
        } catch (NumberFormatException e) {
            VLog.d("TalveBex", "aging cycle cls parseInt fail");
        }

        setSystemProperty("persist.log.tag.cycle_cls", Integer.toString(cycleCnt));
    }

    public static boolean isAdbRoot() {
        return "1".equals(getSystemProperty("service.adb.root"));
    }

    public static boolean isDumpEnabled() {
        return "1".equals(getSystemProperty("sys.log.tag.DUMP"));
    }

    public static boolean isQgDumpEnabled() {
        return "1".equals(getSystemProperty("sys.log.tag.QG_DUMP"));
    }

    public static boolean isQmiFwDebug() {
        return "D".equals(getSystemProperty("persist.log.tag.QMI_FW"));
    }

    /**
     * The property is read once; only "1" and "3" count as supported.
     */
    public static boolean isChargeVersionSupported() {
        if (chargeVersion == null) {
            chargeVersion = getSystemProperty("persist.vivo.charge.version");
            VLog.d("TalveBex", "chg.version : " + chargeVersion);
        }
        return "1".equals(chargeVersion) || "3".equals(chargeVersion);
    }

    public static void disableKeyguard(KeyguardManager km) {
        try {
            // The lock's runtime class is searched for disableKeyguard, and the method is made
            // accessible before it is invoked; any failure is only logged.
            KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
            String className = kl.getClass().getName();
            Class cls = Class.forName(className);
            Method disableKeyguard = cls.getDeclaredMethod(
                    "disableKeyguard");
            disableKeyguard.setAccessible(true);
            disableKeyguard.invoke(kl);
        } catch (Exception e) {
            VLog.d("TalveBex", "disableKeyguard error:", e);
        }
    }

    public static int getDefaultBatteryCapacity(Context ctx) {
        // A failed lookup or a capacity below 1 leaves the field at 0, so the reflective lookup
        // runs again on the next call. The double is truncated, so 4499.9 becomes 4499.
        if (batteryCapacity == 0) {
            try {
                Class powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
                Object powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(ctx);
                Method getAveragePowerMethod = powerProfileClass.getDeclaredMethod("getBatteryCapacity");
                getAveragePowerMethod.setAccessible(true);
                double capacity = (double) getAveragePowerMethod.invoke(powerProfile);
                batteryCapacity = (int) capacity;
                VLog.d("TalveBex", "DefaultBatteryCapacity : " + batteryCapacity);
            } catch (Exception e) {
                VLog.d("TalveBex", "getBatteryCapacity error:", e);
            }
        }
        return batteryCapacity;
    }

    /**
     * Returns 0 when the setting has never been written.
     */
    public static int getShowBatteryPercentage(Context ctx) {
        int showBatteryPercentage = 0;
        try {
            showBatteryPercentage = Settings.System.getInt(ctx.getContentResolver(),
                    "show_battery_percentage");
        } catch (Settings.SettingNotFoundException e) {
            VLog.d("TalveBex", "error", e);
        }

        return showBatteryPercentage;
    }

    /**
     * An absent setting also gives 0, so it cannot be told apart from a real brightness of 0.
     */
    public static int getScreenBrightness(Context context) {
        int screenBrightness = 0;
        try {
            screenBrightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            VLog.d("TalveBex", "error", e);
        }

        return screenBrightness;
    }

    public static boolean isBsptestMode() {
        return "yes".equals(getSystemProperty("persist.vivo.bsptest_mode"));
    }

    /**
     * Picks the config provider with the same com.vivo.abe version test as isAbeVersionSupported.
     */
    public static String getUnifiedConfigUri(Context ctx) {
        if (isAbeVersionSupported(ctx)) {
            return "content://com.vivo.abe.unifiedconfig.provider/configs";
        } else {
            return "content://com.vivo.daemonservice.unifiedconfigprovider/configs";
        }
    }

    public static boolean isFastChargeEnabled() {
        return "1".equals(getSystemProperty("persist.vivo.check_fast_charge"));
    }

   /**
    * A new SimpleDateFormat per call avoids sharing that non-thread-safe class across threads.
    * Output uses the device's default time zone, and a null argument throws when it is unboxed.
    */
   public static String formatTime(Long time) {
        Date date = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String mStrtime = sdf.format(date);
        return mStrtime;
   }


    /**
     * Get Foreground package
     *
     * @param context context
     * @return package name
     */
    public static String getForegroundPackage(Context context) {

        UsageStatsManager usageStatsManager = (UsageStatsManager) context
                .getSystemService(Context.USAGE_STATS_SERVICE);
        long end = System.currentTimeMillis();
        long begin = end - 10000;
        // The query returns daily buckets overlapping the last 10 seconds; a null or empty result
        // makes the method return null.
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);
        if (stats != null) {
            // Keying by last-used time makes lastKey the most recently used package; when two
            // entries share a time, the later one in the list replaces the earlier.
            SortedMap<Long, UsageStats> runningTask = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
            }
            if (!runningTask.isEmpty()) {
                String pkg = runningTask.get(runningTask.lastKey()).getPackageName();
                TalveBexLog.logDebug("TalveBex", "ForegroundActivity4=" + pkg);
                return pkg;
            }
        }
        return null;
    }

    public static String getFuelKey() {
        return getSystemProperty("persist.sys.fuel_key");
    }

    public static String getFuelLogDebug() {
        return getSystemProperty("persist.sys.fuel_log_debug");
    }

    /**
     * The result is cached after the first call. Substrings are tested in order, so a name
     * containing both "msm" and "mt" counts as qcom. An MTK name gives "mtk" only when both charge
     * properties read "0"; "mt6789" with charge version "1" gives "qcom". Anything else is
     * "samsung_qcom".
     */
    public static String getHardware() {
        if (hardware == null) {

            String hw = Build.HARDWARE;
            if (hw.contains("QCOM") || hw.contains("qcom") || hw.contains("msm")) {
                hardware = "qcom";
            } else if (hw.contains("MTK") || hw.contains("mtk") || hw.contains("mt")) {
                if (getSystemProperty("persist.vivo.charge.version").equals("0")
                        && getSystemProperty("persist.vivo.charge_type.map_scheme").equals("0")) {
                    hardware = "mtk";
                } else {
                    hardware = "qcom";
                }
            } else {
                hardware = "samsung_qcom";
            }
        }
        VLog.d("TalveBex", "hw : " + hardware);
        return hardware;
    }

    /**
     * Same classification without the charge-property check, so an MTK name always gives "mtk".
     */
    public static String getHardwareReal() {
        if (hardwareReal == null) {

            String hw = Build.HARDWARE;
            if (hw.contains("QCOM") || hw.contains("qcom") || hw.contains("msm")) {
                hardwareReal = "qcom";
            } else if (hw.contains("MTK") || hw.contains("mtk") || hw.contains("mt")) {
                hardwareReal = "mtk";
            } else {
                hardwareReal = "samsung_qcom";
            }
        }
        VLog.d("TalveBex", "hw real : " + hardwareReal);
        return hardwareReal;
    }

    public static String getImei() {
        return getSystemProperty("persist.sys.updater.imei");
    }

    /**
     * Returns 0 for a null name or a package that is not installed.
     */
    public static int getVersionCode(Context context, String pkgName) {
        int versionCode = 0;
        if (null != pkgName) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                versionCode = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                VLog.d("TalveBex", "error", e);
            }
        }
        return versionCode;
    }

    public static String getProductModel() {
        // Falls back to the second property when the first reads "0"; whatever results, even "0",
        // is cached.
        if (productModel == null) {
            productModel = getSystemProperty("ro.vivo.product.model");

            if (productModel.equals("0")) {
                productModel = getSystemProperty("ro.product.model.bbk");
            }
        }

        return productModel;
    }

    public static String getBbkVersion() {
        if (bbkVersion==null) {
            bbkVersion = getSystemProperty("ro.build.version.bbk");
        }

        return bbkVersion;
    }

    /**
     * Zero when the setting is absent.
     */
    public static int getPemInSleepMode(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "pem_in_sleepmode",
                0);
    }

    public static int getSocDecimalSetting(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                "flash.battery.SocDecimal",
                0);
    }

    /**
     * Asks for at most one running task and returns "" when the list is empty.
     */
    public static String getTopActivityName(Context context) {
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningTasks(1);
        if (tasks.isEmpty()) {
            return "";
        }
        String topActivityName = tasks.get(0).topActivity.getClassName();

        VLog.d("TalveBex", "TOP_ACTIVITY : " + topActivityName);

        return topActivityName;
    }

    /**
     * Returns null both when reflection setup failed and when the lookup throws, so callers cannot
     * tell these cases from a service that is not registered.
     */
    public static IBinder getServiceBinder(String serviceName) {
        Class cls = serviceManagerClass;
        IBinder svcBinder;

        if (cls == null || serviceManagerGetService == null) {
            VLog.d("TalveBex", "getService: " + serviceManagerClass + ", " + serviceManagerGetService);
            return null;
        }

        try {
            svcBinder = (IBinder) serviceManagerGetService.invoke(cls, serviceName);
        } catch (Exception e) {
            VLog.d("TalveBex", "ServiceManager.getService invoke error", e);
            return null;
        }

        return svcBinder;
    }
}

/*
 * Static helpers shared across the app: a common thread pool, collection iteration that can hand
 * each item to an executor, and lookups of device and system state such as battery level, device
 * type, ROM version, product model, foreground package and settings values. Many lookups catch
 * every exception, log it through FuelLog2 and return a fallback (0, null, an empty string or a
 * default), so callers must treat those fallbacks as unknown. The device type is cached in a
 * static field after its first non-empty lookup.
 */
package app.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.FtBuild;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.FtDeviceInfo;

import app.aie.AieService;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CommonUtils {
    /**
     * Four core threads and eight at most, on an unbounded queue; ThreadPoolExecutor only adds
     * threads past the core count when the queue refuses a task, so at most four tasks run at once
     * and the rest wait.
     */
    public static final ExecutorService executor = new ThreadPoolExecutor(4, 8, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());
    /**
     * Read once at class load; "unknown" when the property is not set.
     */
    public static final String productModel = RefSystemProperties.get("ro.vivo.product.model", "unknown");

    /**
     * Cache for getDeviceType(); while it is null or empty, every call looks the type up again.
     */
    public static String deviceType = null;

    /**
     * Runs the consumer on the calling thread, in the collection's iteration order.
     */
    public static <T> void forEachItem(final Collection<T> collection, final Consumer<T> consumer) {
        forEachItemOn(collection, consumer, null);
    }

    public static <T> void forEachItemOn(final Collection<T> collection, final Consumer<T> consumer,
        final Executor executor) {
        // A null collection or consumer does nothing, and null items are skipped in both modes.
        if (collection != null && consumer != null) {
            for (T item : collection) {
                if (item != null) {
                    if (executor == null) {
                        consumer.accept(item);
                    } else {
                        // Each item becomes its own task, so with a multi-threaded executor items
                        // may run concurrently and in any order, and this method returns before
                        // they finish.
                        executor.execute(() -> acceptConsumer(consumer, item));
                    }
                }
            }
        }
    }

    private static void acceptConsumer(final Consumer consumer, Object item) {
        consumer.accept(item);
    }

    public static int getSdkFlag() {
        int sdkFlag = 0;
        // Returns 2 on API level 33 or higher, otherwise 0.
        if (Build.VERSION.SDK_INT >= 33) {
            sdkFlag = 2;
        }

        return sdkFlag;
    }

    public static int getBatteryCapacity(Context mContext) {
        int capacity = 0;
        try {
            IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            // A null receiver makes registerReceiver return the last sticky battery broadcast
            // without registering anything; if that is null, the next line throws and the result
            // stays 0.
            Intent batteryStatus = mContext.registerReceiver(null, batteryFilter);
            capacity = batteryStatus.getIntExtra("level", 0);
            FuelLog2.logDebug("CommonUtils",
                "getCurrentBatteryCapacity: capacity = " + capacity);
        } catch (Exception e) {
            FuelLog2.logError("CommonUtils",
                "getCurrentBatteryCapacity failed : " + e.getMessage());
        }
        // Clamps a negative level, such as -1, to 0.
        return Math.max(capacity, 0);
    }

    public static String getDeviceType() {
        if (TextUtils.isEmpty(deviceType)) {
            try {
                // Invoked by reflection; on failure the error is logged and the previous cached
                // value is returned, which is null on the first call.
                deviceType = (String)ReflectUtils.invokeStatic(FtDeviceInfo.class, "getDeviceType");
                return deviceType;
            } catch (Exception e) {
                FuelLog2.logError("CommonUtils", "err:" + e.toString());
            }
        }
        return deviceType;
    }

    public static int getMetaDataVersion(Context context, String targetPackage, String key) {
        int supportVer = 0;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(targetPackage,
                PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                // 0 when the package has no such meta-data key; a missing package throws and also
                // yields 0.
                supportVer = appInfo.metaData.getInt(key, 0);
                FuelLog2.logInfo("CommonUtils", "supportVer: " + supportVer);
            }
        } catch (Exception e) {
            FuelLog2.logError("CommonUtils", "Exception : " + e.getMessage());
        }
        return supportVer;
    }

    public static String getForegroundPackage(Context context) {
        try {
            ActivityManager am = (ActivityManager)context.getSystemService("activity");
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
            // An empty task list throws here and the method returns null, whereas getTopPackage
            // returns an empty string in that case.
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
            // Takes the task's base activity, whereas getTopPackage takes the top activity of the
            // same task.
            ComponentName componentName = runningTaskInfo.baseActivity;
            return componentName.getPackageName();
        } catch (Exception e) {
            return null;
        }
    }

    public static int getSecureInt(Context context, String key, int def) {
        return Settings.Secure.getInt(context.getContentResolver(), key, def);
    }

    public static int getSystemInt(Context context, String key, int def) {
        return Settings.System.getInt(context.getContentResolver(), key, def);
    }

    public static void putSystemInt(Context context, String key, int value) {
        Settings.System.putInt(context.getContentResolver(), key, value);
    }

    /**
     * specialValue is returned only while AieService.enabled is set.
     */
    public static int chooseValue(int defaultValue, int specialValue) {
        return AieService.enabled ? specialValue : defaultValue;
    }

    public static float getRomVersion() {
        float version = 0.0F;
        try {
            String romVersion = SystemProperties.get("ro.vivo.rom.version", null);
            // When the property is null or empty the OS version comes from FtBuild by reflection;
            // otherwise the first four characters are dropped and the rest must parse as a float,
            // else 0.0 is returned.
            String osVersion = TextUtils.isEmpty(romVersion) ? (String)ReflectUtils.invokeStatic(FtBuild.class,
                "getOsVersion") : romVersion.substring(4);
            version = Float.parseFloat(osVersion);
            FuelLog2.logDebug("CommonUtils", "rom version is " + version);
        } catch (Exception e) {
            FuelLog2.logError("CommonUtils", "Exception: " + e.toString());
        }
        return version;
    }

    public static String getTopPackage(Context context) {
        String pkg = "";
        try {
            ActivityManager am = (ActivityManager)context.getSystemService("activity");
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
            if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                ActivityManager.RunningTaskInfo rt = runningTaskInfos.get(0);
                pkg = rt.topActivity.getPackageName();
            }
            FuelLog2.logDebug("CommonUtils", "top pkg is " + pkg);
        } catch (Exception e) {
            FuelLog2.logError("CommonUtils", "Exception: " + e.toString());
        }
        return pkg;
    }

    public static String getAppVersionName(Context context) {
        // Returned when the package lookup fails.
        String versionName = "2.3.0.0";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception e) {
            FuelLog2.logError("CommonUtils", "Exception: " + e.toString());
        }
        return versionName;
    }

    public static boolean isFlip() {
        // isFlip and isFoldable both return false while the device type cannot be read, because
        // TextUtils.equals with null is false.
        String deviceType = getDeviceType();
        return TextUtils.equals("flip", deviceType);
    }

    // Checks the "long screen" bits of the current screen layout: a foldable's outer screen is long.
    public static boolean isFolded(Context context) {
        int size =  context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        return size == Configuration.SCREENLAYOUT_LONG_YES;
    }

    public static boolean isFoldable() {
        String deviceType = getDeviceType();
        return TextUtils.equals("foldable", deviceType);
    }

    public static boolean isKeyguardLocked2(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public static boolean isScreenInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    // Compares the four digits after "PD" in the product model with the given number.
    public static boolean isProductLater(int romVersion) {
        try {
            // Worked cases: "PD2254F" gives index 0 and slice "2254", so isProductLater(2254) is
            // true; the default "unknown" has no "PD", indexOf gives -1, the slice "nkno" fails to
            // parse and the result is false.
            if (productModel.length() < 6) {
                return false;
            }
            int index = productModel.indexOf("PD");
            String version = productModel.substring(index + 2, index + 6);
            return Integer.parseInt(version) >= romVersion;
        } catch (Exception e) {
            FuelLog2.logDebug("CommonUtils", "isProductLater version is : " +
                productModel);
            return false;
        }
    }

    public static boolean isRomAtLeast14() {
        // A failed version lookup yields 0.0, which counts as below 14.
        float romVer = getRomVersion();
        return romVer >= 14.0f;
    }
}

/*
 * Static helpers that read and write charging switches from system properties, system and secure
 * settings, preferences and the BatteryControlUtils backend, and that read ACTION_BATTERY_CHANGED
 * intents. Most readers compare an integer with 1 and fall back to a per-key default when the
 * value is unset. A static list of charge timestamps mirrors the '#'-separated secure setting
 * power_charge_time: loadChargeTimes refills it, saveChargeTime prunes it and appends to it,
 * clearChargeTime empties both, and isContinueCharging scans it to decide whether charging may
 * resume. Most intent readers go through getIntExtraSafe, so a null or unreadable intent gives the
 * stated default instead of an exception.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.FtFeature;

import app.ralsano.BatteryControlUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import vivo.util.VLog;

public class BatteryChargeUtils {
    /**
     * In-memory copy of the power_charge_time timestamps (epoch millis, in stored order, without
     * duplicates). It is shared by the whole process, and loadChargeTimes returns this same
     * object, so callers see the live list rather than a snapshot.
     */
    private static final List<Long> sChargeTimeList = new ArrayList<>();

    public static boolean isBalanceChargeSwitch() {
        // An unset property reads as 0, so the switch is off by default.
        int value = RefSystemProperties.getInt("persist.vivo.equalizing_charge_support", 0);
        FuelLog2.logDebug("BatteryChargeUtils", "isBalanceChargeSwitch value:" + value);
        return value == 1;
    }

    public static boolean isChargeSwitch() {
        // -1 marks the newer property as absent. Only then is disable_charge_support consulted, so
        // an explicit 0 in ai_charge_support takes precedence over it.
        int value = RefSystemProperties.getInt("persist.vivo.ai_charge_support", -1);
        if (value < 0) {
            value = RefSystemProperties.getInt("persist.vivo.disable_charge_support", 0);
        }
        FuelLog2.logDebug("BatteryChargeUtils", "isChargeSwitch value:" + value);
        return value == 1;
    }

    public static boolean isRalsaNoV3Supported() {
        boolean v3 = RefSystemProperties.getInt("persist.vivo.ai_charge_support", 0) == 1;
        if (!v3) {
            FuelLog2.logDebug("BatteryChargeUtils", "not support smart charge v3");
        } else {
            FuelLog2.logDebug("BatteryChargeUtils", "support smart charge v3");
        }
        return v3;
    }

    public static boolean isAiChargeSupported() {
        // Gives the same answer as isRalsaNoV3Supported, without the logging; both are false when
        // the property is unset.
        return RefSystemProperties.getInt("persist.vivo.ai_charge_support", -1) == 1;
    }

    public static boolean isUltrafastChargeSupported() {
        int limit = RefSystemProperties.getInt("persist.vivo.charging_power_max", 0);
        FuelLog2.logDebug("BatteryChargeUtils", "isSupportUltrafastCharge value:" + limit);
        // True when the property is 120 or more. An unset property reads as 0 and gives false.
        return limit >= 120;
    }

    public static boolean isWirelessChargeSupported() {
        return RefSystemProperties.getBoolean("persist.vivo.wireless_charge_support", false);
    }

    public static boolean isUltrafastChargeEnabled(Context context) {
        // Reads the same system key as isBalanceChargeEnabled but with default 0, so an unset key
        // makes this return false while that one returns true.
        int value = CommonUtils.getSystemInt(context,
                "balance_charge_switch", 0);
        FuelLog2.logDebug("BatteryChargeUtils", "isUltrafastChargeEnable value:" + value);
        return value == 1;
    }

    public static boolean isAcOrUsbCharging(Intent intent) {
        // A missing extra or a null intent gives 0, which matches neither plug type, so the result
        // is false.
        int chargePlug = getIntExtraSafe(intent, BatteryManager.EXTRA_PLUGGED, 0);
        return chargePlug == BatteryManager.BATTERY_PLUGGED_AC
                || chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
    }

    public static boolean isWirelessPlugged(Intent batteryChanged) {
        int plugged = getIntExtraSafe(batteryChanged,
                BatteryManager.EXTRA_PLUGGED, 0);
        return plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    public static void saveAieNightStopTime(Context context, long stopTime) {
        FuelLog2.logDebug("BatteryChargeUtils", "saveAieNightStopCharge stopTime : " + stopTime);
        // Stored in the pref_pem preference file under the key that getAieNightStopTime reads
        // back.
        PrefManager.putLong2(context, "smart_charge_night_result", stopTime,
                "pref_pem");
    }

    public static void setAieStopCharge(Context context, boolean value) {
        FuelLog2.logDebug("BatteryChargeUtils", "setAieStopCharge value:" + value);
        CommonUtils.putSystemInt(context,
                "optimize_charge_stop_battery", value ? 1 : 0);
    }

    /**
     * Rewrites power_charge_time as the retained timestamps joined by '#', with the current time
     * appended last, and then reloads the list from the setting. An entry is kept only if it is no
     * older than 259200000 ms (72 hours). For example, the list [now-100000000, now-300000000] is
     * stored as 'now-100000000#now'. Earlier entries survive only if loadChargeTimes has filled
     * the list beforehand, because this method reads the in-memory list, not the setting.
     */
    public static void saveChargeTime(Context context) {
        StringBuilder builder = new StringBuilder();
        int size = sChargeTimeList.size();
        long currentTime = System.currentTimeMillis();
        FuelLog2.logDebug("BatteryChargeUtils", "setChargeTime size is " + size);
        for (int i = 0; i < size; i++) {
            long itemTime = sChargeTimeList.get(i);
            FuelLog2.logDebug("BatteryChargeUtils", "setChargeTime itemTime is " + itemTime
                    + ", currentTime is " + currentTime);
            if (currentTime - itemTime <= 259200000L) {
                builder.append(itemTime).append("#");
            }
        }
        builder.append(currentTime);
        Settings.Secure.putString(context.getContentResolver(),
                "power_charge_time", builder.toString());
        // Re-parsing makes the static list match exactly what was just stored, pruning included.
        loadChargeTimes(context);
        FuelLog2.logDebug("BatteryChargeUtils", "setChargeTime success: " + builder);
    }

    public static void setReverseWirelessCharge(Context context, boolean value) {
        FuelLog2.logDebug("BatteryChargeUtils", "setReverseWirelessCharge value:" + value);
        // Writes both the system property and the system setting. isReverseWirelessCharge reads
        // back only the setting.
        RefSystemProperties.set("sys.vivo.enable_reverse_wireless_charge",
                value ? "1" : "0");
        CommonUtils.putSystemInt(context,
                "KEY_REVERSE_WIRELESS_CHARGE", value ? 1 : 0);
    }

    public static void setRalsaNoSettings(Context context, int value) {
        FuelLog2.logDebug("BatteryChargeUtils", "setRalsaNoSettings value:" + value);
        CommonUtils.putSystemInt(context,
                "optimize_charge_switch", value);
    }

    public static void enableHighTempStopCharge() {
        // '1' switches the mode on and disableHighTempStopCharge writes '0'. isHighTempStopEnabled
        // tests for '1'.
        BatteryControlUtils.updateRateMode("1", true);
    }

    public static void disableHighTempStopCharge() {
        BatteryControlUtils.updateRateMode("0", true);
    }

    public static void setRalsaNoTmpEnable(Context context, boolean enabled) {
        FuelLog2.logDebug("BatteryChargeUtils", "setRalsaNoTmpEnable value:" + enabled);
        Settings.Secure.putInt(context.getContentResolver(),
                "smart_charge_high_tmp_switch", enabled ? 1 : 0);
    }

    public static boolean setHighTempStopOff(Context context) {
        // The stop flag is cleared before the write, whatever the write's outcome.
        // resetHighTempStopLevel instead makes the flag follow the write result.
        setAieStopCharge(context, false);
        return BatteryControlUtils.writeKeepSoc(
                "3 0", true);
    }

    public static boolean applyHighTempContinue() {
        // Writes the same value as setHighTempStopOff but leaves the stop flag untouched.
        boolean result = BatteryControlUtils.writeKeepSoc(
                "3 0", true);
        FuelLog2.logDebug("BatteryChargeUtils", "setSmartChargingHighTempContinue result is : " + result);
        return result;
    }

    public static boolean setHighTempStopLevel(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        String content;
        // Only a level above 80 and at most 100 is passed through. Anything else, including -1 for
        // a missing extra, falls back to 80. For example, level 95 writes '3 95' and level 50
        // writes '3 80'.
        if (level > 80 && level <= 100) {
            content = "3 " + level;
        } else {
            content = "3 80";
        }
        boolean result = BatteryControlUtils.writeKeepSoc(
                content, false);
        FuelLog2.logDebug("BatteryChargeUtils", "setSmartChargingHighTempStop result is : "
                + result + ", content is " + content);
        return result;
    }

    public static boolean resetHighTempStopLevel(Context context) {
        boolean result = BatteryControlUtils.writeKeepSoc("3 80", true);
        // The stop flag follows the write result, so a failed write leaves it at 0.
        setAieStopCharge(context, result);
        return result;
    }

    public static boolean isHighTempStopFeatureSupported() {
        return FtFeature.isFeatureSupport("vivo.software.hightempstopcharge");
    }

    public static void clearChargeTime(Context context) {
        // Clears the in-memory list, the stored timestamps and the flag that isContinueCharging
        // sets after repeated resumes, so counting starts again from zero.
        sChargeTimeList.clear();
        Settings.Secure.putString(context.getContentResolver(), "power_charge_time", "");
        Settings.Secure.putInt(context.getContentResolver(),
                "high_temp_stop_charge_three_time", 0);
        FuelLog2.logDebug("BatteryChargeUtils", "clearChargeTime !");
    }

    /**
     * Returns the absolute difference in day-of-year when both times fall in the same calendar
     * year of the default time zone, and -1 otherwise. A time of 0 lies in 1970, so comparing
     * against it gives -1 for any time outside 1970. 31 December against 1 January of the next
     * year also gives -1, although they are one day apart.
     */
    private static int compareDays(long thisTime, long thatTime) {
        Calendar one = toCalendar(thisTime);
        Calendar two = toCalendar(thatTime);
        if (one.get(Calendar.YEAR) == two.get(Calendar.YEAR)) {
            final int result = Math.abs(one.get(Calendar.DAY_OF_YEAR) - two.get(Calendar.DAY_OF_YEAR));
            FuelLog2.logDebug("BatteryChargeUtils", "compareToDate result is : " + result);
            return result;
        }
        return -1;
    }

    public static long getAieNightStopTime(Context context) {
        // Returns 0 when saveAieNightStopTime has saved nothing.
        long result = PrefManager.getLong(context, "smart_charge_night_result", 0L,
                "pref_pem");
        FuelLog2.logDebug("BatteryChargeUtils", "getAieNightStopCharge result : " + result);
        return result;
    }

    private static Calendar toCalendar(long date) {
        Date date1 = new Date(date);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        return calendar;
    }

    /**
     * Replaces the contents of the shared list with the '#'-separated values of power_charge_time.
     * An empty, missing or literal 'null' setting leaves the list empty. Each piece goes through
     * Long.valueOf, so a non-numeric piece throws NumberFormatException after the list has already
     * been cleared.
     */
    public static List<Long> loadChargeTimes(Context context) {
        List<Long> appArray = sChargeTimeList;
        appArray.clear();
        String str = Settings.Secure.getString(context.getContentResolver(),
                "power_charge_time");
        String[] tempArray = null;
        if (!TextUtils.isEmpty(str) && !"null".equalsIgnoreCase(str)) {
            tempArray = str.split("#");
        }
        if (tempArray == null || tempArray.length <= 0) {
            FuelLog2.logDebug("BatteryChargeUtils", "appArray is empty");
            return sChargeTimeList;
        }
        String timeStr;
        for (String okPkg : tempArray) {
            timeStr = okPkg;
            // Values already present are skipped, so duplicates collapse to their first
            // occurrence. For example, '5#5#7' yields [5, 7].
            if (!appArray.contains(Long.valueOf(timeStr))) {
                appArray.add(Long.valueOf(timeStr));
                FuelLog2.logDebug("BatteryChargeUtils", "appArray add");
            }
        }
        return appArray;
    }

    public static int getReverseTxBatteryTempThreshold() {
        // Threshold in whole degrees Celsius, compared by isOverTemperature. It is 42 when the
        // property is unset.
        return RefSystemProperties.getInt("persist.chg.reverse_tx.batt_therm_thr",
                42);
    }

    /**
     * Catches any exception from reading the extra, including the NullPointerException from a null
     * intent, and returns defVal instead.
     */
    private static int getIntExtraSafe(Intent intent, String key, int defVal) {
        try {
            return intent.getIntExtra(key, defVal);
        } catch (Exception e) {
            return defVal;
        }
    }

    /**
     * Handle for PowerManager.getLastModeStatus. It is looked up by reflection on first use and
     * reused afterwards.
     */
    private static Method getLastModeStatusMethod;
    public static boolean isLastModeEnabled(Context context) {
        boolean enabled = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A failed lookup returns false without caching anything, so the lookup is tried again on
        // the next call.
        if (getLastModeStatusMethod == null) {
            try {
                getLastModeStatusMethod = pm.getClass().getMethod("getLastModeStatus");
            } catch (Exception ex) {
                VLog.e("BatteryChargeUtils", "getLastModeStatus method error!", ex);
                return false;
            }
        }
        int opened;
        try {
            opened = (Integer) getLastModeStatusMethod.invoke(pm);
            VLog.d("BatteryChargeUtils", "getLastModeStatus opend: " + opened);
        } catch (Exception ex) {
            VLog.e("BatteryChargeUtils", "getLastModeStatus error!", ex);
            return false;
        }
        // Only status 1 counts as enabled; 0 and any other value leave the result false.
        if (opened == 0) {
            enabled = false;
        } else if (opened == 1) {
            enabled = true;
        }
        return enabled;
    }

    public static int getLastPowerSwitchValue(Context context) {
        // Battery-level threshold used by LastPowerService; it is 1 when unset.
        int value = CommonUtils.getSecureInt(context,
                "last_power_enter_switch_value", 1);
        FuelLog2.logDebug("BatteryChargeUtils", "isLastPowerSwitchEnable value:" + value);
        return value;
    }

    public static boolean isReverseWirelessCharge(Context context) {
        return CommonUtils.getSystemInt(context,
                "KEY_REVERSE_WIRELESS_CHARGE", 0) == 1;
    }

    public static boolean isRalsaNoSpeedSupported() {
        boolean supported = RefSystemProperties.getInt("persist.vivo.ai_charge_rate_support", 0) == 1;
        FuelLog2.logDebug("BatteryChargeUtils", "Is support smart charge speed : " + supported);
        return supported;
    }

    public static boolean isBalanceChargeEnabled(Context context) {
        int value = CommonUtils.getSystemInt(context,
                "balance_charge_switch", 1);
        FuelLog2.logDebug("BatteryChargeUtils", "isBalanceChargeEnable value:" + value);
        return value == 1;
    }

    public static boolean isReverseWirelessException(Intent intent) {
        return getIntExtraSafe(intent, "reverse_wireless_chg_exception", 0) == 1;
    }

    /**
     * Decides from the stored charge timestamps whether charging may resume. The result is false
     * when a timestamp is from today or when a repeat pattern is found. sin counts timestamps from
     * today or from one or two days ago; thr counts adjacent list entries that are one day apart.
     * When sin equals 3 or thr equals 2 after an entry, the secure flag
     * high_temp_stop_charge_three_time is set to 1. All counts rely on compareDays, so entries
     * from another calendar year never count.
     */
    public static boolean isContinueCharging(Intent intent, Context context, boolean isAie) {
        int sin = 0;
        int thr = 0;
        long currentTime = System.currentTimeMillis();
        List<Long> appArray = sChargeTimeList;
        FuelLog2.logDebug("BatteryChargeUtils", "isContinueCharging sChargeTimeList : " + appArray.toString());
        // Starts at 0 (a 1970 time), so the first entry never adds to thr.
        long lastTime = 0;
        boolean result = true;
        // Example with entries from two days ago, yesterday and today, all in one year: the first
        // gives sin=1; the second gives sin=2 and thr=1; the third gives sin=3 and thr=2, which
        // returns false and sets the flag.
        for (long temp : appArray) {
            if (compareDays(temp, currentTime) == 0) {
                sin++;
                FuelLog2.logDebug("BatteryChargeUtils", "isContinueCharging the same day click recover charge! ");
                // With isAie, a same-day entry reports battery temperature, level and top package
                // with reason '1'. Temperature and level are -1 when the extra is missing.
                if (isAie) {
                    HashMap<String, String> mapEvent = new HashMap<String, String>();
                    mapEvent.put("tbat", String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)));
                    mapEvent.put("power", String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)));
                    mapEvent.put("apk", CommonUtils.getTopPackage(context));
                    mapEvent.put("immediate", "0");
                    mapEvent.put("reason", "1");
                    VivoDataUtils.reportEvent("A314|10069", mapEvent);
                }
                result = false;
            }
            if (compareDays(temp, currentTime) == 1 || compareDays(temp, currentTime) == 2) {
                sin++;
                FuelLog2.logDebug("BatteryChargeUtils", "isContinueCharging the second or third day charge! ");
            }
            if (compareDays(temp, lastTime) == 1) {
                thr++;
                FuelLog2.logDebug("BatteryChargeUtils", "isContinueCharging continuous three day charge! ");
            }
            // Equality is checked after every entry. The flag write and the event therefore repeat
            // for each later entry that leaves sin at 3 or thr at 2, and they stop once a count
            // moves past that value. Once result is false, it stays false.
            if (sin == 3 || thr == 2) {
                FuelLog2.logDebug("BatteryChargeUtils", "isContinueCharging continuous three day click recover charge! ");
                Settings.Secure.putInt(context.getContentResolver(), "high_temp_stop_charge_three_time", 1);
                if (isAie) {
                    HashMap<String, String> mapEvent = new HashMap<String, String>();
                    mapEvent.put("tbat", String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)));
                    mapEvent.put("power", String.valueOf(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)));
                    mapEvent.put("apk", CommonUtils.getTopPackage(context));
                    mapEvent.put("immediate", "0");
                    mapEvent.put("reason", "2");
                    VivoDataUtils.reportEvent("A314|10069", mapEvent);
                }
                result = false;
            }
            lastTime = temp;
        }
        FuelLog2.logDebug("BatteryChargeUtils", "isContinueCharging result is : " + result);
        return result;
    }

    public static boolean isOverTemperature(Intent intent) {
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division truncates. 429
        // becomes 42, which is not over the default threshold of 42; 435 becomes 43, which is over
        // it. A missing extra reads as 0 and never exceeds a positive threshold.
        int temperature = getIntExtraSafe(intent,
                BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
        int tempThreshold = getReverseTxBatteryTempThreshold();
        return temperature > tempThreshold;
    }

    public static boolean isLastPowerCloseNetEnabled(Context context) {
        // The default is 1, so closing the network counts as enabled while the setting is unset.
        int value = CommonUtils.getSecureInt(context,
                "last_power_switch_close_net", 1);
        FuelLog2.logDebug("BatteryChargeUtils", "isLastPowerSwitchEnable value:" + value);
        return value == 1;
    }

    public static boolean isLastPowerEnterEnabled(Context context) {
        // The default is 0, so entering the mode stays disabled until the setting is written.
        int value = CommonUtils.getSecureInt(context,
                "last_power_enter_switch", 0);
        FuelLog2.logDebug("BatteryChargeUtils", "isLastPowerSwitchEnable value:" + value);
        return value == 1;
    }

    public static boolean isLowBattery(Intent intent) {
        // A missing extra or a null intent reads as level 0 and so counts as low. 20 itself is
        // low; 21 is not.
        int level = getIntExtraSafe(intent, BatteryManager.EXTRA_LEVEL, 0);
        return level <= 20;
    }

    public static boolean isNowHighSpeedCharging() {
        // The test is inverted: the result is true only when the property is 0. An unset property
        // reads as 1 and gives false.
        int value = RefSystemProperties.getInt("persist.vivo.enable_equalizing_charge_from_keyguard", 1);
        FuelLog2.logDebug("BatteryChargeUtils", "isNowHighSpeedCharging value : " + value);
        return value == 0;
    }

    public static boolean isReverseWirelessCharging(Intent intent) {
        return getIntExtraSafe(intent, "reverse_wireless_chg_state", 0) == 1;
    }

    public static boolean isSuperPowerSaveOn() {
        // Only the exact lowercase value 'on' counts; an unset property reads as empty and gives
        // false.
        return "on".equals(SystemProperties.get("sys.super_power_save", ""));
    }

    public static boolean isRalsaNoDefaultOn() {
        return true;
    }

    public static boolean isRalsaNoEnabled(Context context) {
        // isRalsaNoDefaultOn always returns true, so an unset switch counts as enabled.
        int value = CommonUtils.getSystemInt(context,
                "optimize_charge_switch", isRalsaNoDefaultOn() ? 1 : 0);
        FuelLog2.logDebug("BatteryChargeUtils", "isRalsaNoEnable value:" + value);
        return value == 1;
    }

    public static boolean isRalsaNoTmpEnabled(Context context) {
        // The default is 1, so the high-temperature switch counts as on until setRalsaNoTmpEnable
        // writes 0.
        int value = Settings.Secure.getInt(context.getContentResolver(),
                "smart_charge_high_tmp_switch", 1);
        FuelLog2.logDebug("BatteryChargeUtils", "isRalsaNoTmpEnable value:" + value);
        return value == 1;
    }

    /**
     * Is high temp stop charge enabled?
     */
    public static boolean isHighTempStopEnabled() {
        return BatteryControlUtils.isRateModeMatch("1");
    }

    public static boolean isHighTempStopAt80Enabled() {
        // Checks for the same '3 80' value that resetHighTempStopLevel writes.
        return BatteryControlUtils.checkKeepSocVote(
                "3 80");
    }
}

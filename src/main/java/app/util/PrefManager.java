/*
 * Static helpers that read and write typed values in a named SharedPreferences file opened with
 * MODE_PRIVATE | MODE_MULTI_PROCESS, logging each key and value through VLog.d. Every getter reads
 * its value twice, once for the log line and once for the return, so if another process writes in
 * between, the two reads can differ. Writers commit synchronously; putBoolean2 and putString2
 * return the commit result, while putInt2 and putLong2 return nothing.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import vivo.util.VLog;

public class PrefManager {
    public static SharedPreferences getPrefs(Context context, String name) {
        // The file is looked up on each call; with MODE_MULTI_PROCESS, Android reloads it from
        // disk when another process has changed it.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static boolean getBoolean(Context context, String key, boolean def, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "get prefName=" + name + ",key = " + key + ",value=" + prefs.getBoolean(key, def));
        return prefs.getBoolean(key, def);
    }

    public static int getInt(Context context, String key, int i, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "get prefName=" + name + ",key = " + key + ",value=" + prefs.getInt(key, i));
        return prefs.getInt(key, i);
    }

    public static long getLong(Context context, String key, long def, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "get prefName=" + name + ",key = " + key + ",value=" + prefs.getLong(key, def));
        return prefs.getLong(key, def);
    }

    public static String getString(Context context, String key, String def, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "get prefName=" + name + ",key = " + key + ",value=" + prefs.getString(key, def));
        return prefs.getString(key, def);
    }

    public static boolean putBoolean2(Context context, String key, boolean value, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "put prefName=" + name + ",key = " + key + ",value=" + value);
        // commit writes before returning and yields false if the write fails.
        return prefs.edit().putBoolean(key, value).commit();
    }

    public static void putInt2(Context context, String key, int value, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "put prefName=" + name + ",key = " + key + ",value=" + value);
        prefs.edit().putInt(key, value).commit();
    }

    public static void putLong2(Context context, String key, long value, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "put prefName=" + name + ",key = " + key + ",value=" + value);
        prefs.edit().putLong(key, value).commit();
    }

    public static boolean putString2(Context context, String key, String value, String name) {
        SharedPreferences prefs = getPrefs(context, name);
        VLog.d("PrefManager", "put prefName=" + name + ",key = " + key + ",value=" + value);
        // Per SharedPreferences.Editor, putting a null string removes the key.
        return prefs.edit().putString(key, value).commit();
    }

}

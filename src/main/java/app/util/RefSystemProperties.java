/*
 * Reaches the hidden android.os.SystemProperties class by reflection, resolving its methods once
 * in the static initializer and caching them in static fields. Each accessor falls back when its
 * Method is null or the reflective call fails. get(key) then returns an empty string, the typed
 * getters and get(key, def) return def, and set does nothing. Failures are reported through
 * FuelLog2.logError with the exception text.
 */
package app.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefSystemProperties {
    private static Class systemPropertiesClass = null;
    private static Method getMethod = null;
    private static Method getWithDefaultMethod = null;
    private static Method getIntMethod = null;
    private static Method getBooleanMethod = null;
    private static Method setMethod = null;
    static {
        // The lookups run in this order and stop at the first failure, so later fields stay null
        // while earlier ones keep their values; for example, a missing get(String) leaves
        // getBoolean usable but disables get(String, String), getInt and set.
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            getBooleanMethod = systemPropertiesClass.getMethod("getBoolean", String.class, boolean.class);
            getMethod = systemPropertiesClass.getMethod("get", String.class);
            getWithDefaultMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
            getIntMethod = systemPropertiesClass.getMethod("getInt", String.class, int.class);
            setMethod = systemPropertiesClass.getMethod("set", String.class, String.class);
        } catch(ClassNotFoundException e) {
            FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
        } catch(NoSuchMethodException e) {
            FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
        }
    }

    public static String get(String key) {
        if(getMethod != null) {
            try {
                // Static methods are invoked with a null receiver.
                String value = (String)getMethod.invoke(null, key);
                return value;
            } catch(IllegalAccessException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            } catch(InvocationTargetException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            }
        }
        // Returned when the method was never resolved or the call failed, so callers can't tell a
        // failed lookup from a property that is genuinely empty.
        return "";
    }

    public static String get(String key,String def) {
        if(getWithDefaultMethod != null) {
            try {
                String value = (String)getWithDefaultMethod.invoke(null, key, def);
                return value;
            } catch(IllegalAccessException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            } catch(InvocationTargetException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            }
        }
        return def;
    }

    public static boolean getBoolean(String key,boolean def) {
        if(getBooleanMethod != null) {
            try {
                // Only IllegalAccessException and InvocationTargetException are caught here; a
                // runtime exception such as IllegalArgumentException or ClassCastException
                // propagates to the caller.
                boolean value = (Boolean)getBooleanMethod.invoke(null, key, def);
                return value;
            } catch(IllegalAccessException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            } catch(InvocationTargetException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            }
        }
        return def;
    }

    public static int getInt(String key,int def) {
        if(getIntMethod != null) {
            try {
                int value = (Integer)getIntMethod.invoke(null, key, def);
                return value;
            } catch (IllegalAccessException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            } catch (InvocationTargetException e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            }
        }
        return def;
    }

    public static void set(String key,String def) {
        if(setMethod != null) {
            try {
                // Unlike the getters, set catches every Exception, so any failure of the
                // reflective call is only logged.
                setMethod.invoke(null, key, def);
            } catch (Exception e) {
                FuelLog2.logError("RefSystemProperties", "Exception: " + e.toString());
            }
        }
    }
}

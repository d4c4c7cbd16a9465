/*
 * Wraps reflection steps so that lookups and calls return null instead of throwing. Callers such
 * as SimManager chain forName, getMethod and invoke, and a null from one step flows into the next
 * and is absorbed there.
 */
package app.util;

import java.lang.reflect.Method;

import vivo.util.VLog;

public class ReflectUtils {

    private static final String TAG = ReflectUtils.class.getSimpleName() + " ";

    public static Class forName(String cls) {
        Class clazz = null;
        try {
            clazz = Class.forName(cls);
        } catch (ClassNotFoundException e) {
        }
        return clazz;
    }

    public static Object invokeStatic(Class clazz, String methodName) {
        Object res = null;

        try {
            // getMethod finds public methods only, including inherited ones; setAccessible
            // afterwards does not widen the search.
            Method method = clazz.getMethod(methodName);
            method.setAccessible(true);
            res = method.invoke(null);
        } catch (Exception e) {
            FuelLog2.logError(TAG, e.getMessage());
        }

        return res;
    }

    public static Object invoke(Object obj, Method method, Object... param) {
        Object res = null;

        try {
            // A null method throws here and is caught, so the result is null.
            method.setAccessible(true);
            res = method.invoke(obj, param);
        } catch (Exception e) {
            VLog.e(TAG, e.getMessage());
        }

        return res;
    }

    public static Method getMethod(Class cls, String methodName, Class[] typesArray) {
        Method method = null;
        try {
            method = cls.getMethod(methodName, typesArray);
        } catch (Exception e) {
            FuelLog2.logError(TAG, "Exception: " + e.toString());
        }
        return method;
    }

}

/*
 * Keeps a TelephonyManager and a ConnectivityManager from a Context and reads or toggles mobile
 * data by calling getDataEnabled and setDataEnabled on the TelephonyManager through ReflectUtils.
 * Because each reflective step turns failures into null, a missing method leads to a logged error
 * and a default result rather than an exception.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import vivo.util.VLog;

public class SimManager {

    private static SimManager instance;

    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;

    public SimManager(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static SimManager getInstance(Context context) {
        // Lazy singleton: only the Context from the first call is used, and later calls ignore
        // their argument.
        if (instance == null) {
            instance = new SimManager(context);
        }
        return instance;
    }

    public void setMobileDataEnabled(boolean enable, int simCard) {
        // Only disabling checks the current state first, so an already-off connection is left
        // alone; enabling always calls setDataEnabled.
        if (!enable) {
            Method method = ReflectUtils.getMethod(ReflectUtils.forName(telephonyManager.getClass().getName()), "getDataEnabled", null);
            // A null result from the reflective call leaves the state unknown, so
            // setDataEnabled below is still called.
            Object mobileEnabled = ReflectUtils.invoke(telephonyManager, method);
            if (Boolean.FALSE.equals(mobileEnabled)) {
                VLog.d("SimManger", "mobile data already disabled, return");
                return;
            }
        }

        try {
            // The lookup uses the runtime class of the TelephonyManager and the single boolean
            // parameter of setDataEnabled.
            Method dataMethod = ReflectUtils.getMethod(ReflectUtils.forName(telephonyManager.getClass().getName()), "setDataEnabled", new Class[]{boolean.class});
            ReflectUtils.invoke(telephonyManager, dataMethod, enable);
            VLog.d("SimManger", "setDataEnabled to " + enable);
        } catch (Exception e) {
            VLog.d("SimManger", "setDataEnabled exception " + e.toString());
        }
    }

    /**
     * A null result from the reflective call reads as disabled.
     */
    public boolean isMobileDataEnabled() {
        Method method = ReflectUtils.getMethod(ReflectUtils.forName(telephonyManager.getClass().getName()), "getDataEnabled", null);
        return Boolean.TRUE.equals(ReflectUtils.invoke(telephonyManager, method));
    }
}

package com.vivo.tipshelper.util.common;

import android.view.View;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

import app.util.RefSystemProperties;

/**
 * System properties and the ROM's hidden view/web-view calls, reached by reflection.
 */
public final class ReflectUtil {
    private static final String TAG = "ReflectUtil";

    private ReflectUtil() {
    }

    public static String getSystemProperties(String key, String def) {
        return RefSystemProperties.get(key, def);
    }

    /** WebSettings.setForceDark(mode): 0 off, 2 on; skipped where the platform lacks it. */
    public static void setWebViewDarkMode(WebSettings settings, int mode) {
        invoke(settings, "setForceDark", mode);
    }

    /** The ROM's View.setNightMode(mode) (0 keeps the view's own colours); skipped where absent. */
    public static void setViewNightMode(View view, int mode) {
        invoke(view, "setNightMode", mode);
    }

    private static void invoke(Object target, String name, int arg) {
        if (target == null) {
            return;
        }
        try {
            Method method = target.getClass().getMethod(name, int.class);
            method.invoke(target, arg);
        } catch (NoSuchMethodException e) {
            SLog.d(TAG, name + " not available");
        } catch (Exception e) {
            SLog.e(TAG, name + " failed", e);
        }
    }
}

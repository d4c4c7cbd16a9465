/*
 * Calls the platform's hidden android.os.FileUtils.setPermissions through reflection, looking the
 * method up once and reusing it.
 */
package com.vivo.analysis.tools;

import common.log.LogUtils;

import java.io.File;
import java.lang.reflect.Method;

public class FileUtils {
    private static final String TAG = "LGS_FileUtils";
    /**
     * Stays null until the first successful lookup; a failed lookup leaves it null, so the next
     * call retries.
     */
    private static Method setPermissions = null;

    public static int setPermissions(File file, int i, int i2, int i3) {
        return setPermissions(file.getAbsolutePath(), i, i2, i3);
    }

    public static int setPermissions(String str, int i, int i2, int i3) {
        try {
            if (setPermissions == null) {
                Class<?> loadClass = Class.forName("android.os.FileUtils");
                setPermissions = loadClass.getMethod("setPermissions", new Class[]{String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE});
            }
            // A null receiver works because the target is static; the boxed Integer result is
            // unboxed.
            return ((Integer) setPermissions.invoke(null, new Object[]{str, Integer.valueOf(i), Integer.valueOf(i2), Integer.valueOf(i3)})).intValue();
        } catch (Exception e) {
            LogUtils.logError(TAG, e.toString());
            // Any lookup or invocation failure is logged and reported as -1.
            return -1;
        }
    }
}

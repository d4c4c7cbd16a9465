package com.vivo.vml.lightgbm;

/**
 * JNI bridge to the native LightGBM library.
 */
public class LightGbmCore {
    public static native long boosterCreateFromString(String modelStr);
    public static native double[] predictForDataRow(long boosterHandle, double[] dataRow);
    static {
        // Both libraries load on class initialization, before any native call.
        System.loadLibrary("vivolog");
        System.loadLibrary("lightgbm");
    }
}

/*
 * Caps a context's font scale at a chosen step from a table of scale levels. getLimitedFontScale
 * gets the cap from getLevelScale, which indexes the table built by getFontSizeLevels. That table
 * is parsed once from a system property read through getSystemProperty, or set to seven built-in
 * steps when reading or parsing fails.
 */
package app.torviria;

import android.content.Context;

import com.torviria.core.utils.VLogUtils;

import java.lang.reflect.Method;

public class FontSizeLimitUtils {

    /**
     * The cached level table; once it is non-null it is returned unchanged and the property is
     * never read again.
     */
    private static float[] sizeLevels;

    /**
     * 放大到限定的字体缩放倍率值，与当前字体缩放倍率值比较取较小值
     *
     * @param context application或者activity都可以
     * @param viewLimitSizeLevel 从1开始的字体等级
     */
    public static float getLimitedFontScale(Context context,int viewLimitSizeLevel){
        float limitScale = getLevelScale(viewLimitSizeLevel);
        // With the default table, level 5 gives 1.25, so a font scale of 1.54 returns 1.25 while
        // 1.0 returns 1.0 unchanged.
        if(context.getApplicationContext().getResources().getConfiguration().fontScale > limitScale){
            return limitScale;
        }else{
            return context.getApplicationContext().getResources().getConfiguration().fontScale;
        }
    }




    /**
     * 等级从1开始，对应 getFontSizeLevels() 中的下标 level - 1
     */
    public static float getLevelScale(int level){
        // A level of 0, or one beyond the table length, throws ArrayIndexOutOfBoundsException.
        return getFontSizeLevels()[level - 1];
    }




    /**
     * 从系统属性读取以";"分隔的字体缩放等级并缓存，读取失败时使用默认等级
     */
    public static float[] getFontSizeLevels() {
        if (sizeLevels != null) {
            return sizeLevels;
        }
        try {
            String sysLevel = getSystemProperty("persist.vivo.font_size_level");
            VLogUtils.d("FontSizeLimitUtils", "getSysLevel: " + sysLevel);
            if (sysLevel != null) {
                String[] sysLevels = sysLevel.split(";");
                sizeLevels = new float[sysLevels.length];
                for (int i = 0; i < sysLevels.length; i++) {
                    // A value that is not a float throws here and leaves a partial table, which
                    // the fallback below then replaces.
                    sizeLevels[i] = Float.parseFloat(sysLevels[i]);
                }
                return sizeLevels;
            }
        } catch (Exception e) {
            VLogUtils.e("FontSizeLimitUtils", "getSysLevel error=" + e.getMessage());
        }
        sizeLevels = new float[]{0.8f, 0.9f, 1.0f, 1.12f, 1.25f, 1.54f, 1.88f};
        return sizeLevels;
    }


    public static String getSystemProperty(String key) {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getString = SystemProperties.getDeclaredMethod("get", String.class);
            getString.setAccessible(true);
            // The receiver is null because get is static; any failure to find or invoke it makes
            // the method return null.
            Object result = getString.invoke((Object)null, key);
            return (String)result;
        } catch (Exception e) {
            VLogUtils.e("FontSizeLimitUtils", "getSystemProperties exception, e = " + e.getMessage());
            return null;
        }
    }



}

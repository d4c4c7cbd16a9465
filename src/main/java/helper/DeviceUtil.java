/*
 * Reads device facts from system properties, Build and resources, and converts sizes for the tips
 * page. Properties are read through ReflectUtil, so an unset property yields the default given
 * here.
 */
package helper;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.vivo.tipshelper.util.common.ReflectUtil;

/**
 * Device facts the tips page is asked for, and small size helpers.
 */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    /** ro.vivo.device.type: "phone", "tablet", "foldable"; "phone" when unset. */
    public static String getDeviceType() {
        return ReflectUtil.getSystemProperties("ro.vivo.device.type", "phone");
    }

    public static boolean isIqoo() {
        // Case-insensitive substring match anywhere in the model, e.g. "iQOO Neo" matches; a null
        // model gives false.
        return Build.MODEL != null && Build.MODEL.toLowerCase().contains("iqoo");
    }

    public static String getRomVersion() {
        // Empty string when the property is unset.
        return ReflectUtil.getSystemProperties("ro.vivo.os.version", "");
    }

    public static boolean isTablet() {
        // Only the exact value "tablet" counts, so "foldable" and the "phone" default give false.
        return TextUtils.equals("tablet", getDeviceType());
    }

    public static boolean isPad() {
        return isTablet();
    }

    public static boolean isDarkMode(Context context) {
        return ViewUtil.isUnderNightMode(context);
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the int cast rounds to nearest for non-negative results, e.g. 10 dp at
        // density 2.625 is 26.25, plus 0.5 is 26.75, cast to 26.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /** Keeps a line of the text view within {@code ems} characters' width. */
    public static void setLineLimit(TextView textView, int ems) {
        if (textView != null) {
            textView.setMaxEms(ems);
        }
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
        // 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}

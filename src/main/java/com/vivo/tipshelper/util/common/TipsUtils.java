package com.vivo.tipshelper.util.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * What the installed Tips app (com.vivo.Tips) offers: whether it is there, its version, and
 * whether it declares help-guide support in its meta-data.
 */
public final class TipsUtils {
    public static final String TIPS_PKG = "com.vivo.Tips";
    private static final String META_GUIDE_SUPPORT = "sdk_support_guide_noti";
    private static final String TAG = "TipsUtils";

    private TipsUtils() {
    }

    private static PackageInfo tipsPackage(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(TIPS_PKG, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Whether the Tips app is installed. */
    public static boolean tipsExist(Context context) {
        return context != null && tipsPackage(context) != null;
    }

    /** The Tips app's versionCode, -1 when it is not installed. */
    public static int getTipsVersionCode(Context context) {
        PackageInfo info = context == null ? null : tipsPackage(context);
        return info == null ? -1 : info.versionCode;
    }

    /** Whether the Tips app is installed and declares help-guide support in its meta-data. */
    public static boolean tipsHelpGuideSupport(Context context) {
        if (!tipsExist(context)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(TIPS_PKG, PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean(META_GUIDE_SUPPORT, false);
        } catch (Exception e) {
            SLog.e(TAG, e);
        }
        return false;
    }

    /** Whether a guide can be opened from the installed Tips app. */
    public static boolean tipsHelpGuideSupportInstall(Context context) {
        return tipsExist(context);
    }

    /**
     * Whether a guide of the given type can be shown: through the Tips app when it supports help
     * guides, otherwise, when network use is allowed, through the SDK's own web page.
     */
    public static boolean helpGuideSupport(Context context, boolean netAllowed, int type) {
        if (type < 0) {
            return false;
        }
        return tipsHelpGuideSupport(context) || netAllowed;
    }
}

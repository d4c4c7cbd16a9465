/*
 * Provides one process-wide entry point that caches the host app's PackageInfo and forwards
 * support checks, navigation, reporting and logging settings to TipsUtils, TipsBridge and SLog. A
 * lazily built singleton holds the only state, the cached PackageInfo. getCurPackageInfo throws
 * until init has filled it or setTestPackageInfo has supplied it. The other methods are
 * pass-throughs that never read the cache.
 */
package com.vivo.tipshelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.vivo.tipshelper.data.NetEnv;
import com.vivo.tipshelper.util.common.SLog;
import com.vivo.tipshelper.util.common.TipsUtils;

import internal.TipsBridge;

public class TipsHelperSdk {
    private static final String TAG = "TipsHelperSdk";
    /**
     * Null until init succeeds or a test value is set; init skips its lookup while this is
     * non-null, so init never replaces a stored value.
     */
    private PackageInfo curPackageInfo;

    private TipsHelperSdk() {
    }

    /**
     * The holder is loaded only when getInstance first touches it, so INSTANCE is created lazily.
     * JVM class initialization runs once, so concurrent first calls all get the same object
     * without explicit locking.
     */
    private static class InstanceHolder {
        static final TipsHelperSdk INSTANCE = new TipsHelperSdk();
    }

    public static TipsHelperSdk getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Throws instead of returning null, so callers need no null check but must call init or
     * setTestPackageInfo first.
     */
    public PackageInfo getCurPackageInfo() {
        if (curPackageInfo == null) {
            SLog.i(TAG, "getCurPackageInfo null");
            throw new RuntimeException("you should TipsHelperSdk.getInstance().init() first.");
        }
        return curPackageInfo;
    }

    public TipsHelperSdk init(Context context) {
        if (curPackageInfo == null) {
            SLog.i(TAG, "init");
            try {
                String pkgName = context.getPackageName();
                curPackageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
                SLog.i(TAG, "curPackageInfo:" + curPackageInfo.packageName + " " + curPackageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                SLog.e(TAG, e);
            }
        }
        return this;
    }

    /**
     * Replaces the cache unconditionally, even with null, which makes getCurPackageInfo throw
     * again until init runs.
     */
    public void setTestPackageInfo(PackageInfo testPackageInfo) {
        this.curPackageInfo = testPackageInfo;
    }

    /**
     * 判断 tips 是否支持指引
     */
    public boolean isTipsSupport(Context context) {
        return TipsUtils.tipsHelpGuideSupport(context);
    }

    /**
     * 判断 tips 是否支持指引安装
     */
    public boolean isTipsSupportInstall(Context context) {
        return TipsUtils.tipsHelpGuideSupportInstall(context);
    }

    /**
     * 判断 对某类指引是否支持
     */
    public boolean isSupport(Context context, boolean isInstallGuide, int type) {
        return TipsUtils.helpGuideSupport(context, isInstallGuide, type);
    }

    /**
     * 跳转到tips
     */
    public void jumpToTips(Context context, int type, boolean isIssueFeedback) {
        TipsBridge.jumpToTips(context, type, isIssueFeedback);
    }

    /**
     * 跳转到tips
     */
    public void jumpToTips(Context context, int type, boolean isIssueFeedback, boolean isCommonProblem) {
        TipsBridge.jumpToTips(context, type, isIssueFeedback, isCommonProblem);
    }

    /**
     * 获取当前“已完成待跳转”信息的版本
     */
    public int getAppJumpCompletedVer(Context context, int guideType) {
        return TipsBridge.getAppJumpCompletedVer(context, guideType);
    }

    /**
     * 容器标签点击埋点上报
     */
    public void reportContainerClickData(Context context, int tagType, int style) {
        TipsBridge.reportContainerClickData(context, tagType, style);
    }

    /**
     * 容器标签曝光埋点上报
     */
    public void reportContainerExposureData(Context context, int tagType) {
        TipsBridge.reportContainerExposureData(context, tagType);
    }

    /**
     * 设置日志模式
     */
    public void setDebugMode(boolean debugMode) {
        SLog.setDebugMode(debugMode);
    }

    /**
     * 设置tips运行环境
     */
    public void setRunEnv(NetEnv netEnv) {
        TipsBridge.setRunEnv(netEnv);
    }

}

package com.vivo.helpguide;

import android.content.Context;

import com.vivo.tipshelper.TipsHelperSdk;
import com.vivo.tipshelper.annotation.NonNull;
import com.vivo.tipshelper.callback.CallBack;
import com.vivo.tipshelper.data.NetEnv;
import com.vivo.tipshelper.util.common.SLog;

import helpguide.TipsGuideUtils;

/**
 * Singleton facade that forwards SDK setup and guide-notification calls to TipsHelperSdk, SLog and
 * TipsGuideUtils. init hands TipsHelperSdk either the application context or the given context.
 * setDebug switches SLog's debug mode, and setRunEnv passes the network environment through. The
 * notification methods delegate directly to TipsGuideUtils and return its result.
 */
public final class HelpGuideSdk {

    private static final String TAG = "HelpGuideSdk";

    private HelpGuideSdk() {
    }

    public static HelpGuideSdk getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The holder class is initialised only on the first getInstance call, and class initialisation
     * runs once, so INSTANCE is created a single time and lazily.
     */
    private static class InstanceHolder {
        public static final HelpGuideSdk INSTANCE = new HelpGuideSdk();
    }

    /**
     * 初始化
     */
    public HelpGuideSdk init(@NonNull Context context, boolean isUseApplicationContext) {
        SLog.i(TAG, "init");
        // The application context is not tied to an Activity's lifecycle, so it is the default
        // chosen by the one-argument init.
        Context currentContext = isUseApplicationContext ? context.getApplicationContext() : context;
        TipsHelperSdk.getInstance().init(currentContext);
        // Returning the instance lets a caller chain further calls such as setDebug after init.
        return this;
    }

    /**
     * 初始化
     */
    public void init(@NonNull Context context) {
        // Defaults to the application context.
        init(context, true);
    }

    /**
     * 设置debug 模式
     */
    public void setDebug(boolean isDebug) {
        SLog.setDebugMode(isDebug);
    }

    /**
     * 环境配置
     */
    public void setRunEnv(NetEnv netEnv) {
        TipsHelperSdk.getInstance().setRunEnv(netEnv);
    }

    /**
     * 发送指引通知
     */
    public boolean showGuideNotification(Context context, String toolCode, String toolVersion, int pushCount, CallBack<Boolean> callBack) {
        SLog.i(TAG, "showGuideNotification title:" + toolCode + " content:" + toolVersion + " guideId:" + pushCount);
        return TipsGuideUtils.showGuideNotification(context, toolCode, toolVersion, pushCount, callBack);
    }

    /**
     * 取消指引通知
     */
    public void cancelGuideNotification(Context context, int toolCode) {
        TipsGuideUtils.cancelGuideNotification(context, toolCode);
    }
}

/*
 * Forwards guide-notification requests to a separate tips service through a bound AIDL interface,
 * and picks a theme color from system settings. Both notification methods first check that the
 * tips package exists and that isGuideSupported passes. They then read the caller's package name
 * and version through TipsHelperSdk and bind with an intent limited to the tips package. Each
 * binding uses its own anonymous ServiceConnection that makes one AIDL call in onServiceConnected
 * and then unbinds itself, so the work happens after bindService has already returned.
 * getThemeColor is independent and falls back to the color it is given.
 */
package helpguide;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.torviria.core.utils.VRomVersionUtils;
import com.torviria.core.utils.VThemeIconUtils;
import com.vivo.helpguide.TipsHelpGuideAidl;
import com.vivo.tipshelper.TipsHelperSdk;
import com.vivo.tipshelper.callback.CallBack;
import com.vivo.tipshelper.util.common.ReflectUtil;
import com.vivo.tipshelper.util.common.SLog;
import com.vivo.tipshelper.util.common.TipsUtils;

import java.util.HashMap;
import java.util.Map;

public final class TipsGuideUtils {

    /**
     * Asks the tips service to cancel the guide notification for controlId under the caller's
     * package; there is no return value or callback, so every failure only shows up in the log.
     */
    public static void cancelGuideNotification(final Context context, final int controlId) {
        if (!TipsUtils.tipsExist(context)) {
            SLog.d("LibUtil", "tips app not exist");
            return;
        }
        if (!isGuideSupported(context)) {
            SLog.d("LibUtil", "tips app version not support");
            return;
        }
        // init(context) is called before each getCurPackageInfo read, so the package info always
        // comes from an initialised SDK instance.
        final String pkgName = TipsHelperSdk.getInstance().init(context).getCurPackageInfo().packageName;
        final int versionCode = TipsHelperSdk.getInstance().init(context).getCurPackageInfo().versionCode;
        ServiceConnection serviceConnection = new ServiceConnection() {
            // Holds the binder proxy only while connected; onServiceDisconnected clears it.
            private TipsHelpGuideAidl aidl;

            // Unbinds this connection and swallows any exception, such as unbindService rejecting
            // a connection that is not registered, so cleanup never throws out of the callback.
            public void releaseConnection(Context context, ServiceConnection conn) {
                SLog.i("LibUtil", "releaseConnection:");
                try {
                    if (conn != null) {
                        context.unbindService(conn);
                        SLog.i("LibUtil", "unbind service connection");
                    }
                } catch (Exception e) {
                    SLog.e("LibUtil", e);
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    // onServiceConnected is delivered on the app's main thread, so this AIDL call
                    // runs there as a blocking binder transaction.
                    aidl = TipsHelpGuideAidl.Stub.asInterface(service);
                    aidl.cancelGuideNotification(controlId, pkgName);
                    // The connection is released right after the single call, on the success path
                    // and again in the catch, so a binding never outlives its one request.
                    releaseConnection(context, this);
                } catch (Exception e) {
                    SLog.e("LibUtil", "e = " + e);
                    releaseConnection(context, this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                aidl = null;
            }
        };

        try {
            Intent intent = new Intent("com.vivo.tips.service.HelpGuide");
            intent.setPackage("com.vivo.Tips");
            SLog.d("LibUtil", "showGuideNotification");
            // BIND_AUTO_CREATE starts the service if needed; the boolean result is ignored here,
            // so a refused bind just means onServiceConnected never runs.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            SLog.e("LibUtil", e);
        }
    }

    private static boolean isTablet() {
        // A missing property reads as "phone", so devices without it take the phone path in
        // isGuideSupported.
        String deviceType = ReflectUtil.getSystemProperties("ro.vivo.device.type", "phone");
        return TextUtils.equals("tablet", deviceType);
    }

    /**
     * 是否支持引导功能。
     *
     * 1、需要将：sdk_support_guide_noti置为true
     * 2、手机上还要求Tips版本号不低于11700，平板上只看meta-data。
     */
    public static boolean isGuideSupported(Context context) {
        if (!TipsUtils.tipsExist(context)) {
            return false;
        }
        try {
            // GET_META_DATA is required for info.metaData to be filled; if the package still has
            // no meta-data bundle, metaData is null and the resulting exception is caught below,
            // giving false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.vivo.Tips", PackageManager.GET_META_DATA);
            boolean guideSupport;
            if (isTablet()) {
                // 平板不支持版本控制
                guideSupport = info.metaData.getBoolean("sdk_support_guide_noti", false);
            } else {
                // Example: a tips version of 11699 gives false even when the meta-data flag is
                // true; 11700 with the flag set gives true.
                boolean versionSupport = TipsUtils.getTipsVersionCode(context) >= 11700;
                boolean metaSupport = info.metaData.getBoolean("sdk_support_guide_noti", false);
                SLog.d("LibUtil","versionSupport = " + versionSupport + ", metaSupport = " + metaSupport);
                guideSupport = versionSupport && metaSupport;
            }
            return guideSupport;
        } catch (Exception e) {
            SLog.e("LibUtil", e);
        }
        return false;
    }

    /**
     * 绑定Tips服务，显示引导通知
     *
     * @param title   消息标题
     * @param content 消息内容
     * @param id      引导功能的id，每个功能都有独立的id
     * @param callback 回调函数，用于异步显示是否成功
     * @return 是否绑定服务成功
     */
    public static boolean showGuideNotification(final Context context, final String title, final String content, final int id, final CallBack<Boolean> callback) {
        if (!TipsUtils.tipsExist(context)) {
            SLog.d("LibUtil", "tips app not exist");
            // Early failures call the callback synchronously, before returning false, so callers
            // get one false result both ways.
            if (callback != null) {
                callback.callback(false);
            }
            return false;
        }
        if (!isGuideSupported(context)) {
            SLog.d("LibUtil", "tips app version not support");
            if (callback != null) {
                callback.callback(false);
            }
            return false;
        }
        final String pkgName = TipsHelperSdk.getInstance().init(context).getCurPackageInfo().packageName;
        final int versionCode = TipsHelperSdk.getInstance().init(context).getCurPackageInfo().versionCode;
        SLog.d("LibUtil", "showGuideNotification title：" + title + ", content:" + content + ", pkgName:" + pkgName + ", versionCode:" + versionCode);
        ServiceConnection serviceConnection = new ServiceConnection() {
            private TipsHelpGuideAidl aidl;

            public void releaseConnection(Context context, ServiceConnection conn) {
                SLog.i("LibUtil", "releaseConnection:");
                try {
                    if (conn != null) {
                        context.unbindService(conn);
                        SLog.i("LibUtil", "unbind service connection");
                    }
                } catch (Exception e) {
                    SLog.e("LibUtil", e);
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    aidl = TipsHelpGuideAidl.Stub.asInterface(service);

                    Map<String, String> guideNotifyContentMap = new HashMap<>();
                    guideNotifyContentMap.put("show_pkg", pkgName);
                    guideNotifyContentMap.put("control_id", String.valueOf(id));
                    guideNotifyContentMap.put("content_id", "");
                    guideNotifyContentMap.put("content_title", "");

                    // The version code is sent as a decimal string; the service's boolean is
                    // passed to the callback unchanged.
                    boolean result = aidl.showGuideNotification(id, title, content, pkgName, String.valueOf(versionCode));
                    if (callback != null) {
                        callback.callback(result);
                    }
                    releaseConnection(context, this);
                } catch (Exception e) {
                    SLog.e("LibUtil", "e = " + e);
                    releaseConnection(context, this);
                    if (callback != null) {
                        callback.callback(false);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                aidl = null;
            }
        };

        try {
            Intent intent = new Intent("com.vivo.tips.service.HelpGuide");
            intent.setPackage("com.vivo.Tips");
            SLog.d("LibUtil", "showGuideNotification");
            // The return value only says whether binding started, not whether the notification was
            // shown; that outcome arrives later through the callback. When binding is refused,
            // false is returned and the callback is never called.
            return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            SLog.e("LibUtil", e);
        }
        return false;
    }
    /**
     * Returns the system theme color when following the system color, otherwise defColor.
     */
    public static int getThemeColor(Context context, int defColor) {
        // The application context is used for the ROM version and night-mode reads so an activity
        // context is not held.
        Context appContext = context.getApplicationContext();
        boolean followSystemColor = VThemeIconUtils.getFollowSystemColor();
        boolean colorModeEnable = VThemeIconUtils.isSystemColorModeEnable();
        float romVersion = VRomVersionUtils.getMergedRomVersion(appContext);
        Log.d("LibUtil", "followSystemColor = " + followSystemColor + ", colorModeEnable = " + colorModeEnable + ", romVersion = " + romVersion);

        // Both system flags must be true; otherwise defColor is returned without querying any
        // colors.
        if (followSystemColor && colorModeEnable) {
            // Example: a merged ROM version of 13.5 takes the else branch and uses the single
            // primary color, while 14.0 reads the color list.
            if (romVersion >= 14) {
                int[] colorList = VThemeIconUtils.getSystemColorList();
                if (VThemeIconUtils.isSystemColorValid(colorList)) {
                    if (VThemeIconUtils.isNightMode(appContext)) {
                        // Index 1 is used in night mode and index 2 otherwise; an invalid list
                        // falls through to defColor without trying the primary color.
                        return colorList[1];
                    } else {
                        return colorList[2];
                    }
                }
            } else {
                int systemPrimaryColor = VThemeIconUtils.getSystemPrimaryColor();
                // -1 is treated as meaning no primary color is available, which leads to defColor.
                if (systemPrimaryColor != -1) {
                    return systemPrimaryColor;
                }
            }
        }
        return defColor;
    }

}

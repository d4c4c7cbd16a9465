package internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vivo.tipshelper.data.NetEnv;
import com.vivo.tipshelper.ui.TipsJumperActivity;
import com.vivo.tipshelper.util.common.SLog;
import com.vivo.tipshelper.util.common.TipsUtils;

import helper.EnvUtil;

/**
 * The SDK's side of the Tips app: opens a guide in Tips when it can, else in the SDK's own web
 * page (TipsJumperActivity), and takes the environment and report calls.
 */
public final class TipsBridge {
    private static final String TAG = "TipsBridge";
    public static final String EXTRA_JUMP_ID = "jumpId";
    public static final String EXTRA_NEED_FILTER = "needFilter";

    private TipsBridge() {
    }

    public static void jumpToTips(Context context, int type, boolean needFilter) {
        jumpToTips(context, type, needFilter, true);
    }

    /**
     * Opens guide {@code type} in the Tips app when it supports help guides; otherwise, when
     * network use is allowed, in TipsJumperActivity.
     */
    public static void jumpToTips(Context context, int type, boolean needFilter, boolean netAllowed) {
        Intent intent = null;
        if (TipsUtils.tipsHelpGuideSupport(context)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(TipsUtils.TIPS_PKG);
        }
        if (intent == null) {
            if (!netAllowed) {
                SLog.w(TAG, "jumpToTips: tips not supported and network not allowed");
                return;
            }
            intent = new Intent(context, TipsJumperActivity.class);
        }
        intent.putExtra(EXTRA_JUMP_ID, type);
        intent.putExtra(EXTRA_NEED_FILTER, needFilter);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        SLog.d(TAG, "jumpToTips: " + intent);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            SLog.e(TAG, e);
        }
    }

    /** The Tips version that handles a completed guide of this type, -1 when Tips can't. */
    public static int getAppJumpCompletedVer(Context context, int guideType) {
        return TipsUtils.tipsHelpGuideSupport(context) ? TipsUtils.getTipsVersionCode(context) : -1;
    }

    public static void reportContainerClickData(Context context, int tagType, int style) {
        SLog.i(TAG, "container click: tagType=" + tagType + " style=" + style);
    }

    public static void reportContainerExposureData(Context context, int tagType) {
        SLog.i(TAG, "container exposure: tagType=" + tagType);
    }

    public static void setRunEnv(NetEnv netEnv) {
        EnvUtil.setEnv(netEnv);
    }
}

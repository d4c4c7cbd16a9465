/*
 * Wraps one Guide and a Context to decide whether its help guide may be shown and to open its
 * guide page through the tips SDK. isGuideVisible asks TipsUtils using the guide's network
 * permission and id, and jumpToGuidePage passes the id, filter flag and network permission to
 * TipsHelperSdk. With a null guide, visibility is false and the jump does nothing.
 */
package com.vivo.helpguide;

import android.content.Context;

import com.vivo.tipshelper.TipsHelperSdk;
import com.vivo.tipshelper.util.common.SLog;
import com.vivo.tipshelper.util.common.TipsUtils;

public class GuideHelper {
    private static final String TAG = "GuideHelper";
    private final Context context;
    private final Guide guide;

    public GuideHelper(Context mContext, Guide guide) {
        this.context = mContext;
        this.guide = guide;
    }

    /**
     * 是否可展现指引
     * @return  true false
     */
    public boolean isGuideVisible() {
        // Stays false when guide is null, so callers such as the tips card skip their setup.
        boolean guideVisible = false;
        if (guide != null) {
            guideVisible = TipsUtils.helpGuideSupport(context, guide.isNetAllowed(), guide.getGuideId());
            SLog.d(TAG,"guideVisible:" + guideVisible + "  ***  " + guide.toString());
        }
        SLog.d(TAG,"guideVisible:" + guideVisible);
        return guideVisible;
    }

    /**
     * 跳转到指引页
     */
    public void jumpToGuidePage() {
        if (guide != null) {
            SLog.d(TAG,"showGuidePage:" + guide);
            TipsHelperSdk.getInstance().jumpToTips(context,guide.getGuideId(),guide.getNeedFilter(),guide.isNetAllowed());
        }
    }
}

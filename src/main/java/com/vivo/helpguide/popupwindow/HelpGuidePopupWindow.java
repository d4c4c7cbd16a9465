package com.vivo.helpguide.popupwindow;

import android.view.View;

import com.torviria.widget.tipspopupwindow.VTipsPopupWindow;
import com.vivo.tipshelper.util.common.SLog;

import java.util.HashMap;

/**
 * Thin wrapper around a VTipsPopupWindow that logs each show request, forwards it and then calls
 * reportEvent. Three show variants are exposed: a drop-down below an anchor, a drop-down with
 * vertical gravity, and a placement at a location in a parent. When the wrapped window is null,
 * the show calls only log.
 */
public class HelpGuidePopupWindow {
    private static final String TAG = "HelpGuidePopupWindow";
    private final VTipsPopupWindow mVTipsPopupWindow;

    private HelpGuidePopupWindow(VTipsPopupWindow vTipsPopupWindow) {
        this.mVTipsPopupWindow = vTipsPopupWindow;
    }

    private void reportEvent() {
        HashMap<String, String> paramsMap = new HashMap<>();
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        SLog.d(TAG, "showAsDropDown anchor = " + anchor + ", xoff = " + xoff + ", yoff = " + yoff);
        // The null check keeps a missing popup from throwing; in that case reportEvent is skipped
        // as well.
        if (mVTipsPopupWindow != null) {
            mVTipsPopupWindow.showAsDropDown(anchor, xoff, yoff);
            reportEvent();
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        SLog.d(TAG, "showAsDropDown parent = " + parent + ", xoff = " + x + ", yoff = " + y);
        if (mVTipsPopupWindow != null) {
            // Unlike the drop-down variants, x and y here are offsets relative to the parent
            // according to gravity, not to an anchor view.
            mVTipsPopupWindow.showAtLocation(parent, gravity, x, y);
            reportEvent();
        }
    }

    public void showAsDropDown(View anchor, int xoff, int yoff, int verticalGravity) {
        SLog.d(TAG, "showAsDropDown anchor = " + anchor + ", xoff = " + xoff + ", yoff = " + yoff + ", gravity = " + verticalGravity);
        if (mVTipsPopupWindow != null) {
            mVTipsPopupWindow.showAsDropDown(anchor, xoff, yoff, verticalGravity);
            reportEvent();
        }
    }
}

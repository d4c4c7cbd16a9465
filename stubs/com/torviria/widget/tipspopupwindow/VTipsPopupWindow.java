package com.torviria.widget.tipspopupwindow;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for the vendor widget library's tips bubble: a platform PopupWindow showing a text.
 */
public class VTipsPopupWindow extends PopupWindow {
    public VTipsPopupWindow(Context context, CharSequence text) {
        super(context);
        TextView view = new TextView(context);
        view.setText(text);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
    }
}

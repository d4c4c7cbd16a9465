/*
 * Error panel shown in place of web content when a page fails to load, with an icon, a message, a
 * refresh button and a settings button. onFinishInflate binds the child views, wires both buttons
 * and sizes them for phone or pad through updateLayoutForMode. setExceptionType then picks the
 * message, icon and settings-button visibility, and restarts the icon animation. The refresh
 * button reaches the listener from setRefreshClickListener only while the device reports a network
 * connection, and the settings button opens the system Settings screen.
 */
package com.vivo.tipshelper.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torviria.widget.button.VButton;
import com.vivo.tipshelper.ColorRes;
import com.vivo.tipshelper.DrawableRes;
import com.vivo.tipshelper.IdRes;
import com.vivo.tipshelper.StringRes;
import com.vivo.tipshelper.util.common.SLog;

import helper.DeviceUtil;
import helper.NetworkUtil;
import helper.ViewUtil;

public class NetWorkExceptionView extends LinearLayout {

    private TextView tipTextView;
    private VButton refreshButton;
    private VButton settingsButton;
    /**
     * Caller-supplied refresh action; while it is null, refresh taps do nothing.
     */
    private OnClickListener refreshClickListener;
    /**
     * Inner container that receives backgrounds passed to setBackgroundResource.
     */
    private LinearLayout rootLayout;
    private ImageView iconView;

    public NetWorkExceptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetWorkExceptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //根据是否为平板调整文字与按钮布局
    private void updateLayoutForMode() {
        // Both buttons are bound in onFinishInflate before this runs; the guard keeps an earlier
        // call from failing.
        if (refreshButton == null || settingsButton == null) {
            return;
        }
        //获取按钮的布局参数
        LayoutParams refreshLayoutParams = (LayoutParams) refreshButton.getLayoutParams();
        LayoutParams setLayoutParams = (LayoutParams) settingsButton.getLayoutParams();
        // Phone branch: fixed 72 x 24 dp buttons with 12 sp text that can auto-shrink down to 4 sp
        // in 1 sp steps, and a 16 dp top margin on the settings button.
        if (!DeviceUtil.isPad()) {
            //修改文本
            if (tipTextView != null) {
                // The phone tip text is sized in dip, so it ignores the user's font scale, unlike
                // the pad branch's 20 sp.
                tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
            refreshButton.setBackgroundResource(DrawableRes.tips_sdk_bg_network_exception_tv);
            refreshButton.getButtonTextView().setTextSize(12);
            refreshButton.setTextColor(getResources().getColor(ColorRes.tips_sdk_more_title_color));
            refreshLayoutParams.width = DeviceUtil.dp2px(getContext(), 72);
            refreshLayoutParams.height = DeviceUtil.dp2px(getContext(), 24);
            //手机适配
            settingsButton.setBackgroundResource(DrawableRes.tips_sdk_bg_network_exception_tv);
            settingsButton.getButtonTextView().setTextSize(12);
            settingsButton.setTextColor(getResources().getColor(ColorRes.tips_sdk_more_title_color));
            setLayoutParams.width = DeviceUtil.dp2px(getContext(), 72);
            setLayoutParams.height = DeviceUtil.dp2px(getContext(), 24);
            setLayoutParams.topMargin = DeviceUtil.dp2px(getContext(), 16);
            settingsButton.getButtonTextView().setAutoSizeTextTypeUniformWithConfiguration(4, 12, 1, TypedValue.COMPLEX_UNIT_SP);
            refreshButton.getButtonTextView().setAutoSizeTextTypeUniformWithConfiguration(4, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        } else {
            //修改文本
            if (tipTextView != null) {
                tipTextView.setTextSize(20);
            }
            //平板适配代码
            refreshLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            refreshButton.setMinWidth(DeviceUtil.dp2px(getContext(), 94));
            setLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            settingsButton.setMinWidth(DeviceUtil.dp2px(getContext(), 94));
            setLayoutParams.topMargin = DeviceUtil.dp2px(getContext(), 23);
            //屏幕适配
            settingsButton.getButtonTextView().setAutoSizeTextTypeUniformWithConfiguration(4, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            refreshButton.getButtonTextView().setAutoSizeTextTypeUniformWithConfiguration(4, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        // Reapplying the params requests a new layout with the edited sizes and margins.
        refreshButton.setLayoutParams(refreshLayoutParams);
        settingsButton.setLayoutParams(setLayoutParams);
    }

    private void gotoNetworkSettings(Context context) {
        // ACTION_SETTINGS opens the general Settings screen, not a network-specific page.
        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the context is not an Activity.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // If no activity can handle the intent, or the start fails for any other reason, the
            // failure is only logged and the tap has no visible effect.
            SLog.e("NetworkExceptionView", "gotoNetWorkPage: ", e);
        }
    }

    private void startIconAnimation() {
        try {
            if (iconView != null) {
                // If the current image is not an AnimatedVectorDrawable, this cast throws. The
                // empty catch below swallows that, so the icon just stays still.
                AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) iconView.getDrawable();
                if (drawable != null) {
                    // Resetting first makes every call replay the animation from its first frame.
                    drawable.reset();
                    drawable.start();
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rootLayout = findViewById(IdRes.ll_network_exception);
        iconView = findViewById(IdRes.iv_exception_icon);
        ViewUtil.setImageNightMode(iconView, false);
        // On pads the icon animates as soon as the view inflates; on phones it first animates when
        // setExceptionType shows a state.
        if (DeviceUtil.isPad()) {
            startIconAnimation();
        }

        refreshButton = findViewById(IdRes.network_exception_tv_refresh);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped while offline, so the listener runs only while NetworkUtil
                // reports a connection.
                if (!NetworkUtil.isNetworkConnected(getContext())) {
                    return;
                }
                //回调刷新
                if (refreshClickListener != null) {
                    refreshClickListener.onClick(v);
                }
            }
        });

        settingsButton = findViewById(IdRes.network_exception_tv_set);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNetworkSettings(getContext());
            }
        });

        tipTextView = findViewById(IdRes.tv_net_exception_tip);
        DeviceUtil.setLineLimit(tipTextView, 60);

        // Runs last because it needs the tip text and both buttons already bound.
        updateLayoutForMode();
    }

    @Override
    public void setBackgroundResource(int resId) {
        // Backgrounds go to the inner root layout, not to this view, since super is never called.
        // Calls made before onFinishInflate binds rootLayout are dropped.
        if (rootLayout != null) {
            rootLayout.setBackgroundResource(resId);
        }
    }

    //设置网络异常类型；
    public void setExceptionType(int type) {
        // Types: 1 no connection, 2 network error, 3 server error; any other value hides the view.
        // Type 3 hides settingsButton; types 1 and 2 show it again.
        switch (type) {
            case 1: {//无网络
                setVisibility(VISIBLE);
                tipTextView.setText(StringRes.tips_sdk_net_no_connect);
                settingsButton.setText(getResources().getString(StringRes.tips_sdk_set_net));
                settingsButton.setVisibility(VISIBLE);
                iconView.setImageResource(DrawableRes.tips_sdk_icon_net_no_connect);
                break;
            }
            case 2: {
                setVisibility(VISIBLE);
                tipTextView.setText(StringRes.tips_sdk_error_net);
                settingsButton.setText(getResources().getString(StringRes.tips_sdk_set_net));
                settingsButton.setVisibility(VISIBLE);
                iconView.setImageResource(DrawableRes.tips_sdk_icon_network_exception_os);
                break;
            }
            case 3: {//服务错误
                setVisibility(VISIBLE);
                tipTextView.setText(StringRes.tips_sdk_server_exception);
                settingsButton.setVisibility(GONE);
                iconView.setImageResource(DrawableRes.tips_sdk_icon_network_exception_os);
                break;
            }
            default: {//默认
                setVisibility(GONE);
                // Returning here skips startIconAnimation, so hiding the view never restarts the
                // animation.
                return;
            }
        }
        // Each visible type restarts the icon animation, on phones and pads alike.
        startIconAnimation();
    }

    //设置刷新监听器
    public void setRefreshClickListener(OnClickListener listener) {
        // Replaces any earlier listener; passing null makes refresh taps do nothing.
        this.refreshClickListener = listener;
    }
}

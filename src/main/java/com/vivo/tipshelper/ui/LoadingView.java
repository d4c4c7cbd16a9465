/*
 * Loading screen whose progress bar shows web page load progress. onFinishInflate binds the text
 * and progress bar and pushes the bar below the status bar. setProgress forwards values to the bar
 * and ignores calls made before inflation has bound it.
 */
package com.vivo.tipshelper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torviria.widget.components.progress.VProgressBar;
import com.vivo.tipshelper.IdRes;

import helper.DeviceUtil;

public class LoadingView extends RelativeLayout {

    private VProgressBar progressBar;
    private TextView loadingText;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingText = findViewById(IdRes.load_text);
        progressBar = findViewById(IdRes.progress);
        //进度条顶部留出状态栏高度
        LayoutParams progressBarLayoutParams = (LayoutParams) progressBar.getLayoutParams();
        progressBarLayoutParams.topMargin = DeviceUtil.getStatusBarHeight(getContext());
        progressBar.setLayoutParams(progressBarLayoutParams);
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}

/*
 * Activity that loads a tips list page into a web view and shows exactly one of a loading view,
 * the web content or an error panel. onCreate reads jumpId and needFilter, builds views and the
 * web view, loads the environment-specific URL and registers a connectivity receiver. Each load
 * enters the loading state. The page moves to shown when the web client reports it finished, and
 * to error when the main frame fails; pageLoadFailed stops a later finish callback from hiding the
 * error. Navigation to http or https hosts outside the allowed suffix is cancelled, and regaining
 * the network reloads any page not already shown.
 */
package com.vivo.tipshelper.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vivo.ic.webview.CommonWebView;
import com.vivo.ic.webview.HtmlWebChromeClient;
import com.vivo.ic.webview.HtmlWebViewClient;
import com.vivo.ic.webview.IBridge;
import com.vivo.tipshelper.ColorRes;
import com.vivo.tipshelper.IdRes;
import com.vivo.tipshelper.LayoutRes;
import com.vivo.tipshelper.data.NetEnv;
import com.vivo.tipshelper.util.common.ReflectUtil;
import com.vivo.tipshelper.util.common.SLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import helper.EnvUtil;
import helper.FontScaleUtil;
import helper.JsBridge;
import helper.NetworkUtil;
import helper.StatusBarUtil;
import helper.ViewUtil;
import helper.DeviceUtil;

public class TipsJumperActivity extends Activity {

    private static final String TAG = "TipsJumperActivity";

    private FrameLayout webContainer;
    private NetWorkExceptionView exceptionView;
    private LoadingView loadingView;

    /**
     * 1 while loading, 2 once the page has finished, 3 while the error panel shows; the scroll
     * listener and onNetworkChanged both branch on it.
     */
    private int pageState;

    private CommonWebView webView;

    private RelativeLayout wrapContent;

    private ConnectivityReceiver connectivityReceiver;
    /**
     * Filter for the broadcast handled by ConnectivityReceiver; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private IntentFilter connectivityFilter = new IntentFilter(ConnectivityReceiver.CONNECTIVITY_CHANGE_ACTION);

    /**
     * Title bar that fades in as the page scrolls and is forced visible on top while the error
     * panel shows.
     */
    private RelativeLayout webTitleView;
    private RelativeLayout coverTitleView;
    /**
     * Back button whose alpha is always the inverse of the title bar's during scrolling.
     */
    private ImageView coverTitleBack;

    private JsBridge jsBridge;
    /**
     * Read from the intent before the web view is built, because setupWebView passes both into the
     * JsBridge; they stay -1 and false when absent.
     */
    private int jumpId = -1;
    private boolean needFilter = false;

    /**
     * Read once in initView; it sets the web view's dark-mode setting and the status bar color.
     */
    private boolean underNightMode;
    /**
     * Set when a failure is reported and cleared when a new load starts or the user goes back.
     * While it is set, onPageFinished keeps the error panel and the status bar skips the night
     * color.
     */
    private boolean pageLoadFailed;

    /**
     * Each known state shows one of web content, loading view or error panel and then refreshes
     * the status bar color; unknown states return without changes.
     */
    private void setPageState(int state) {
        switch (state) {
            case 1: {//加载
                // A new load clears the failure flag so the next onPageFinished can switch to the
                // shown state.
                pageLoadFailed = false;
                pageState = 1;
                ViewUtil.setViewVisibility(webContainer, View.GONE);
                ViewUtil.setViewVisibility(loadingView, View.VISIBLE);
                ViewUtil.setViewVisibility(exceptionView, View.GONE);
                break;
            }
            case 2: {//成功
                pageState = 2;
                ViewUtil.setViewVisibility(webContainer, View.VISIBLE);
                ViewUtil.setViewVisibility(loadingView, View.GONE);
                ViewUtil.setViewVisibility(exceptionView, View.GONE);
                break;
            }
            case 3: {//网络异常
                pageState = 3;
                ViewUtil.setViewVisibility(webContainer, View.GONE);
                ViewUtil.setViewVisibility(loadingView, View.GONE);
                ViewUtil.setViewVisibility(exceptionView, View.VISIBLE);
                if (exceptionView != null) {
                    //判断是否没网
                    boolean connectedState = NetworkUtil.isNetworkConnected(this);
                    if (connectedState) {
                        exceptionView.setExceptionType(2);        //服务器错误
                    } else {
                        exceptionView.setExceptionType(1);       //网络错误
                    }
                }
                if (webTitleView != null) {
                    // Raises the title bar above its siblings and makes it visible while the error
                    // panel shows.
                    webTitleView.bringToFront();
                    ViewUtil.setViewVisibility(webTitleView, View.VISIBLE);
                }
                break;
            }
            default:
                return;
        }
        updateStatusBarColor();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(CommonWebView webView) {
        webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Fading applies only while the page is shown, so the title stays as the error
                // state left it.
                if (pageState == 2) {
                    //scrollY / 800 = scrollY * 0.00125f
                    float alpha = Math.min(scrollY * 0.00125f, 1);
                    if (webTitleView != null) {
                        webTitleView.setAlpha(alpha);
                    }
                    if (coverTitleBack != null) {
                        coverTitleBack.setAlpha(1 - alpha);
                    }
                }
            }
        });
        // The web view serves both as the bridge and as the view handed to the client.
        HtmlWebViewClient webViewClient = new JumperWebViewClient(this, webView, webView);
        float appFontScaleRatio = FontScaleUtil.getScaleRatio(FontScaleUtil.getFontScale(this));
        SLog.d(TAG, "appFontScaleRatio = " + appFontScaleRatio);
        // The 1.88 cap matches the maxFontScaleRatio parameter that buildPageUrl sends to the
        // page.
        webViewClient.setFontMultiple(true, appFontScaleRatio, 1.88f);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new JumperWebChromeClient(this));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings mWebSettings;
        //获取浏览器的设置
        mWebSettings = webView.getSettings();
        //默认缓存模式
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //启用DOM storage
        mWebSettings.setDomStorageEnabled(true);
        //设置dom数据库缓存
        mWebSettings.setDatabaseEnabled(true);
        //启用AppCache
        mWebSettings.setAppCacheEnabled(true);
        //启用js
        mWebSettings.setJavaScriptEnabled(true);
        //设置支持view监听touch
        webView.setClickable(true);
        webView.setScrollContainer(false);
        //关闭绘制缓存
        webView.setDrawingCacheEnabled(false);
        //适应设备大小
        mWebSettings.setLoadWithOverviewMode(true);
        //添加Js与原生的桥
        jsBridge = new JsBridge(this, jumpId, needFilter);
        // Page scripts reach the JsBridge as the JavaScript object named request.
        webView.addJavascriptInterface(jsBridge, "request");

        //开启远程调试，根据环境启用，正式环境关闭，预发环境和测试环境开启
        boolean debugEnabled = EnvUtil.getEnv() != NetEnv.ENV_USER;
        CommonWebView.setWebContentsDebuggingEnabled(debugEnabled);
        if (underNightMode) {
            ReflectUtil.setWebViewDarkMode(mWebSettings, 2);
        } else {
            ReflectUtil.setWebViewDarkMode(mWebSettings, 0);
        }
    }

    /**
     * Called by ConnectivityReceiver. On reconnection it rebuilds the URL and reloads whenever the
     * page is loading or showing the error panel; it does nothing while offline or once the page
     * is shown.
     */
    private void onNetworkChanged(boolean connected) {
        if (connected && pageState != 2) {
            setPageState(1);
            String url = buildPageUrl();
            loadPageUrl(url);
        }
    }

    /**
     * Entering the loading state first clears pageLoadFailed before the web view starts. If web
     * view creation failed, the loading view simply stays up.
     */
    private void loadPageUrl(String url) {
        setPageState(1);
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    private void updateStatusBarColor() {
        // -1 is passed unless night mode is on and the page has not failed, in which case the
        // night navigation color is used.
        int color = -1;
        if (underNightMode && getResources() != null) {
            //页面加载失败时不使用夜间导航色
            if (!pageLoadFailed) {
                color = getResources().getColor(ColorRes.tips_sdk_night_mode_nav_color);
            }
        }
        StatusBarUtil.setStatusBarColor(this, color);
    }

    /**
     * Empties the container and detaches it from its parent, then stops and destroys the web view
     * after disabling JavaScript and clearing both clients, so no more callbacks reach the
     * finishing activity.
     */
    private void releaseWebView() {
        if (webContainer != null) {
            webContainer.removeAllViews();
        }
        if (webContainer != null) {
            ViewParent parent = webContainer.getParent();
            if (parent != null) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(webContainer);
            }
            if (webView != null) {
                webView.clearCache(true);
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
            }
        }
    }

    /**
     * Host suffixes allowed for http and https navigation, matched with endsWith against the
     * lower-cased host.
     */
    private static final Set<String> allowedHosts = new HashSet<>();

    static {
        allowedHosts.add(".tips.example");
    }

    /**
     * Returns true only for an http or https URL whose host is missing or does not end with an
     * allowed suffix. Because the suffix starts with a dot, news.tips.example passes but the bare
     * tips.example is blocked. Other schemes are never blocked here and get the superclass
     * handling.
     */
    private static boolean isBlockedUrl(String url) {
        if (url == null) {
            // A null URL is not blocked and falls through to the superclass.
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            // An http or https URL with no host is always blocked.
            return true;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String allowed : allowedHosts) {
            if (host.endsWith(allowed)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Web client that cancels blocked navigations and reports load results to the activity through
     * a weak reference, so the client does not keep a destroyed activity alive.
     */
    private static class JumperWebViewClient extends HtmlWebViewClient {
        private final WeakReference<TipsJumperActivity> activityRef;

        JumperWebViewClient(Context context, IBridge bridge, CommonWebView webView) {
            super(context, bridge, webView);
            activityRef = new WeakReference<>((TipsJumperActivity) context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only main-frame navigations are filtered in this overload, and subframe loads go
            // straight to the superclass; returning true cancels the navigation.
            if (request != null && request.isForMainFrame() && request.getUrl() != null
                    && isBlockedUrl(request.getUrl().toString())) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The older String overload applies the same filter, but has no main-frame check.
            if (isBlockedUrl(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            TipsJumperActivity activity = activityRef.get();
            // A page that reported a failure keeps the error panel.
            if (activity != null && !activity.pageLoadFailed) {
                activity.setPageState(2);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            TipsJumperActivity activity = activityRef.get();
            // Only main-frame failures switch to the error panel; failed subresources leave the
            // page state alone.
            if (activity != null && request.isForMainFrame()) {
                activity.onDetailPageLoadError();
            }
        }
    }

    /**
     * Forwards load progress from 0 to 100 to the loading view's progress bar without calling
     * super.
     */
    private static final class JumperWebChromeClient extends HtmlWebChromeClient {
        private final WeakReference<TipsJumperActivity> activityRef;

        JumperWebChromeClient(Context context) {
            super(context);
            activityRef = new WeakReference<>((TipsJumperActivity) context);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            TipsJumperActivity activity = activityRef.get();
            if (activity != null && activity.loadingView != null) {
                activity.loadingView.setProgress(newProgress);
            }
        }
    }

    /**
     * Starts from the production page and swaps the host for the pre and test environments, then
     * appends device and display parameters. For example, a dark-mode tablet in production gets
     * the production URL followed by
     * ?deviceType=…&isiqoo=…&romVersion=…&device=2&maxFontScaleRatio=1.88&fontMultiple=true&comefrom=1&isSdk=1&isDarkMode=true;
     * other devices get no device=2.
     */
    private String buildPageUrl() {
        String pageUrl = "https://tipsstatic.tips.example/tipsstatic/embed-list.html";
        NetEnv currentEnv = EnvUtil.getEnv();
        switch (currentEnv) {
            case ENV_PRE:
                pageUrl = "https://tipsstatic-pre.tips.example/tipsstatic/embed-list.html";
                break;
            case ENV_TEST:
                pageUrl = "https://tipsstatic-test.tips.example/tipsstatic/embed-list.html";
                break;
            case ENV_USER:
            default:
                break;
        }
        // The first parameter carries the ? and all later ones use &, so this append must stay
        // first.
        pageUrl = pageUrl + "?deviceType=" + DeviceUtil.getDeviceType();
        pageUrl = pageUrl + "&isiqoo=" + DeviceUtil.isIqoo();
        pageUrl = pageUrl + "&romVersion=" + DeviceUtil.getRomVersion();
        if (DeviceUtil.isTablet()) {
            pageUrl = pageUrl + "&device=2";
        }
        pageUrl = pageUrl + "&maxFontScaleRatio=1.88&fontMultiple=true";
        pageUrl = pageUrl + "&comefrom=1";
        pageUrl = pageUrl + "&isSdk=1";
        pageUrl = pageUrl + "&isDarkMode=" + DeviceUtil.isDarkMode(this);

        return pageUrl;
    }

    /**
     * Any exception while reading extras is ignored, and the defaults -1 and false stay.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                jumpId = intent.getIntExtra("jumpId", -1);
                needFilter = intent.getBooleanExtra("needFilter", false);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Binds the views, wires both back buttons to finish, sets the refresh action and builds the
     * web view. It must run after setContentView and readIntentExtras.
     */
    private void initView() {
        this.underNightMode = ViewUtil.isUnderNightMode(this);
        SLog.v(TAG, "initView: mUnderNightMode " + underNightMode);

        wrapContent = findViewById(IdRes.wrap_content);
        webContainer = findViewById(IdRes.author_homepage_fl_content_container);

        exceptionView = findViewById(IdRes.exception_view);
        loadingView = findViewById(IdRes.loading_view);

        webTitleView = findViewById(IdRes.wrap_web_title_view);
        coverTitleView = findViewById(IdRes.cover_title_view);
        coverTitleBack = findViewById(IdRes.cover_title_back);
        ReflectUtil.setViewNightMode(coverTitleBack, 0);
        coverTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView backImage = findViewById(IdRes.title_back);
        ReflectUtil.setViewNightMode(backImage, 0);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Refresh rebuilds the URL, so current device and dark-mode values are sent again.
        exceptionView.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPageState(1);
                String url = buildPageUrl();
                loadPageUrl(url);
            }
        });
        ensureWebView();

        StatusBarUtil.setLightStatusBar(this, true);
        updateStatusBarColor();
    }

    /**
     * The receiver holds the activity only weakly; a registration failure is only logged.
     */
    private void registerNetworkReceiver() {
        try {
            connectivityReceiver = new ConnectivityReceiver(this);
            registerReceiver(connectivityReceiver, connectivityFilter);
        } catch (Exception e) {
            SLog.e("BaseActivity", "e = " + e.getMessage());
        }
    }

    private void initWebView() {
        if (webContainer == null) {
            return;
        }

        if (webView != null) {
            webContainer.removeView(webView);
            webView.clearCache(true);
            webView.stopLoading();
            webView.removeAllViews();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }

        // The web view is built on the application context rather than the activity.
        Context webViewContext = getApplicationContext();
        if (webView == null) {
            try {
                SLog.w(TAG, "create credential protected context.");
                // The credential-protected storage context is looked up by reflection; if the
                // method is missing or the call fails, webViewContext stays the application
                // context.
                Method method = Context.class.getMethod("createCredentialProtectedStorageContext");
                webViewContext = (Context) method.invoke(getApplicationContext());
            } catch (Exception e) {
                SLog.w(TAG, "create credential protected context error.");
            }
        }
        try {
            if (webView == null) {
                SLog.v(TAG, "INIT");
                webView = new CommonWebView(webViewContext);
                webView.setHorizontalScrollBarEnabled(false);
                webView.setVerticalScrollBarEnabled(false);
                webView.setNestedScrollingEnabled(false);
                webView.setBackgroundColor(Color.TRANSPARENT);
                setupWebView(webView);
                webContainer.addView(webView);
            }
        } catch (Throwable e) {
            SLog.e(TAG, e);
        }
    }

    private void ensureWebView() {
        initWebView();
    }

    /**
     * Shows the error panel for a code given as text: "1", "2" and "3" select the panel type of
     * the same number, and any other code keeps whatever type the panel last had. Unlike
     * setPageState(3), it does not check connectivity. It sets pageLoadFailed, so the status bar
     * skips the night color.
     */
    public void onDetailPageLoadFail(String errorCode) {
        SLog.e(TAG, "onDetailPageLoadFail... " + " type = " + errorCode);
        pageLoadFailed = true;
        pageState = 3;
        ViewUtil.setViewVisibility(webContainer, View.GONE);
        ViewUtil.setViewVisibility(loadingView, View.GONE);
        ViewUtil.setViewVisibility(exceptionView, View.VISIBLE);
        if (exceptionView != null) {
            if ("2".equals(errorCode)) {
                exceptionView.setExceptionType(2);
            } else if ("1".equals(errorCode)) {
                exceptionView.setExceptionType(1);
            } else if ("3".equals(errorCode)) {
                exceptionView.setExceptionType(3);
            }
        }
        if (webTitleView != null) {
            webTitleView.bringToFront();
            ViewUtil.setViewVisibility(webTitleView, View.VISIBLE);
        }
        updateStatusBarColor();
    }

    /**
     * Called by the web client on a main-frame error. The flag is set before setPageState, so the
     * status bar update inside it already sees the failure; a later onPageFinished then leaves the
     * error panel in place.
     */
    public void onDetailPageLoadError() {
        SLog.e(TAG, "onDetailPageLoadError...");
        pageLoadFailed = true;
        setPageState(3);        //网络错误
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window setup and the portrait lock run before super.onCreate; only non-tablets are
        // locked to portrait.
        StatusBarUtil.initWindow(this);
        if (!DeviceUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_tips_jumper);

        // Extras must be read before initView, which builds the JsBridge from jumpId and
        // needFilter.
        readIntentExtras();

        initView();

        String url = buildPageUrl();
        loadPageUrl(url);

        // Registered after the first load has started. Its initial sticky broadcast is ignored, so
        // registering does not trigger a second load.
        registerNetworkReceiver();
    }

    @Override
    protected void onDestroy() {
        releaseWebView();

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        SLog.i(TAG, "onKeyDown: ...");
        // Back goes through web history only when the web view has history and the JsBridge allows
        // it; otherwise the default key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                if (jsBridge != null && jsBridge.isBackEnabled()) {
                    SLog.i(TAG, "onKeyDown: webView back...");
                    // Going back clears the failure flag so the restored page can reach the shown
                    // state in onPageFinished.
                    pageLoadFailed = false;
                    webView.goBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives connectivity broadcasts and passes the current connection state to the activity,
     * which it holds weakly.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {

        private WeakReference<TipsJumperActivity> activityRef;

        public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

        ConnectivityReceiver(TipsJumperActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast delivered at registration is skipped, so only later changes can
            // cause a reload.
            if (isInitialStickyBroadcast()) {
                SLog.v(TAG, "sticky broadcast,return...");
                return;
            }
            if (activityRef == null) {
                return;
            }
            final TipsJumperActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // 广播为空不处理
            if (intent == null) {
                return;
            }
            // 非网络状态改变广播，不处理
            String action = intent.getAction();
            if (action == null || !CONNECTIVITY_CHANGE_ACTION.equals(action)) {
                return;
            }
            boolean connected = NetworkUtil.isNetworkConnected(activity);

            activity.onNetworkChanged(connected);
        }
    }
}

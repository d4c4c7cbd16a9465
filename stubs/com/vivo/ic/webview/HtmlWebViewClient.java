package com.vivo.ic.webview;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * Stand-in for the vendor web-view library's page client: the platform WebViewClient that also
 * scales the page text by the app's font ratio.
 */
public class HtmlWebViewClient extends WebViewClient {
    protected final Context context;
    protected final IBridge bridge;
    protected final CommonWebView webView;

    public HtmlWebViewClient(Context context, IBridge bridge, CommonWebView webView) {
        this.context = context;
        this.bridge = bridge;
        this.webView = webView;
    }

    /** With enable, the page text zooms by ratio, at most maxRatio; without, it stays at 100%. */
    public void setFontMultiple(boolean enable, float ratio, float maxRatio) {
        if (webView == null) {
            return;
        }
        float zoom = enable ? Math.min(ratio, maxRatio) : 1f;
        webView.getSettings().setTextZoom(Math.round(zoom * 100));
    }
}

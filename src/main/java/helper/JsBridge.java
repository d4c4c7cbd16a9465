package helper;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.vivo.tipshelper.ui.TipsJumperActivity;

/**
 * The tips page's handle on the SDK screen (window.request): the guide to open, the filter flag,
 * whether BACK may step back through the page, and the page's load failure.
 */
public class JsBridge {
    private final Context context;
    private final int jumpId;
    private final boolean needFilter;
    private volatile boolean backEnabled;

    public JsBridge(Context context, int jumpId, boolean needFilter) {
        this.context = context;
        this.jumpId = jumpId;
        this.needFilter = needFilter;
    }

    @JavascriptInterface
    public int getJumpId() {
        return jumpId;
    }

    @JavascriptInterface
    public boolean getNeedFilter() {
        return needFilter;
    }

    @JavascriptInterface
    public void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    /** errorCode "1" no network, "2" network error, "3" server error. */
    @JavascriptInterface
    public void onLoadFail(final String errorCode) {
        if (context instanceof TipsJumperActivity) {
            final TipsJumperActivity activity = (TipsJumperActivity) context;
            activity.runOnUiThread(() -> activity.onDetailPageLoadFail(errorCode));
        }
    }
}

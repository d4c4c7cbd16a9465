/*
 * Tests the SDK's web screen by building it from the intent that jumpToTips starts, then calling
 * its WebView client and JavaScript bridge by hand, since Robolectric's WebView does not load
 * pages. The screen moves between a loading view, the content container and an exception panel.
 * The tests feed page-finished and error callbacks, connectivity state and broadcasts, then check
 * which view is visible and what the panel says. Effects from the bridge and from the connectivity
 * broadcast are checked after idling the main looper.
 */
package com.vivo.tipshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;
import com.vivo.tipshelper.ui.TipsJumperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

import helper.JsBridge;

/** The SDK screen opened by jumpToTips: loading, the page, the offline error panel, back. */
@RunWith(RobolectricTestRunner.class)
public class TipsJumperActivityTest {
    private TipsJumperActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        Phone.setUp();
        // Using the real jump intent gives the screen the jump id 5 and the filter flag true,
        // which the bridge reports later.
        TipsHelperSdk.getInstance().jumpToTips(Phone.app(), 5, true);
        Intent jump = shadowOf(Phone.app()).getNextStartedActivity();
        activity = Robolectric.buildActivity(TipsJumperActivity.class, jump).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(R.id.author_homepage_fl_content_container)).getChildAt(0);
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Replaces the active network with a Wi-Fi network whose state is connected or disconnected,
     * for the screen's connectivity checks.
     */
    private void online(boolean connected) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * A host lookup error whose description reports the internet as disconnected, the error a load
     * gets with no network.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
    };

    /**
     * A GET request for the given URL, flagged as the main frame and as having no redirect or
     * gesture.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void loadingThenPage() {
        assertEquals(View.VISIBLE, shown(R.id.loading_view));
        assertEquals(View.GONE, shown(R.id.author_homepage_fl_content_container));
        String url = shadowOf(web).getLastLoadedUrl();
        // The page loaded is the embedded list, with a device type and the SDK flag in its query.
        assertTrue(url, url.contains("embed-list.html?deviceType=") && url.contains("&isSdk=1"));
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("request");
        assertEquals(5, bridge.getJumpId());
        assertTrue(bridge.getNeedFilter());
        // Finishing the page swaps the loading view for the content.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, shown(R.id.author_homepage_fl_content_container));
        assertEquals(View.GONE, shown(R.id.loading_view));
    }

    @Test
    public void offlineErrorPanelRefreshAndSettings() {
        online(false);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(url), OFFLINE);
        // An error followed by page-finished leaves the exception panel up instead of the content;
        // while offline, its text is the no-connection message.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, shown(R.id.exception_view));
        assertEquals(View.GONE, shown(R.id.author_homepage_fl_content_container));
        assertEquals(activity.getString(R.string.tips_sdk_net_no_connect),
                ((TextView) activity.findViewById(R.id.tv_net_exception_tip)).getText().toString());
        activity.findViewById(R.id.network_exception_tv_refresh).performClick();
        assertEquals("refresh does nothing offline", View.VISIBLE, shown(R.id.exception_view));
        activity.findViewById(R.id.network_exception_tv_set).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        online(true);
        // After going online, the connectivity broadcast and the idle run a reload, which brings
        // the loading view back.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.idle();
        assertEquals("back online: reloads", View.VISIBLE, shown(R.id.loading_view));
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(url), OFFLINE);
        // The same error while connected shows the general network error text instead, and refresh
        // now reloads.
        assertEquals(activity.getString(R.string.tips_sdk_error_net),
                ((TextView) activity.findViewById(R.id.tv_net_exception_tip)).getText().toString());
        activity.findViewById(R.id.network_exception_tv_refresh).performClick();
        assertEquals(View.VISIBLE, shown(R.id.loading_view));
        assertEquals(View.GONE, shown(R.id.exception_view));
    }

    /** A server error hides the settings button, a later network error shows it again; the phone's 72x24 dp
     *  buttons keep their 12 sp labels. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void errorPanelSettingsButtonAndReadableLabels() {
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("request");
        // onLoadFail is called as the page script would call it. Code 3 hides the settings button
        // and code 1 shows it again, each visible once the main looper is idled.
        bridge.onLoadFail("3");
        Phone.idle();
        assertEquals(View.GONE, shown(R.id.network_exception_tv_set));
        bridge.onLoadFail("1");
        Phone.idle();
        assertEquals(View.VISIBLE, shown(R.id.network_exception_tv_set));
        float sp12 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, activity.getResources().getDisplayMetrics());
        for (int id : new int[] {R.id.network_exception_tv_refresh, R.id.network_exception_tv_set}) {
            // Both labels must measure 12 sp in pixels, within half a pixel.
            assertEquals(sp12, ((TextView) activity.findViewById(id)).getTextSize(), 0.5f);
        }
    }

    @Test
    public void backButtonsFinish() {
        activity.findViewById(R.id.title_back).performClick();
        assertTrue(activity.isFinishing());
        // A second screen built without any intent still finishes from the cover's back button.
        TipsJumperActivity other = Robolectric.buildActivity(TipsJumperActivity.class).setup().get();
        other.findViewById(R.id.cover_title_back).performClick();
        assertTrue(other.isFinishing());
    }
}

/*
 * Checks the Tips helper's support queries against the package manager, and where jumpToTips sends
 * the user. The default setup has a Tips package for which isTipsSupport is true. The tests then
 * reinstall it with other metadata, delete it, or give it a launcher activity, and read the next
 * started activity from the application.
 */
package com.vivo.tipshelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.vivo.talvebex.Phone;
import com.vivo.tipshelper.ui.TipsJumperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The support checks and jumpToTips. */
@RunWith(RobolectricTestRunner.class)
public class TipsHelperSdkTest {
    /**
     * A single SDK instance from getInstance serves every test.
     */
    private final TipsHelperSdk sdk = TipsHelperSdk.getInstance();
    private Application app;

    @Before
    public void setUp() {
        Phone.setUp();
        app = Phone.app();
    }

    @Test
    public void supportChecksFollowTheInstalledTips() {
        assertTrue(sdk.isTipsSupport(app));
        assertTrue(sdk.isTipsSupportInstall(app));
        assertTrue(sdk.isSupport(app, false, 3));
        assertFalse(sdk.isSupport(app, true, -1));
        // Reinstalling Tips at version 11700 with the guide flag false keeps it installed but no
        // longer supported. isSupport then gives the opposite answer for each of its two flag
        // values at 3.
        Phone.install("com.vivo.Tips", 11700, "sdk_support_guide_noti", false);
        assertFalse(sdk.isTipsSupport(app));
        assertTrue(sdk.isTipsSupportInstall(app));
        assertFalse(sdk.isSupport(app, false, 3));
        assertTrue(sdk.isSupport(app, true, 3));
        // Deleting the package makes both checks false.
        shadowOf(app.getPackageManager()).deletePackage("com.vivo.Tips");
        assertFalse(sdk.isTipsSupport(app));
        assertFalse(sdk.isTipsSupportInstall(app));
    }

    /** Without a Tips page the SDK's own screen opens with the guide id and filter flag. */
    @Test
    public void jumpToTipsOpensJumperActivity() {
        sdk.jumpToTips(app, 7, true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, TipsJumperActivity.class), started.getComponent());
        assertEquals(7, started.getIntExtra("jumpId", -1));
        assertTrue(started.getBooleanExtra("needFilter", false));
        // The jump is started from the application context, which needs a new task because it is
        // not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // network not allowed and no Tips page: nothing opens
        sdk.jumpToTips(app, 7, true, false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A Tips app that supports guides and has a launcher page gets the jump itself. */
    @Test
    public void jumpToTipsPrefersTheTipsApp() {
        ComponentName tips = new ComponentName("com.vivo.Tips", "com.vivo.Tips.TipsMain");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(tips);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Giving the Tips activity a main launcher filter lets it be resolved. The jump then goes
        // to Tips even with the last argument false, where the earlier test opened nothing.
        pm.addIntentFilterForActivity(tips, launcher);
        sdk.jumpToTips(app, 9, false, false);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(tips, started.getComponent());
        assertEquals(9, started.getIntExtra("jumpId", -1));
    }
}

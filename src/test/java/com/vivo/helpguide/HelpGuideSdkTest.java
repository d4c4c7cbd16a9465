/*
 * Checks the guide path from HelpGuideSdk through the Tips guide service. On a foldable under the
 * long qualifier, a charger connection makes the daemon ask Tips to post the guide, and the count
 * becomes 1. A change to the notlong configuration, handed to the running BatteryDaemonService,
 * cancels the guide. Without a capable Tips, showGuideNotification returns false and its callback
 * gets false, with nothing posted. That covers Tips below 11700, meta-data false and Tips not
 * installed.
 */
package com.vivo.helpguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemProperties;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;
import com.vivo.talvebex.battery.BatteryDaemonService;
import com.vivo.tips.service.HelpGuideService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.util.PrefManager;

/** The optimise-charge guide notification, posted and cancelled by the Tips app's guide service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "long")
public class HelpGuideSdkTest {
    private NotificationManager nm;

    @Before
    public void setUp() {
        // Set before setUp and boot, so the phone boots as a foldable.
        SystemProperties.set("ro.vivo.device.type", "foldable");
        Phone.setUp();
        Phone.boot();
        nm = Phone.app().getSystemService(NotificationManager.class);
    }

    private Notification guide() {
        // Takes the tag from HelpGuideService.tag, so the lookup matches the tag the service posts
        // under.
        return shadowOf(nm).getNotification(HelpGuideService.tag(Phone.app().getPackageName()), 1);
    }

    /** Charger connected on a foldable: the daemon asks Tips, which posts the guide. */
    @Test
    public void chargerOnFoldableShowsGuide() {
        Phone.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Notification n = guide();
        // The failure message lists every posted notification, showing what was there when the
        // guide is missing.
        assertNotNull(shadowOf(nm).getAllNotifications().toString(), n);
        assertEquals(Phone.app().getString(R.string.open_screen_optimise_experience),
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, PrefManager.getInt(Phone.app(), "optimise_charge_notification_count", 0, "systemValues"));
    }

    /** The screen unfolds (configuration no longer long): the guide is cancelled. */
    @Test
    public void unfoldCancelsGuide() {
        Phone.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertNotNull(guide());
        RuntimeEnvironment.setQualifiers("notlong");
        // The changed configuration is handed directly to the running service, which then cancels
        // the guide.
        Phone.service(BatteryDaemonService.class).onConfigurationChanged(Phone.app().getResources().getConfiguration());
        Phone.idle();
        assertNull(guide());
    }

    /** Tips missing, or below version 11700 on a phone, or without the meta-data: callback false, nothing shown. */
    @Test
    public void notShownWithoutCapableTips() {
        List<Boolean> results = new ArrayList<>();
        HelpGuideSdk sdk = HelpGuideSdk.getInstance();
        sdk.init(Phone.app());
        // Version 11699 is one under the 11700 minimum, so the meta-data being true is not enough.
        Phone.install("com.vivo.Tips", 11699, "sdk_support_guide_noti", true);
        assertFalse(sdk.showGuideNotification(Phone.app(), "t", "d", 1, results::add));
        // Version 11700 meets the minimum, but the meta-data is false.
        Phone.install("com.vivo.Tips", 11700, "sdk_support_guide_noti", false);
        assertFalse(sdk.showGuideNotification(Phone.app(), "t", "d", 1, results::add));
        shadowOf(Phone.app().getPackageManager()).deletePackage("com.vivo.Tips");
        assertFalse(sdk.showGuideNotification(Phone.app(), "t", "d", 1, results::add));
        // Lets queued callbacks run before the results are compared: three false, in call order.
        Phone.idle();
        assertEquals(List.of(false, false, false), results);
        assertNull(guide());
    }
}

/*
 * Checks the plug flags and the optimise-charge guide on a foldable under the long screen
 * qualifier. Connecting power sets BatteryDaemonService.isCharging, posts the guide and raises the
 * shown count kept in the systemValues preferences. Tapping the guide raises the count again, and
 * disconnecting clears the flag. A later connection shows the guide again only once the last-shown
 * time is more than a week old.
 */
package battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;
import com.vivo.talvebex.battery.BatteryDaemonService;
import com.vivo.talvebex.battery.Daemon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.util.PrefManager;

/** Plug state flags and the optimise-charge guide on a foldable, from the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "long")
public class ChargeStatusHandlerTest {
    /** The guide the Tips app posts for this app. */
    static Notification guide() {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("tips_guide:" + Phone.app().getPackageName(), 1);
    }

    static int guideCount() {
        // Reads the shown count, which is 0 while the preference has never been written.
        return PrefManager.getInt(Phone.app(), "optimise_charge_notification_count", 0, "systemValues");
    }

    @After
    public void stop() {
        Phone.shutdown();
    }

    @Test
    public void plugInOnAFoldableShowsTheGuideAndTipsCompleteEndsIt() throws Exception {
        Daemon.setUp(Daemon.battery(50, 0, 300), "ro.vivo.device.type", "foldable");
        Daemon.boot();

        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        assertTrue(BatteryDaemonService.isCharging);
        Notification n = guide();
        assertNotNull(n);
        assertEquals(Daemon.text(R.string.open_screen_optimise_experience),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, guideCount());

        // Sending the content intent acts as a tap, and Phone.idle lets the resulting work finish
        // before the count is read as 2.
        n.contentIntent.send();
        Phone.idle();
        assertEquals(2, guideCount());

        Daemon.send(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(BatteryDaemonService.isCharging);
    }

    @Test
    public void theGuideWaitsAWeekBeforeItsSecondShowing() {
        Daemon.setUp(Daemon.battery(50, 0, 300), "ro.vivo.device.type", "foldable");
        Daemon.boot();
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the posted guide means the next check can only see a newly posted one.
        nm.cancelAll();
        Daemon.send(Intent.ACTION_POWER_DISCONNECTED);
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        // Reconnecting straight away shows nothing and leaves the count at 1, because a week has
        // not passed.
        assertNull(guide());
        assertEquals(1, guideCount());

        // Backdates the last showing by 8 days (8 × 24 × 3600 × 1000 = 691,200,000 ms), past the
        // one-week wait, so the next connection shows the guide and the count reaches 2.
        PrefManager.putLong2(Phone.app(), "optimise_charge_notification_last_time",
                System.currentTimeMillis() - 8L * 24 * 3600 * 1000, "systemValues");
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        assertNotNull(guide());
        assertEquals(2, guideCount());
    }
}

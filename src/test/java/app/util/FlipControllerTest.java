/*
 * Checks that on a flip device, closing the flip while charging makes NotificationUtils post the
 * Tips guide. The test boots with the device type property set to flip and connects power, with no
 * guide yet. It then adds the folded-closed property to the shadow device state manager.
 * FlipController must record the inner screen as off at once, but the guide appears only after the
 * main looper runs for a second and Phone.idle drains pending work.
 */
package app.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.devicestate.DeviceState;
import android.hardware.devicestate.DeviceStateManager;
import android.os.Looper;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.battery.Daemon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDeviceStateManager;

import java.time.Duration;

/** The flip's inner-screen state reaches NotificationUtils, from the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FlipControllerTest {
    private static Notification guide() {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the guide up by the tag "tips_guide:" plus this app's package name, with id 1.
        return shadowOf(nm).getNotification("tips_guide:" + Phone.app().getPackageName(), 1);
    }

    @After
    public void stop() {
        Phone.shutdown();
    }

    @Test
    public void closingTheFlipWhileChargingShowsTheGuide() {
        Daemon.setUp(Daemon.battery(50, 0, 300), "ro.vivo.device.type", "flip");
        Daemon.boot();
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        // Charging with the flip open shows no guide.
        assertNull(guide());

        // The flip is closed: the device state service reports the new state (the inner screen goes off).
        DeviceStateManager dsm = Phone.app().getSystemService(DeviceStateManager.class);
        ((ShadowDeviceStateManager) Shadow.extract(dsm)).addProperty(DeviceState.PROPERTY_FOLDABLE_HARDWARE_CONFIGURATION_FOLD_IN_CLOSED);
        assertTrue(FlipController.sIsInnerScreenOff);
        // The guide is posted after a delay, so the clock is advanced a second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Phone.idle();
        assertNotNull(guide());
    }
}

/*
 * Checks the high-temperature stop. With the feature property and AI charge support set, charging
 * at 90% and 40 C writes a vote to the keep_soc sysfs file, logs an event and, after a delay,
 * posts prompt 2104. The shared helper builds that state, and each test ends it in a different
 * way. "Charge now" writes the release vote, cancels the prompt and stores power_charge_time.
 * "Stop" opens a confirm dialog whose positive button turns smart_charge_high_tmp_switch off.
 * Cooling, screen off or unplugging also release the vote and cancel the prompt.
 */
package battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;
import com.vivo.talvebex.battery.Daemon;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/** The high-temperature stop at 80%+, from the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RalsaNoLimitServiceTest {
    private static final String KEEP_SOC = "/sys/class/cms_class/keep_soc";

    private static String keepSoc() throws IOException {
        // Reads the whole file and trims it, so a trailing newline does not affect the comparison.
        return new String(Files.readAllBytes(Paths.get(KEEP_SOC))).trim();
    }

    /** Boots a phone with the high-temperature stop feature and the new charge driver, then plugs in at 90% and 40 C. */
    private static Notification bootAndStopAtHighTemperature() throws IOException {
        // Starts the file from known content before boot, so the reads below see only what this
        // run wrote over it.
        Files.write(Paths.get(KEEP_SOC), "vote:".getBytes());
        Daemon.setUp(Daemon.battery(85, 2, 300), "vivo.software.hightempstopcharge", "1",
                "persist.vivo.ai_charge_support", "1");
        Phone.install("com.iqoo.powersaving", 1, "vivo.battery.tmp.version", 1);
        Settings.System.putInt(Phone.app().getContentResolver(), "user_experience_improve_plan", 1);
        Daemon.boot();
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        // Moves the level from 85 to 90 at 400 (40 C, by the helper's own comment): hot and above
        // 80%.
        Daemon.changed(Daemon.battery(90, 2, 400));
        // The hold vote carries the level 90; every resume path below writes "3 0" instead.
        assertEquals("3 90", keepSoc());
        assertTrue(EventTransferProxy.events.stream().anyMatch(e -> "A314|10069".equals(e.eventId)));
        // The prompt is not posted at once; it appears only after the main looper advances three
        // minutes.
        assertNull(Daemon.notification(2104));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        return Daemon.notification(2104);
    }

    @After
    public void stop() {
        Phone.shutdown();
    }

    @Test
    public void hotAt80PlusStopsChargingPromptsAndChargeNowResumes() throws Exception {
        Notification n = bootAndStopAtHighTemperature();
        assertNotNull(n);
        assertEquals(Daemon.text(R.string.battery_smart_charge_night_prompt),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Daemon.text(R.string.battery_smart_prompt_charge_action_now), n.actions[0].title.toString());
        assertEquals(Daemon.text(R.string.battery_smart_prompt_charge_action_stop), n.actions[1].title.toString());

        n.actions[0].actionIntent.send();
        Phone.idle();
        assertEquals("3 0", keepSoc());
        assertNull(Daemon.notification(2104));
        // A non-empty power_charge_time shows that "charge now" stored a value.
        assertTrue(Settings.Secure.getString(Phone.app().getContentResolver(), "power_charge_time").length() > 0);
    }

    @Test
    public void stopActionAsksAndSwitchesTheFeatureOff() throws Exception {
        Notification n = bootAndStopAtHighTemperature();
        n.actions[1].actionIntent.send();
        Phone.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(Daemon.text(R.string.battery_open_smart_charge_close_dialog), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(0, Settings.Secure.getInt(Phone.app().getContentResolver(), "smart_charge_high_tmp_switch", 1));
        assertNull(Daemon.notification(2104));
    }

    @Test
    public void coolingScreenOffOrUnplugResumesCharging() throws Exception {
        // Tries each way in turn. Every pass boots again through the helper and shuts down at its
        // end before the next pass. "cool" is a battery change, not a broadcast.
        String[] resume = {"cool", Intent.ACTION_SCREEN_OFF, Intent.ACTION_POWER_DISCONNECTED};
        for (String how : resume) {
            // The how string is the assertion message, so a failure names the pass that failed.
            assertNotNull(how, bootAndStopAtHighTemperature());
            if ("cool".equals(how)) {
                // Drops the temperature from 400 to 350 with the level unchanged, which counts as
                // cooled.
                Daemon.changed(Daemon.battery(90, 2, 350));
            } else {
                Daemon.send(how);
            }
            assertEquals(how, "3 0", keepSoc());
            assertNull(how, Daemon.notification(2104));
            Phone.shutdown();
        }
    }
}

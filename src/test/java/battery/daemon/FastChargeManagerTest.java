/*
 * Checks prompt 2105. With equalizing charge support set, charging hot with the engine running
 * posts the prompt with two actions. "Settings" opens the powersaving settings activity. "Hide" is
 * an immutable intent addressed to this app; it cancels the prompt, removes the
 * balance_charge_switch observer and stores fast_charge_temp_prompt, after which further hot
 * changes show nothing. Turning balance charge off cancels the prompt, turning it back on with
 * another hot change shows it again, and a change to 100% cancels it.
 */
package battery.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;
import com.vivo.talvebex.battery.Daemon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PrefManager;

/** The fast-charge temperature prompt 2105, from the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class FastChargeManagerTest {
    /** A charger plugged in while the board is hot and the charge engine runs. */
    private static Intent hot(int level) {
        // Sets board_temp_status and engine to 1 at temperature 380; only the level varies between
        // calls.
        return Daemon.battery(level, 1, 380).putExtra("board_temp_status", 1).putExtra("engine", 1);
    }

    private static void bootHot() {
        Daemon.setUp(hot(60), "persist.vivo.equalizing_charge_support", "1");
        Daemon.boot();
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        Daemon.changed(hot(60));
    }

    @After
    public void stop() {
        Phone.shutdown();
    }

    @Test
    public void hotChargingPromptsWithHideAndSettingsAndHideLeavesTheDaemon() throws Exception {
        bootHot();
        Notification n = Daemon.notification(2105);
        assertNotNull(n);
        assertEquals(Daemon.text(R.string.intelligent_temperature_adjustment_content),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, n.actions.length);
        assertEquals(Daemon.text(R.string.super_power_save_remind), n.actions[0].title.toString());
        assertEquals(Daemon.text(R.string.charge_settings), n.actions[1].title.toString());

        n.actions[1].actionIntent.send();
        Intent settings = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.iqoo.powersaving.PowerSavingMoreActivity", settings.getComponent().getClassName());

        // the hide tap comes back only to this app, and no one can fill it in
        assertTrue(shadowOf(n.actions[0].actionIntent).isImmutable());
        // getSavedIntent is the intent held inside the PendingIntent, and its package must be this
        // app's.
        assertEquals(Phone.app().getPackageName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getPackage());
        Uri balance = Settings.System.getUriFor("balance_charge_switch");
        // One observer watches the balance switch while the daemon runs. Its count falling to 0
        // after "hide" is how the test sees that the daemon was destroyed.
        assertEquals(1, shadowOf(Phone.app().getContentResolver()).getContentObservers(balance).size());
        n.actions[0].actionIntent.send();
        Phone.idle();
        assertNull(Daemon.notification(2105));
        // It left the daemon: destroyed, its settings observer is gone.
        assertEquals(0, shadowOf(Phone.app().getContentResolver()).getContentObservers(balance).size());
        // The stored flag is what keeps the prompt from coming back at 61%.
        assertTrue(PrefManager.getBoolean(Phone.app(), "fast_charge_temp_prompt", false, "systemValues"));
        Daemon.changed(hot(61));
        assertNull(Daemon.notification(2105));
    }

    @Test
    public void switchingBalanceChargeOffOrCoolingCancelsThePrompt() {
        bootHot();
        assertNotNull(Daemon.notification(2105));
        Settings.System.putInt(Phone.app().getContentResolver(), "balance_charge_switch", 0);
        // Phone.idle lets the settings observer react before the check.
        Phone.idle();
        assertNull(Daemon.notification(2105));

        Settings.System.putInt(Phone.app().getContentResolver(), "balance_charge_switch", 1);
        Daemon.changed(hot(62));
        assertNotNull(Daemon.notification(2105));
        // At level 100 the prompt is cancelled even though the board is still hot.
        Daemon.changed(hot(100));
        assertNull(Daemon.notification(2105));
    }
}

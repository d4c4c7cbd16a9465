/*
 * Checks that reverse wireless charging is switched off for each condition that should end it,
 * with a wireless-charge-capable device booted at a normal battery reading. Each case re-enables
 * charging through turnOn, sends a battery broadcast that differs from the normal (60, 0, 300) in
 * one value, and checks the result through assertTurnedOffWith. A first value of 15 expects the
 * low-battery title, a third value of 450 the high-temperature title, and a second value of 4 the
 * exception title. The last case checks the power-save broadcast.
 */
package power.wireless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;
import com.vivo.talvebex.battery.Daemon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reverse wireless charging is turned off on each of its conditions, from the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ReverseWirelessChargeTest {
    @After
    public void stop() {
        Phone.shutdown();
    }

    /** The user turns reverse wireless charging on, as the settings switch does. */
    private static void turnOn() {
        SystemProperties.set("sys.vivo.enable_reverse_wireless_charge", "1");
        Settings.System.putInt(Phone.app().getContentResolver(), "KEY_REVERSE_WIRELESS_CHARGE", 1);
        Daemon.idle("power-saving-bg");
    }

    /**
     * A turn-off must show in three places: the setting, the system property back at "0", and
     * notification 2103 titled with textId. The setting is read with a default of -1, so a missing
     * key fails here instead of passing as 0.
     */
    private static void assertTurnedOffWith(int textId) {
        assertEquals(0, Settings.System.getInt(Phone.app().getContentResolver(), "KEY_REVERSE_WIRELESS_CHARGE", -1));
        assertEquals("0", SystemProperties.get("sys.vivo.enable_reverse_wireless_charge"));
        Notification n = Daemon.notification(2103);
        assertNotNull(n);
        assertEquals(Daemon.text(textId), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void eachConditionTurnsReverseChargingOffAndPosts2103() {
        Daemon.setUp(Daemon.battery(60, 0, 300), "persist.vivo.wireless_charge_support", "true");
        Daemon.boot();

        // Each case re-enables charging because the case before it left charging off; without
        // this, a later assertion could pass on an earlier turn-off.
        turnOn();
        Daemon.changed(Daemon.battery(15, 0, 300).putExtra("reverse_wireless_chg_state", 1));
        assertTurnedOffWith(R.string.stop_wireless_charge_low_bat);

        turnOn();
        Daemon.changed(Daemon.battery(60, 0, 450).putExtra("reverse_wireless_chg_state", 1));
        assertTurnedOffWith(R.string.stop_wireless_charge_hight_tempr);

        turnOn();
        // Unlike the other cases, this broadcast has no reverse_wireless_chg_state extra, so the
        // second value 4 alone must cause the exception turn-off.
        Daemon.changed(Daemon.battery(60, 4, 300));
        assertTurnedOffWith(R.string.stop_wireless_charge_exception);

        turnOn();
        Daemon.changed(Daemon.battery(60, 0, 300).putExtra("reverse_wireless_chg_state", 1));
        // A normal battery reading must leave the setting at 1, so the 0 checked below can only
        // come from the power-save broadcast.
        assertEquals(1, Settings.System.getInt(Phone.app().getContentResolver(), "KEY_REVERSE_WIRELESS_CHARGE", -1));
        shadowOf((PowerManager) Phone.app().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        Daemon.send(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        assertEquals(0, Settings.System.getInt(Phone.app().getContentResolver(), "KEY_REVERSE_WIRELESS_CHARGE", -1));
    }
}

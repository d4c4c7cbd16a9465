/*
 * Tests the last-power reserve as it follows battery changes and screen broadcasts after a boot.
 * bootWithLastPower sets the level and ROM property, turns the reserve on with threshold 5 in
 * secure settings, and only then boots. Later steps go through Daemon battery changes and
 * broadcasts, the alarm manager shadow and the power-bg1 worker. Results are read from started
 * services, broadcasts, Wi-Fi state and a preference.
 */
package power.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.battery.Daemon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.util.PrefManager;

/** The last-power reserve, from the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LastPowerServiceTest {
    private static void bootWithLastPower(int level) {
        Daemon.setUp(Daemon.battery(level, 0, 300), "ro.vivo.rom.version", "rom_14.0");
        Settings.Secure.putInt(Phone.app().getContentResolver(), "last_power_enter_switch", 1);
        Settings.Secure.putInt(Phone.app().getContentResolver(), "last_power_enter_switch_value", 5);
        Daemon.boot();
    }

    @After
    public void stop() {
        Phone.shutdown();
    }

    @Test
    public void reachingTheThresholdEntersSuperPowerSaveOnce() {
        bootWithLastPower(30);
        // Level 6 is above the threshold 5, so nothing starts yet.
        Daemon.changed(Daemon.battery(6, 0, 300));
        assertTrue(Phone.startedElsewhere.isEmpty());
        // At 5, the super power save service is started with start_auto and a start broadcast is
        // sent.
        Daemon.changed(Daemon.battery(5, 0, 300));
        assertEquals(1, Phone.startedElsewhere.size());
        Intent sps = Phone.startedElsewhere.get(0);
        assertEquals("intent.action.SUPER_POWER_SAVE_SERVICE", sps.getAction());
        assertEquals("com.bbk.SuperPowerSave", sps.getPackage());
        assertEquals("start_auto", sps.getStringExtra("service_action"));
        assertTrue(shadowOf(Phone.app()).getBroadcastIntents().stream().anyMatch(i ->
                "intent.action.super_power_save".equals(i.getAction()) && "start".equals(i.getStringExtra("sps_action"))));
        // Falling further to 4 starts nothing more; the count stays at 1.
        Daemon.changed(Daemon.battery(4, 0, 300));
        assertEquals(1, Phone.startedElsewhere.size());
    }

    @Test
    public void radiosGoOffFiveMinutesAfterScreenOffInSuperPowerSaveAndComeBack() {
        bootWithLastPower(30);
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        // With super power save marked on, screen off schedules the radio shutdown.
        SystemProperties.set("sys.super_power_save", "on");

        Daemon.send(Intent.ACTION_SCREEN_OFF);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The alarm is set 300000 ms (five minutes) ahead; the lower bound allows 10 s for time
        // spent since it was set.
        assertTrue(String.valueOf(delay), delay > 290_000 && delay <= 300_000);
        assertTrue(wifi.isWifiEnabled());

        alarms.fireAlarm(alarm);
        // The radios are switched off on the power-bg1 worker, so that worker is run before Wi-Fi
        // is checked.
        Daemon.idle("power-bg1");
        assertFalse(wifi.isWifiEnabled());
        // The preference records which radios were closed; screen on uses it to restore them and
        // then resets it to 0.
        assertEquals(0x11, PrefManager.getInt(Phone.app(), "persist_sps_net_close", 0, "systemValues"));

        Daemon.send(Intent.ACTION_SCREEN_ON);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(0, PrefManager.getInt(Phone.app(), "persist_sps_net_close", -1, "systemValues"));
    }

    @Test
    public void leavingSuperPowerSaveClearsTheRadiosRecordSoARebootLeavesWifiOff() {
        bootWithLastPower(30);
        WifiManager wifi = (WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(true);
        SystemProperties.set("sys.super_power_save", "on");
        Daemon.send(Intent.ACTION_SCREEN_OFF);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Daemon.idle("power-bg1");
        assertFalse(wifi.isWifiEnabled());

        SystemProperties.set("sys.super_power_save", "off");
        // Leaving super power save restores Wi-Fi and clears the record at once, without waiting
        // for screen on.
        Phone.broadcast(new Intent("intent.action.super_power_save_send").putExtra("sps_action", "exited"));
        assertTrue(wifi.isWifiEnabled());
        assertEquals(0, PrefManager.getInt(Phone.app(), "persist_sps_net_close", -1, "systemValues"));

        wifi.setWifiEnabled(false);
        Phone.shutdown();
        bootWithLastPower(30);
        // With the record cleared, the new boot has nothing to restore, so Wi-Fi that was turned
        // off by hand stays off.
        assertFalse(wifi.isWifiEnabled());
    }
}

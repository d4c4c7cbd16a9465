/*
 * Tests boot the battery daemon through Daemon with chosen system properties, then read which
 * actions its one receiver listens for. They also check that power broadcasts and a settings
 * change reach the daemon's static state. Phone.shutdown runs after each test so no service
 * carries over.
 */
package com.vivo.talvebex.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.vivo.talvebex.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import app.util.VivoDataUtils;

/** The daemon picks its sub-services and hands each broadcast on, from the boot broadcast. */
@RunWith(RobolectricTestRunner.class)
public class BatteryDaemonServiceTest {
    @After
    public void stop() {
        Phone.shutdown();
    }

    /** The filters of the receivers the daemon registered. */
    private static List<IntentFilter> daemonFilters(BatteryDaemonService daemon) {
        List<IntentFilter> filters = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(Phone.app()).getRegisteredReceivers()) {
            // Only receivers whose class is nested inside BatteryDaemonService are counted, which
            // leaves out the receivers of other components.
            if (w.broadcastReceiver.getClass().getEnclosingClass() == BatteryDaemonService.class) {
                filters.add(w.intentFilter);
            }
        }
        return filters;
    }

    @Test
    public void bootPicksSubServicesRegistersOneReceiverAndHandsBroadcastsOn() {
        Daemon.setUp(Daemon.battery(50, 0, 300), "ro.vivo.device.type", "flip",
                "persist.vivo.equalizing_charge_support", "1", "persist.vivo.wireless_charge_support", "true");
        // The setting is 1 before boot, so the daemon starts with data reporting enabled.
        Settings.System.putInt(Phone.app().getContentResolver(), "user_experience_improve_plan", 1);
        BatteryDaemonService daemon = Daemon.boot();
        assertNotNull(daemon);

        List<IntentFilter> filters = daemonFilters(daemon);
        // Every chosen sub-service adds its actions to the one shared filter instead of
        // registering a receiver of its own.
        assertEquals(1, filters.size());
        IntentFilter f = filters.get(0);
        assertTrue(f.hasAction("mediatek.intent.action.CHARGER_OVER_VOLTAGE"));      // BatteryWarningService
        assertTrue(f.hasAction(Intent.ACTION_POWER_CONNECTED));                      // PowerSaveService, ChargeStatusHandler
        assertTrue(f.hasAction("android.os.action.POWER_SAVE_MODE_CHANGED"));        // ReverseWirelessCharge
        assertTrue(f.hasAction("com.iqoo.powersaving.fastCharge.hide"));             // FastChargeManager
        assertFalse(f.hasAction("com.iqoo.powersaving.ralsaNo.tmp.closed"));         // no high-temp stop feature
        assertTrue(VivoDataUtils.enabled);

        // isCharging is a static field that follows the connect and disconnect broadcasts.
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        assertTrue(BatteryDaemonService.isCharging);
        Daemon.send(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(BatteryDaemonService.isCharging);

        Settings.System.putInt(Phone.app().getContentResolver(), "user_experience_improve_plan", 0);
        // Phone.idle lets the change to 0 reach the daemon, which turns reporting off.
        Phone.idle();
        assertFalse(VivoDataUtils.enabled);
    }

    @Test
    public void withoutTheVendorMetaDataNoSubServiceIsBuilt() {
        Daemon.setUp(Daemon.battery(50, 0, 300), "persist.vivo.equalizing_charge_support", "1",
                "persist.vivo.wireless_charge_support", "true");
        // Installing these two packages with these meta-data values leaves the daemon's one
        // receiver with no actions at all.
        Phone.install("com.vivo.daemonService", 1, "vivo.daemon.charge.version", 2);
        Phone.install("com.iqoo.powersaving", 1, "vivo.powersave.charge.version", 0);
        BatteryDaemonService daemon = Daemon.boot();
        assertEquals(0, daemonFilters(daemon).get(0).countActions());
    }
}

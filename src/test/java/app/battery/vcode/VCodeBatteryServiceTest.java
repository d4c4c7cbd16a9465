/*
 * Checks that the power-save daemon starts vendor services by package and action. A charger
 * connection starts the report services in two vendor packages, a second connection on the same
 * day starts nothing more, and the masterclear broadcast starts the reset service. Each test
 * registers the vendor services in the shadow package manager before boot, then reads the intents
 * recorded in Phone.startedElsewhere. A vendor service that is not registered is skipped, and the
 * registered ones still start.
 */
package app.battery.vcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.battery.Daemon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** PowerSaveService (VCodeBatteryService) starts the vendor report and reset services. */
@RunWith(RobolectricTestRunner.class)
public class VCodeBatteryServiceTest {
    /** The vendor apps' services, as the phone has them. */
    private static void vendorService(String pkg, String cls, String action) {
        // Registers the component and a filter for its action, so resolving the action finds this
        // service; addServiceIfNotPresent keeps the component from being added twice when it is
        // registered again.
        ShadowPackageManager pm = shadowOf(Phone.app().getPackageManager());
        ComponentName cn = new ComponentName(pkg, cls);
        pm.addServiceIfNotPresent(cn);
        pm.addIntentFilterForService(cn, new IntentFilter(action));
    }

    private static List<String> started() {
        List<String> actions = new ArrayList<>();
        for (Intent i : Phone.startedElsewhere) {
            // Flattens each started intent to "package action service_action", so a missing extra
            // shows as the word null, which the reset check relies on.
            actions.add(i.getPackage() + " " + i.getAction() + " " + i.getStringExtra("service_action"));
        }
        return actions;
    }

    @After
    public void stop() {
        Phone.shutdown();
    }

    @Test
    public void powerConnectedReportsOnceADayAndMasterclearStartsTheReset() throws Exception {
        Daemon.setUp(Daemon.battery(50, 0, 300));
        vendorService("com.iqoo.powersaving", "com.iqoo.powersaving.BatteryReportService",
                "intent.action.BATTERY_POWER_REPORT_SERVICE");
        vendorService("com.iqoo.powersaving", "com.iqoo.powersaving.BatteryResetService",
                "intent.action.BATTERY_POWER_RESET_SERVICE");
        vendorService("com.bbk.SuperPowerSave", "com.bbk.SuperPowerSave.SuperPowerSaveService",
                "intent.action.SUPER_POWER_SAVE_SERVICE");
        Daemon.boot();

        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(List.of("com.iqoo.powersaving intent.action.BATTERY_POWER_REPORT_SERVICE report",
                "com.bbk.SuperPowerSave intent.action.SUPER_POWER_SAVE_SERVICE report"), started());
        // A disconnect and a reconnect within the same day leave the count at 2: the once-a-day
        // rule holds back a second report.
        Daemon.send(Intent.ACTION_POWER_DISCONNECTED);
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(2, started().size());

        Daemon.send("com.bbk.masterclear.restore_settings_cellbroadcast_activate");
        // Index 2 is the third start, after the two reports, and the reset intent carries no
        // service_action extra.
        assertEquals("com.iqoo.powersaving intent.action.BATTERY_POWER_RESET_SERVICE null", started().get(2));
    }

    @Test
    public void aMissingVendorServiceIsSkipped() {
        Daemon.setUp(Daemon.battery(50, 0, 300));
        vendorService("com.bbk.SuperPowerSave", "com.bbk.SuperPowerSave.SuperPowerSaveService",
                "intent.action.SUPER_POWER_SAVE_SERVICE");
        Daemon.boot();
        Daemon.send(Intent.ACTION_POWER_CONNECTED);
        assertEquals(List.of("com.bbk.SuperPowerSave intent.action.SUPER_POWER_SAVE_SERVICE report"), started());
        // The iqoo package's services were never registered, so no intent addressed to that
        // package may appear at all.
        assertTrue(Phone.startedElsewhere.stream().noneMatch(i -> "com.iqoo.powersaving".equals(i.getPackage())));
    }
}

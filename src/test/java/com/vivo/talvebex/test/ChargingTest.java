/*
 * Drives the charger-switch and charge-loop screens in Robolectric by sending battery broadcasts,
 * then checks what they write to the charge-limit node, show in their info text, log and start.
 * Each test boots the phone and opens a screen by its launcher position. It then sends level,
 * status and plug values, and the order of those send calls is the scenario being tested.
 */
package com.vivo.talvebex.test;

import static com.vivo.talvebex.TalveBexTest.battery;
import static com.vivo.talvebex.TalveBexTest.click;
import static com.vivo.talvebex.TalveBexTest.dialog;
import static com.vivo.talvebex.TalveBexTest.launcher;
import static com.vivo.talvebex.Phone.read;
import static com.vivo.talvebex.TalveBexTest.send;
import static com.vivo.talvebex.Phone.settle;
import static com.vivo.talvebex.Phone.write;
import static com.vivo.talvebex.TalveBexTest.text;
import static com.vivo.talvebex.TalveBexTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemProperties;
import android.view.View;

import com.vivo.talvebex.R;
import com.vivo.talvebex.TalveBexTest;

import fuel.recorder.FuelRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The plug/unplug test and the charge/discharge loop, driven by the battery broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {
    /**
     * The tests read this node to see which limit a screen last wrote; 3 and 95 match the loop's
     * percent range shown in the info text.
     */
    private static final String KEEP = "/sys/class/cms_class/keep_chg_soc";
    private static final int CHG = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DIS = BatteryManager.BATTERY_STATUS_DISCHARGING;

    @Before
    public void setUp() throws Exception {
        TalveBexTest.bootPhone();
        // The node is reset after boot so that a value left by an earlier test cannot satisfy the
        // reads below.
        write(KEEP, "0");
    }

    @After
    public void tearDown() {
        TalveBexTest.powerOff();
        // Only the first test turns this property on; clearing it here stops it from reaching the
        // tests that follow.
        SystemProperties.set("persist.vivo.check_fast_charge", "0");
    }

    /**
     * Builds a charging broadcast that also carries an engine value; in the first test, a plug-in
     * with engine 0 followed by engine 1 at the same level is what counts as a success.
     */
    private static Intent engine(int level, int plugged, int engine) {
        Intent i = battery(level, CHG, plugged);
        i.putExtra("engine", engine);
        return i;
    }

    private static Intent started() {
        return org.robolectric.Shadows.shadowOf(com.vivo.talvebex.Phone.app()).peekNextStartedActivity();
    }

    @Test
    public void chargerSwitchCountsPlugSessionsAndLogsFailures() throws Exception {
        SystemProperties.set("persist.vivo.check_fast_charge", "1");
        click(launcher(), 4);
        View w = window(R.id.run);
        assertNotNull(w);
        w.findViewById(R.id.run).performClick();
        // An unplugged broadcast gives the screen a starting state before the first plug-in.
        send(battery(50, DIS, 0));
        // plug in, the fast-charge engine answers at the same level, unplug: a success
        send(engine(50, BatteryManager.BATTERY_PLUGGED_AC, 0));
        send(engine(50, BatteryManager.BATTERY_PLUGGED_AC, 1));
        send(battery(50, DIS, 0));
        // plug in and out at once: a shake error, logged to plug_pull
        send(battery(50, CHG, BatteryManager.BATTERY_PLUGGED_AC));
        send(battery(50, DIS, 0));
        String s = text(w, R.id.info);
        // Two plug-ins were sent, so the total is 2. The quick plug and pull is the one shake
        // error, and because no time passes between them the insertion time reads 0s.
        assertTrue(s, s.contains("Total count: 2\nSuccess count: 1\n"));
        assertTrue(s, s.contains("Shake err count: 1\nshort insertion time : 0s"));
        List<String> csv = TalveBexTest.log("plug_pull");
        assertEquals("time,total,success,fgerr,shakeerr,reason", csv.get(0));
        // The last CSV row follows the header's columns: total 2, success 1, fgerr 0, shakeerr 1,
        // then the reason text.
        assertTrue(csv.toString(), csv.get(csv.size() - 1).endsWith(",2,1,0,1,short insertion time : 0s"));
    }

    @Test
    public void chargerSwitchCutsAndRestoresChargingWithTheLoopLimits() throws Exception {
        click(launcher(), 4);
        // Level 96 is at or above 95, so the plug-in that follows triggers the cut; the
        // fast-charge property stays off in this test.
        send(battery(96, DIS, 0));
        // at 95 % and more the next plug-in cuts the charger at the lower limit
        send(battery(96, CHG, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals("3", read(KEEP));
        // Once the level has fallen to 5, the node holds the upper limit 95 again.
        send(battery(5, DIS, 0));
        assertEquals("95", read(KEEP));
    }

    @Test
    public void chargingLoopSwitchesChargingAtTheLimits() throws Exception {
        click(launcher(), 5);
        dialog(R.id.enter_interval, "60", R.id.enter);
        // Entering an interval of 60 in the dialog has already started the fuel recorder before
        // the loop screen is used.
        assertTrue(FuelRecorder.getInstance(com.vivo.talvebex.Phone.app()).isRecording());
        View w = window(R.id.set);
        w.findViewById(R.id.run).performClick();
        settle();
        assertEquals("95", read(KEEP));
        send(battery(50, DIS, 0));
        send(battery(95, DIS, 0));
        // Reaching 95 while charging hits the upper limit, so the node gets the lower limit 3 and
        // one charge cycle is counted.
        send(battery(95, CHG, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals("3", read(KEEP));
        // charging cut: the stability app comes to the front; charging back on: it is left for the home screen
        assertEquals("com.into.stability.Run", started().getComponent().getClassName());
        String s = text(w, R.id.info);
        assertTrue(s, s.contains("Percent range: 3%~95%\nCharge cycles: 1\n"));
        assertTrue(s, s.contains("vbat:3950\n"));
        // Falling to the lower limit 3 writes 95 back and brings the home screen forward.
        send(battery(3, DIS, 0));
        assertEquals("95", read(KEEP));
        assertTrue(started().hasCategory(Intent.CATEGORY_HOME));
        // the screen lock taken to switch the charger lets go by itself
        android.os.PowerManager.WakeLock bright = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertEquals("CLbright", org.robolectric.Shadows.shadowOf(bright).getTag());
        assertTrue(bright.isHeld());
        // The lock is released by its own timeout within these 11 s, with no call from the test.
        TalveBexTest.advance(11000);
        assertFalse(bright.isHeld());
    }

    @Test
    public void loopLimitDialogRejectsBadRangesAndKeepsGoodOnes() throws Exception {
        click(launcher(), 5);
        dialog(R.id.enter_interval, "60", R.id.enter);
        View w = window(R.id.set);
        w.findViewById(R.id.set).performClick();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.lower_capacity)).setText("60");
        dialog(R.id.upper_capacity, "40", R.id.enter);
        w.findViewById(R.id.set).performClick();
        d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.lower_capacity)).setText("20");
        dialog(R.id.upper_capacity, "40", R.id.enter);
        w.findViewById(R.id.run).performClick();
        settle();
        // level 50 is above the upper limit 40: the run starts by discharging to 20
        assertEquals("20", read(KEEP));
        send(battery(50, DIS, 0));
        assertTrue(text(w, R.id.info).contains("Percent range: 20%~40%"));
    }
}

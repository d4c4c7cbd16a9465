/*
 * Tests drive BatteryWarningService with charger and battery fault broadcasts, power connect and
 * disconnect, user-present and battery changes. They check the dialogs it shows, the notifications
 * it posts by id, and the broadcasts it raises after polling the health status node. Each test
 * boots its own phone. After each test the charger is unplugged and the phone is shut down, so no
 * dialog state carries over. Helpers find showing AlertDialogs by title, press a button and then
 * idle the main looper, and write node files.
 */
package com.vivo.talvebex.battery.batterywarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The daemon's BatteryWarningService, from the boot broadcast on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class BatteryWarningServiceTest {
    /**
     * Prefix of the fault actions, for example MTK + "CHARGER_OVER_VOLTAGE".
     */
    private static final String MTK = "mediatek.intent.action.";
    /**
     * The service polls this file, and each value is a set of fault bits.
     */
    private static final String STATUS_NODE = "/sys/class/cms_class/health_status";

    private static void boot() {
        Phone.setUp();
        Phone.boot();
    }

    private static void send(String action) {
        Phone.broadcast(new Intent(action));
    }

    @After
    public void unplugAndStop() {
        send(Intent.ACTION_POWER_DISCONNECTED);
        Phone.shutdown();
    }

    /** Titles of the fault dialogs on screen. */
    private static List<String> dialogs() {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, and their titles form the failure message when an
            // assertion fails.
            if (d.isShowing() && d instanceof AlertDialog) {
                titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
            }
        }
        return titles;
    }

    private static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling runs whatever the button's handler posted, such as the notification that takes
        // the dialog's place.
        Phone.idle();
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static String text(int res) {
        return Phone.app().getString(res);
    }

    private static void write(String path, String value) throws IOException {
        // Parent directories are created because /sys/class paths do not exist on the test
        // filesystem. FileWriter replaces the content, and a newline is added as a node would end.
        new File(path).getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(path)) {
            w.write(value + "\n");
        }
    }

    private static boolean broadcastSent(String action) {
        // A copy is iterated because the poll runs on another thread and may add intents during
        // the loop.
        for (Intent i : new ArrayList<>(shadowOf(Phone.app()).getBroadcastIntents())) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the next 8 s poll of the status node to raise the action, then delivers it. */
    private static void awaitPoll(String action) throws InterruptedException {
        // The wait is up to 120 times 100 ms, which is 12 s and longer than one 8 s poll. It ends
        // as soon as the action appears.
        for (int i = 0; i < 120 && !broadcastSent(action); i++) {
            Thread.sleep(100);
        }
        assertTrue(action + " raised by the poll", broadcastSent(action));
        Phone.idle();
    }

    @Test
    public void chargerFaultBroadcastShowsItsDialog() {
        boot();
        // The charger is connected first, because the fault dialogs are checked only while plugged
        // in.
        send(Intent.ACTION_POWER_CONNECTED);
        send(MTK + "CHARGER_OVER_VOLTAGE");
        AlertDialog d = dialog(text(R.string.title_charger_over_voltage));
        assertNotNull(dialogs().toString(), d);
        assertEquals(text(R.string.msg_charger_over_voltage), String.valueOf(shadowOf(d).getMessage()));
    }

    @Test
    public void polledStatusNodeRaisesEachFaultThenOk() throws Exception {
        boot();
        send(Intent.ACTION_POWER_CONNECTED);
        try {
            write(STATUS_NODE, "5"); // bits 0 and 2: charger over-voltage, over-current
            // The wait is only for over-current, and over-voltage is expected from the same poll.
            awaitPoll(MTK + "OVER_CURRENT_PROTECTION");
            assertTrue(broadcastSent(MTK + "CHARGER_OVER_VOLTAGE"));
            assertFalse(broadcastSent(MTK + "BATTER_OVER_TEMPERATURE"));
            assertFalse(broadcastSent(MTK + "CHARGER_AND_BATTERY_OK"));
            assertNotNull(dialogs().toString(), dialog(text(R.string.title_charger_over_voltage)));
            assertNotNull(dialogs().toString(), dialog(text(R.string.title_over_current_protection)));
        } finally {
            // The node goes back to 0 even if an assertion failed, and the next poll must then
            // raise the all-OK action.
            write(STATUS_NODE, "0");
        }
        awaitPoll(MTK + "CHARGER_AND_BATTERY_OK");
    }

    @Test
    public void lockedAlertsWaitForUserPresentAndAllShow() {
        boot();
        KeyguardManager km = (KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the keyguard report a locked screen.
        shadowOf(km).setinRestrictedInputMode(true);
        send(Intent.ACTION_POWER_CONNECTED);
        send(MTK + "SAFETY_TIMER_TIMEOUT");
        send(MTK + "BATTER_TEMPERATURE_TOO_LOW");
        // While locked, no dialog shows. Safety-timer posts ongoing notification 9476, and low
        // temperature posts 9479 with its message as the title.
        assertTrue(dialogs().toString(), dialogs().isEmpty());
        assertTrue((notification(9476).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(text(R.string.msg_battery_low_stop), notification(9479).extras.getString(Notification.EXTRA_TITLE));

        shadowOf(km).setinRestrictedInputMode(false);
        // After unlock, USER_PRESENT shows every alert that was held back, not only the last one.
        send(Intent.ACTION_USER_PRESENT);
        assertNotNull(dialogs().toString(), dialog(text(R.string.msg_safety_timer_timeout)));
        assertNotNull(dialogs().toString(), dialog(text(R.string.msg_battery_low_stop)));
    }

    @Test
    public void okClearsTheNotificationAndRearmsUnplugDismissesAndMutes() {
        boot();
        send(Intent.ACTION_POWER_CONNECTED);
        send(MTK + "CHARGER_OVER_VOLTAGE");
        press(dialog(text(R.string.title_charger_over_voltage)), AlertDialog.BUTTON_NEUTRAL);
        // the dismissed dialog hands over to an ongoing notification and stays away
        Notification n = notification(9481);
        assertEquals(text(R.string.msg_charger_over_voltage), n.extras.getString(Notification.EXTRA_TITLE));
        send(MTK + "CHARGER_OVER_VOLTAGE");
        // Once dismissed, a repeated over-voltage fault shows no new dialog while notification
        // 9481 stands.
        assertTrue(dialogs().toString(), dialogs().isEmpty());

        // The all-OK action removes the notification, so the same fault shows its dialog again.
        send(MTK + "CHARGER_AND_BATTERY_OK");
        assertNull(notification(9481));
        send(MTK + "CHARGER_OVER_VOLTAGE");
        assertNotNull(dialog(text(R.string.title_charger_over_voltage)));

        // Unplugging closes the open dialog, and faults arriving while unplugged show nothing.
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertTrue(dialogs().toString(), dialogs().isEmpty());
        send(MTK + "OVER_CURRENT_PROTECTION");
        assertTrue(dialogs().toString(), dialogs().isEmpty());
    }

    @Test
    public void waterTriggerAndNotOriginalAfterTemperatureOffset() {
        boot();
        send(Intent.ACTION_POWER_CONNECTED);
        send(MTK + "BATTER_CHARGING_USBID_WATER_TRIGGER");
        assertNotNull(dialogs().toString(), dialog(text(R.string.msg_battery_usb_water)));

        send(MTK + "BATTER_TEMPERATURE_OFFSET");
        AlertDialog offset = dialog(text(R.string.title_battery_temperature_offset));
        assertNotNull(dialogs().toString(), offset);
        // The temperature-offset dialog is dismissed before the not-original fault, which then
        // shows its own dialog.
        press(offset, AlertDialog.BUTTON_NEUTRAL);
        send(MTK + "BATTER_NOT_ORIGINAL");
        AlertDialog notOriginal = dialog(text(R.string.msg_battery_uncharge));
        assertNotNull(dialogs().toString(), notOriginal);
        press(notOriginal, AlertDialog.BUTTON_NEUTRAL);
    }

    @Test
    public void otgLowBatteryDialogWhenLevelStepsOntoFour() throws Exception {
        String otg = "/sys/class/usb_otg/otg_mode";
        // The OTG state and switch paths come from properties, and the state file reads "host" so
        // the low-battery check applies.
        SystemProperties.set("ftfeature.otg_mode_state_path", otg);
        SystemProperties.set("ftfeature.otg_mode_switch_path", "/sys/class/usb_otg/host_mode");
        write(otg, "host");
        try {
            boot();
            // Level 5 shows nothing, and the dialog appears only when the level steps onto 4.
            Phone.broadcast(battery(5, 0));
            assertNull(dialog(text(R.string.vivo_otg_low_battery_tip)));
            Phone.broadcast(battery(4, 0));
            AlertDialog d = dialog(text(R.string.vivo_otg_low_battery_tip));
            assertNotNull(dialogs().toString(), d);
            press(d, AlertDialog.BUTTON_POSITIVE);
        } finally {
            // The state file is set back to "none" even if an assertion failed.
            write(otg, "none");
        }
    }

    @Test
    public void badChargerDialogOnTheTwoModels() throws Exception {
        SystemProperties.set("ro.product.model.bbk", "PD1303");
        String avg = "/sys/class/power_supply/battery/charge_avg";
        boot();
        try {
            // With charge_avg at 1 and plugged 2, the model set above gets the charging-exception
            // dialog. The same broadcast with 0 closes it.
            write(avg, "1");
            Phone.broadcast(battery(60, 2));
            AlertDialog d = dialog(text(R.string.title_battery_charging_exception));
            assertNotNull(dialogs().toString(), d);
            assertEquals(text(R.string.bad_charger_noti), String.valueOf(shadowOf(d).getMessage()));
            write(avg, "0");
            Phone.broadcast(battery(60, 2));
            assertFalse(d.isShowing());
        } finally {
            new File(avg).delete();
        }
    }

    @Test
    public void overTemperatureClearedWithinFiveSecondsStaysCleared() {
        boot();
        send(Intent.ACTION_POWER_CONNECTED);
        // Over-temperature posts notification 13574.
        send(MTK + "BATTER_OVER_TEMPERATURE");
        assertNotNull(notification(13574));
        send(MTK + "CHARGER_AND_BATTERY_OK");
        // The all-OK action comes at once, and 6 s of main-looper time passes so that any delayed
        // posting would have run, yet neither 9477 nor 13574 stays posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(notification(9477));
        assertNull(notification(13574));
    }

    private static Intent battery(int level, int plugged) {
        // Status 3 is BatteryManager.BATTERY_STATUS_DISCHARGING. No scale is set, unlike the
        // broadcasts in TalveBexTest.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("plugged", plugged).putExtra("status", 3);
    }
}

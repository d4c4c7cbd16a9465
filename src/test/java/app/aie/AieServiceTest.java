package app.aie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.aisdk.AISdkManager;
import com.vivo.talvebex.Phone;
import com.vivo.talvebex.battery.BatteryDaemonService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Smart charging from the boot start: daemon → AieService → the AI SDK stand-in → the listeners. */
@RunWith(RobolectricTestRunner.class)
public class AieServiceTest {
    private static final File KEEP_SOC = new File("/sys/class/cms_class/keep_soc");
    private static final String HELD = "vote:0:100,3:80";
    private static final String FREE = "vote:0:100";
    private static final long HOUR = 3600_000L;
    private TimeZone zone;
    private byte[] node;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        node = Files.readAllBytes(KEEP_SOC.toPath());
        Files.write(KEEP_SOC.toPath(), FREE.getBytes(StandardCharsets.UTF_8));
        SystemProperties.set("persist.vivo.ai_charge_support", "1");
        Phone.setUp();
        AISdkManager.setHabits(-1L, false);
    }

    @After
    public void tearDown() throws Exception {
        Phone.shutdown();
        TimeZone.setDefault(zone);
        Files.write(KEEP_SOC.toPath(), node);
        AISdkManager.setHabits(-1L, false);
    }

    /** Puts the phone's local time at hour:minute (the clock's zone), so the day/night windows can be chosen. */
    private static void at(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offset = hour * 60 + minute - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        offset = ((offset % 1440) + 1440) % 1440;
        if (offset > 720) {
            offset -= 1440;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
                Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Plays the charger driver: takes the command written to keep_soc and shows the votes it now holds. */
    private static String driver() throws Exception {
        String cmd = node().trim();
        if (cmd.equals("3 80")) {
            Files.write(KEEP_SOC.toPath(), HELD.getBytes(StandardCharsets.UTF_8));
        } else if (cmd.equals("3 0")) {
            Files.write(KEEP_SOC.toPath(), FREE.getBytes(StandardCharsets.UTF_8));
        }
        return cmd;
    }

    private static String node() throws Exception {
        return new String(Files.readAllBytes(KEEP_SOC.toPath()), StandardCharsets.UTF_8);
    }

    private static void send(Intent intent) throws Exception {
        Phone.broadcast(intent);
        driver();
    }

    private static void plugged(int plugType, int level) throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugType).putExtra("level", level)
                .putExtra("scale", 100).putExtra("status", 2);
        Phone.app().sendStickyBroadcast(battery);
        Phone.idle();
        driver();
    }

    private static void pass(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Phone.idle();
        driver();
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void locked(boolean locked) {
        shadowOf((KeyguardManager) Phone.app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    private static int smartSwitch() {
        return Settings.System.getInt(Phone.app().getContentResolver(), "optimize_charge_switch", -1);
    }

    @SuppressWarnings("unchecked")
    private static boolean aieInDaemon() throws Exception {
        BatteryDaemonService daemon = Phone.service(BatteryDaemonService.class);
        Field f = BatteryDaemonService.class.getDeclaredField("mServices");
        f.setAccessible(true);
        for (Object s : (List<Object>) f.get(daemon)) {
            if (s instanceof AieService) {
                return true;
            }
        }
        return false;
    }

    /** Night: prediction taken on plug-in; at 80% charging is held, the prompt and the resume follow. */
    private static long nightPause(int hour, long unplugIn) throws Exception {
        at(hour, 0);
        long unplug = System.currentTimeMillis() + unplugIn;
        AISdkManager.setHabits(unplug, false);
        Phone.boot();
        plugged(1, 70);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        pass(65_000);
        plugged(1, 79);
        assertEquals(FREE, node());
        plugged(1, 80);
        return unplug;
    }

    // The SDK start's result routes the daemon's broadcasts to the listeners.
    @Test
    public void sdkStartRoutesBroadcastsToListeners() throws Exception {
        Phone.boot();
        assertTrue(aieInDaemon());
        assertEquals(-1, smartSwitch());
        send(new Intent("com.iqoo.powersaving.ralsaNo.v2.open"));
        assertEquals(1, smartSwitch());
    }

    // Teardown: a daemon destroyed before the SDK's start answers leaves the SDK unbound.
    @Test
    public void daemonDestroyedBeforeSdkAnswersLeavesSdkUnbound() throws Exception {
        // called directly: the controller's create() would run the looper, and with it the SDK's answer
        BatteryDaemonService daemon = Robolectric.buildService(BatteryDaemonService.class).get();
        daemon.onCreate();
        daemon.onDestroy();
        Phone.idle();
        assertNull(AISdkManager.useAwareness());
    }

    // Error path: no AI engine on the phone → init fails twice → AieService leaves the daemon.
    @Test
    public void failedSdkStartLeavesDaemon() throws Exception {
        shadowOf(Phone.app().getPackageManager()).removePackage(AISdkManager.ENGINE_PACKAGE);
        Phone.boot();
        assertFalse(aieInDaemon());
        send(new Intent("com.iqoo.powersaving.ralsaNo.v2.open"));
        assertEquals(-1, smartSwitch());
    }

    // Locked at night → keep_soc "3 80", ongoing 2202; an earlier alarm moves the resume; TIME_TICK resumes.
    @Test
    public void nightSmartChargeHoldsAt80AndResumes() throws Exception {
        locked(true);
        long unplug = nightPause(1, 3 * HOUR);
        assertEquals(HELD, node());
        pass(1000);
        Notification n = notification(2202);
        assertNotNull(n);
        assertTrue(text(n), text(n).contains(new SimpleDateFormat("h:mm").format(unplug)));

        long alarm = System.currentTimeMillis() + HOUR + 1500;
        Settings.System.putLong(Phone.app().getContentResolver(), "alert_time", alarm);
        send(new Intent("android.intent.action.ALARM_CHANGED"));
        assertTrue(text(notification(2202)).contains(new SimpleDateFormat("h:mm").format(alarm)));
        send(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals(HELD, node());

        Thread.sleep(1600);
        Phone.broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals("3 0", driver());
        assertNull(notification(2202));
    }

    // The driver may list the hold vote first ("vote:3:80"); it still counts as held, so the prompt shows.
    @Test
    public void nightHoldListedFirstStillShowsPrompt() throws Exception {
        locked(true);
        nightPause(1, 3 * HOUR);
        Files.write(KEEP_SOC.toPath(), "vote:3:80".getBytes(StandardCharsets.UTF_8));
        pass(1000);
        assertNotNull(notification(2202));
    }

    // Unlocked: the prompt is a dialog; its "charge now" resumes charging.
    @Test
    public void nightPromptUnlockedIsDialogAndChargeNowResumes() throws Exception {
        nightPause(0, 5 * HOUR);
        pass(1000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNull(notification(2202));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("3 0", driver());
    }

    // Rules: USB charging and a predicted unplug outside 00:00-07:00 never pause; unplugging
    // while held resets (locked: the unplug notice replaces the prompt).
    @Test
    public void nightRulesUsbAndLateUnplugNeverPauseUnplugResets() throws Exception {
        at(1, 0);
        AISdkManager.setHabits(System.currentTimeMillis() + 2 * HOUR, false);
        Phone.boot();
        plugged(2, 70);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        pass(65_000);
        plugged(2, 85);
        assertEquals(FREE, driver());

        Phone.shutdown();
        Phone.setUp();
        nightPause(1, 7 * HOUR + 120_000); // unplug 08:02
        assertEquals(FREE, driver());

        Phone.shutdown();
        Phone.setUp();
        locked(true);
        nightPause(1, 2 * HOUR);
        pass(1000);
        assertNotNull(notification(2202));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals(FREE, node());
        assertTrue(text(notification(2202)).contains("80"));
        assertEquals(0, Settings.System.getInt(Phone.app().getContentResolver(), "optimize_charge_stop_battery", -1));
    }

    private static void dayLongCharge(boolean longCharge) throws Exception {
        at(10, 0);
        AISdkManager.setHabits(System.currentTimeMillis() + 8 * HOUR, longCharge);
        Phone.boot();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        plugged(1, 80);
    }

    // A habitual long charger at 80% by day is held, told by 2104; its "charge now" resumes.
    @Test
    public void dayLongChargeHoldsAt80AndChargeNowResumes() throws Exception {
        dayLongCharge(true);
        assertEquals(HELD, node());
        Notification n = notification(2104);
        assertNotNull(n);
        assertEquals("com.iqoo.powersaving.ralsaNo.open", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        n.actions[0].actionIntent.send();
        Phone.idle();
        assertEquals("3 0", driver());
        assertNull(notification(2104));
    }

    // Rule: the engine's "not a long charger" verdict leaves charging alone.
    @Test
    public void dayShortChargerIsNotHeld() throws Exception {
        dayLongCharge(false);
        assertEquals(FREE, driver());
        assertNull(notification(2104));
    }

    // Rule: each plug-in re-checks after a minute; the third "charge now" in a day ends the pauses for that day.
    @Test
    public void dayThirdChargeNowEndsPausesForTheDay() throws Exception {
        dayLongCharge(true);
        for (int i = 0; i < 3; i++) {
            assertEquals("pause " + i, HELD, node());
            notification(2104).actions[0].actionIntent.send();
            Phone.idle();
            assertEquals("3 0", driver());
            send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            send(new Intent(Intent.ACTION_POWER_CONNECTED));
            pass(61_000);
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
            Phone.idle();
            driver();
        }
        assertEquals(FREE, driver());
        assertNull(notification(2104));
    }
}

package ralsano;

import static com.vivo.talvebex.Phone.read;
import static com.vivo.talvebex.Phone.write;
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
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;

import com.vivo.aisdk.AISdkManager;
import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.talvebex.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import app.util.CommonUtils;

/**
 * Smart charging on the AI products (ralsano.RalsaNoService and its strategies), from the boot
 * broadcast through the daemon's AieService on the stand-in phone. Its own sandbox (the extra instrumented
 * package names nothing): CommonUtils reads the product model once per class loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "aiproduct.sandbox.")
public class RalsaNoServiceTest {
    private static final String KEEP_SOC = "/sys/class/cms_class/keep_soc";
    private static final String RATE_MODE = "/sys/class/cms_class/ai_charge_rate_mode";
    private static final long HOUR = 3600_000L;
    private TimeZone zone;

    @Before
    public void phone() throws Exception {
        zone = TimeZone.getDefault();
        SystemProperties.set("ro.vivo.product.model", "PD2203");
        SystemProperties.set("persist.vivo.ai_charge_support", "1");
        SystemProperties.set("persist.vivo.ai_charge_rate_support", "1");
        write(KEEP_SOC, "vote:");
        write(RATE_MODE, "0");
        AISdkManager.setHabits(-1, false);
        ((ThreadPoolExecutor) CommonUtils.executor).prestartAllCoreThreads();
        Phone.setUp();
    }

    @After
    public void unplugAndStop() throws Exception {
        plug(50, 0);
        send(Intent.ACTION_POWER_DISCONNECTED);
        Phone.shutdown();
        TimeZone.setDefault(zone);
        write(KEEP_SOC, "vote:\n");
        write(RATE_MODE, "0\n");
    }

    // ---- the phone around the app ----

    /** Moves the local clock (by the time zone) so that it reads hour:minute now. */
    private static void at(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        int offset = Math.floorMod(hour * 60 + minute - now + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Epoch ms of the next local hour:minute. */
    private static long next(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DATE, 1);
        }
        return c.getTimeInMillis();
    }

    /** The charger driver lists vote 3 once it holds the charge at 80%. */
    private static void driverHolds() throws Exception {
        assertEquals("3 80", read(KEEP_SOC));
        write(KEEP_SOC, "vote:1:100,3:80");
    }

    private static void send(String action) {
        Phone.broadcast(new Intent(action));
        settle();
    }

    /** The sticky battery state, as the system broadcasts it. */
    private static void plug(int level, int plugged) {
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged != 0 ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
        Phone.idle();
        settle();
    }

    private static void screen(boolean on, boolean locked) {
        Context app = Phone.app();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    /** Lets the main looper and the app's executor run until both are quiet. With its worker threads started,
     *  each task waits in the queue until a worker takes it. */
    private static void settle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) CommonUtils.executor;
        executor.prestartAllCoreThreads();
        for (int i = 0; i < 4; i++) {
            Phone.idle();
            long end = System.currentTimeMillis() + 5000;
            for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
                quiet = executor.getActiveCount() == 0 && executor.getQueue().isEmpty() ? quiet + 1 : 0;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        Phone.idle();
    }

    private static void later(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Boots the AI product and plugs in; after the minute's delay the strategy request goes out. */
    private static void bootAndPlug(int level) {
        Phone.boot();
        plug(level, BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_POWER_CONNECTED);
        later(61);
    }

    private static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static void tap(Notification n) throws Exception {
        n.actions[0].actionIntent.send();
        Phone.idle();
        settle();
    }

    /** One plug-in on the long-charge day: true if charging was held, then "charge now" is tapped and unplugged. */
    private static boolean longHold() throws Exception {
        plug(85, BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_POWER_CONNECTED);
        later(61);
        plug(86, BatteryManager.BATTERY_PLUGGED_AC);
        boolean held = "3 80".equals(read(KEEP_SOC));
        if (held) {
            assertTrue(AwarenessFrame.isChargeDelayed());
            tap(notification(2104));
            assertEquals("3 0", read(KEEP_SOC));
            assertNull(notification(2104));
            assertFalse(AwarenessFrame.isChargeDelayed());
        } else {
            assertNull(notification(2104));
        }
        send(Intent.ACTION_POWER_DISCONNECTED);
        return held;
    }

    private static int setting(String key) {
        return Settings.System.getInt(Phone.app().getContentResolver(), key, -1);
    }

    @Test
    public void aiProductStrategiesHoldAndResumeCharging() throws Exception {
        // Normal (night): at 22:30 the engine predicts an unplug at 06:30; the strategy holds at 80%.
        at(22, 30);
        AISdkManager.setHabits(next(6, 30), false);
        screen(false, true);
        bootAndPlug(85);
        assertEquals("0", read(RATE_MODE));
        plug(86, BatteryManager.BATTERY_PLUGGED_AC);
        driverHolds();
        assertEquals(1, setting("optimize_charge_stop_battery"));
        assertTrue(AwarenessFrame.isChargeDelayed());
        send(Intent.ACTION_SCREEN_ON);
        later(1);
        Notification hold = notification(2202);
        assertNotNull(hold);
        assertTrue(String.valueOf(hold.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("6:30"));
        tap(hold);
        assertEquals("3 0", read(KEEP_SOC));
        assertNull(notification(2202));
        assertEquals(0, setting("optimize_charge_stop_battery"));
        send(Intent.ACTION_POWER_DISCONNECTED);

        // Long (day): at 14:00 the engine names a long charge; the strategy holds at 80% with notification 2104,
        // whose "charge now" resumes. The third "charge now" of the day ends the holds for that day.
        at(14, 0);
        AISdkManager.setHabits(-1, true);
        screen(true, false);
        assertTrue(longHold());
        assertTrue(longHold());
        assertTrue(longHold());
        assertFalse(longHold());

        // Speed (day, 50%): with an unplug five hours away the engine asks for slow charging, done with the
        // screen off; the screen coming on turns it back.
        AISdkManager.setHabits(System.currentTimeMillis() + 5 * HOUR, false);
        plug(50, BatteryManager.BATTERY_PLUGGED_AC);
        send(Intent.ACTION_POWER_CONNECTED);
        later(61);
        screen(false, true);
        plug(51, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("1", read(RATE_MODE));
        screen(true, true);
        send(Intent.ACTION_SCREEN_ON);
        assertEquals("0", read(RATE_MODE));
    }

    // ---- rules ----

    /** The night hold needs a predicted unplug between 00:00 and 07:00 and a charger other than USB, and comes
     *  once a night. */
    @Test
    public void nightHoldOnlyInsideItsWindowOncePerNight() throws Exception {
        at(22, 30);
        AISdkManager.setHabits(next(9, 0), false);
        bootAndPlug(85);
        plug(86, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("3 0", read(KEEP_SOC));
        send(Intent.ACTION_POWER_DISCONNECTED);

        AISdkManager.setHabits(next(6, 30), false);
        plug(85, BatteryManager.BATTERY_PLUGGED_USB);
        send(Intent.ACTION_POWER_CONNECTED);
        later(61);
        plug(86, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("3 0", read(KEEP_SOC));
        send(Intent.ACTION_POWER_DISCONNECTED);

        for (String expected : new String[] {"3 80", "3 0"}) {
            plug(85, BatteryManager.BATTERY_PLUGGED_AC);
            send(Intent.ACTION_POWER_CONNECTED);
            later(61);
            plug(86, BatteryManager.BATTERY_PLUGGED_AC);
            assertEquals(expected, read(KEEP_SOC));
            send(Intent.ACTION_POWER_DISCONNECTED);
        }
    }

    /** Unlocked, the hold is told in a dialog; an alarm before the resume time moves the resume, and the next
     *  TIME_TICK at or after it resumes charging. */
    @Test
    public void earlierAlarmMovesTheResumeAndTheTickResumes() throws Exception {
        at(2, 0);
        AISdkManager.setHabits(next(6, 30), false);
        screen(false, true);
        bootAndPlug(85);
        plug(86, BatteryManager.BATTERY_PLUGGED_AC);
        driverHolds();
        screen(true, false);
        send(Intent.ACTION_SCREEN_ON);
        later(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("6:30"));

        send(Intent.ACTION_TIME_TICK);
        assertEquals("vote:1:100,3:80", read(KEEP_SOC));
        Settings.System.putLong(Phone.app().getContentResolver(), "alert_time", System.currentTimeMillis() + HOUR / 2);
        send("android.intent.action.ALARM_CHANGED");
        assertEquals("vote:1:100,3:80", read(KEEP_SOC));
        send(Intent.ACTION_TIME_TICK);
        assertEquals("3 0", read(KEEP_SOC));
    }

    /** Turning smart charging off during a hold resumes charging and tells the engine. */
    @Test
    public void switchOffDuringHoldResumes() throws Exception {
        at(22, 30);
        AISdkManager.setHabits(next(6, 30), false);
        bootAndPlug(85);
        plug(86, BatteryManager.BATTERY_PLUGGED_AC);
        driverHolds();
        Settings.System.putInt(Phone.app().getContentResolver(), "optimize_charge_switch", 0);
        settle();
        assertEquals("3 0", read(KEEP_SOC));
        assertEquals(0, setting("optimize_charge_stop_battery"));
        assertFalse(AwarenessFrame.isChargeDelayed());
    }

    /** Slow charging comes only above 30% with the screen off, and unplugging ends it. */
    @Test
    public void slowChargingOnlyAbove30WithScreenOff() throws Exception {
        at(14, 0);
        AISdkManager.setHabits(System.currentTimeMillis() + 5 * HOUR, false);
        bootAndPlug(30);
        screen(false, true);
        plug(30, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("0", read(RATE_MODE));
        screen(true, false);
        plug(50, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("0", read(RATE_MODE));
        screen(false, true);
        plug(31, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("1", read(RATE_MODE));
        plug(32, 0);
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals("0", read(RATE_MODE));
    }

    /** By day at 80% or more the plug-in asks for the long-charge mode, not the speed one: no slow charging. */
    @Test
    public void plugInByDayAbove80DoesNotSlowCharging() throws Exception {
        at(14, 0);
        AISdkManager.setHabits(System.currentTimeMillis() + 5 * HOUR, false);
        screen(false, true);
        bootAndPlug(85);
        plug(86, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals("0", read(RATE_MODE));
    }
}

/*
 * Robolectric tests open each row of the TalveBex launcher and check what the row starts: a float
 * window, a screen, a dialog, node writes under TB, or log files in /sdcard/fuel_log. Each test
 * begins with bootPhone, which clears the tools' static singletons by reflection, empties the log
 * directory and boots the service. Each test ends with powerOff, which stops the tools before the
 * services shut down, and then the fuel key is set back to 0. The helpers click a row, turn the
 * next started intent into a built activity, find a float window among the views added to the
 * window manager, fill in a dialog, read the newest log, and move the clock. After every step they
 * call settle so queued work runs before the assertions.
 */
package com.vivo.talvebex;

import static com.vivo.talvebex.Phone.read;
import static com.vivo.talvebex.Phone.settle;
import static com.vivo.talvebex.Phone.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vivo.talvebex.fuelrecord.FuelRecord;
import com.vivo.talvebex.test.BigdataTest;
import com.vivo.talvebex.test.NodeCheckActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The launcher TalveBex and what each of its rows opens, on the device files. */
@RunWith(RobolectricTestRunner.class)
public class TalveBexTest {
    /**
     * Directory of the device nodes that the tests read and write through Phone.read and
     * Phone.write, for example TB + "fex_input".
     */
    static final String TB = "/sys/class/talvebex/";
    /**
     * Names are relative to com.vivo.talvebex, except an entry starting with "fuel", which
     * stopTools loads exactly as written.
     */
    private static final String[] SINGLETONS = {"IoSummary", "FexFifoReader", "FuelNotifier", "test.InfoFloatWindow",
            "test.TopInfoView", "test.ChargerSwitch", "test.ChargingLoop", "test.JunctionTempWindow",
            "test.BatteryCurrentInfo", "test.CurrentLogger", "test.FgDumper", "test.TshellLogger", "test.PmiRegLogger",
            "test.QbgDumpLogger", "fuel.recorder.FuelRecorder"};

    // ---- the phone, shared by the screen tests ----

    /** A phone just booted: the tools' singletons made anew, the service started. */
    public static void bootPhone() {
        // Tools left by an earlier test are stopped and their singletons dropped first, so this
        // boot builds them anew against the new application.
        stopTools();
        Phone.setUp();
        // listFiles gives null when the directory is missing, so that case is treated as an empty
        // directory.
        File[] old = new File("/sdcard/fuel_log").listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        // The boot is followed by settle so the service's startup work has run before a test
        // clicks anything.
        Phone.boot();
        settle();
    }

    /** Stops the tools a test left running and drops the singletons, which outlive a test's application. */
    public static void stopTools() {
        for (String name : SINGLETONS) {
            try {
                // An entry such as "test.ChargerSwitch" becomes
                // com.vivo.talvebex.test.ChargerSwitch, while "fuel.recorder.FuelRecorder" is
                // loaded as written.
                Class<?> c = Class.forName(name.startsWith("fuel") ? name : "com.vivo.talvebex." + name);
                for (Field f : c.getDeclaredFields()) {
                    // Only static fields whose declared type is exactly the class itself are
                    // cleared, that is, the field that holds its singleton instance.
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        Object o = f.get(null);
                        if (o != null) {
                            // The held instance's monitors and logger are stopped before the
                            // reference is dropped, because its threads would otherwise keep
                            // running with nothing to reach them.
                            stopMonitors(o);
                        }
                        f.set(null, null);
                    }
                }
            } catch (Exception e) {
                // Any reflective failure, including a listed class that cannot be found, fails the
                // test instead of leaving a singleton behind.
                throw new AssertionError(e);
            }
        }
        // Loopers on threads named "talvebex_..." are quit so their threads take no queued work
        // into the next test.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().startsWith("talvebex_")) {
                l.quit();
            }
        }
    }

    /** The end of a screen test: the tools stopped, then the services shut down as at power-off. */
    public static void powerOff() {
        // Tools are stopped before Phone.shutdown so their monitors are no longer running when the
        // service goes away.
        stopTools();
        Phone.shutdown();
        settle();
    }

    /**
     * Only fields declared on the object's own class are checked. A running PeriodicMonitor is
     * stopped, and one that is not running is only taken off the service's listeners.
     */
    private static void stopMonitors(Object o) throws Exception {
        for (Field f : o.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            Object v = f.get(o);
            try {
                if (v instanceof PeriodicMonitor && ((PeriodicMonitor) v).getRunning()) {
                    ((PeriodicMonitor) v).stop();
                } else if (v instanceof PeriodicMonitor) {
                    TalveBexService.removeListener((PeriodicMonitor) v);
                }
            } catch (RuntimeException ignored) {
                // The catch is reached only through a call on a PeriodicMonitor, so the cast holds
                // here. A monitor whose stop throws is still taken off the listeners.
                TalveBexService.removeListener((PeriodicMonitor) v);
            }
        }
        // a logger still on is switched off, as its screen would
        for (String on : new String[] {"isRunning", "isEnabled"}) {
            try {
                // Each name is a public no-argument method. When it returns true, stop is invoked,
                // so an object with both methods can get stop twice. Exceptions other than a
                // missing method reach stopTools and fail the test.
                if ((Boolean) o.getClass().getMethod(on).invoke(o)) {
                    o.getClass().getMethod("stop").invoke(o);
                }
            } catch (NoSuchMethodException ignored) {
                // not a logger
            }
        }
    }

    /**
     * The clock moves in steps of at most 500 ms, with a settle after each. advance(1200) steps
     * 500, 500 and 200, while advance(0) does nothing.
     */
    public static void advance(long ms) {
        for (long t = 0; t < ms; t += 500) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.min(500, ms - t)));
            settle();
        }
    }

    public static Activity launcher() {
        // setup takes the activity through create, start and resume, so its list adapter is filled
        // when this returns.
        return Robolectric.buildActivity(TalveBex.class).setup().get();
    }

    /** Clicks a menu row as the user would. */
    public static void click(Activity menu, int row) {
        android.widget.ListView lv = ((TalveBex) menu).getListView();
        // The click goes through the ListView by position, which is the same path a user's tap
        // takes to the activity's item-click handler.
        shadowOf(lv).performItemClick(row);
        settle();
    }

    /** The activity the last click asked for, created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each click can be followed
        // once.
        Intent i = shadowOf(Phone.app()).getNextStartedActivity();
        assertNotNull("no activity started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The activity is built with the started intent, so any extras the launcher put on it
        // reach the screen.
        T a = Robolectric.buildActivity(cls, i).setup().get();
        settle();
        return a;
    }

    /** The float window (a view added to the window manager) holding this view id. */
    public static View window(int id) {
        WindowManager wm = (WindowManager) Phone.app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>(((org.robolectric.shadows.ShadowWindowManagerImpl)
                org.robolectric.shadow.api.Shadow.extract(wm)).getViews());
        // The views are scanned from the last added to the first, so the newest window holding the
        // id is returned. A closed window gives null, which tests use to check that it closed.
        for (int k = views.size() - 1; k >= 0; k--) {
            if (views.get(k).findViewById(id) != null) {
                return views.get(k);
            }
        }
        return null;
    }

    public static String text(View root, int id) {
        // The id must name a TextView inside root, or this throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Types into the last dialog's field and presses its button. */
    public static void dialog(int field, String value, int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing. The field must be an EditText, and the button
        // is clicked directly rather than through a touch.
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(field)).setText(value);
        d.findViewById(button).performClick();
        settle();
    }

    /** The lines of the newest log file of this name in the fixed copy directory /sdcard/fuel_log. */
    public static List<String> log(String name) throws Exception {
        File newest = null;
        File[] files = new File("/sdcard/fuel_log").listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Files match on the prefix name + "_". With >= on lastModified, a later file in the
            // listing wins a tie.
            if (f.getName().startsWith(name + "_") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        // With no matching file the result is an empty list, so callers reading csv.get(0) then
        // fail on the index.
        return newest == null ? new ArrayList<>() : Files.readAllLines(newest.toPath(), StandardCharsets.UTF_8);
    }

    public static Intent battery(int level, int status, int plugged) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Scale 100 makes the level a direct percent, so level 49 means 49%.
        i.putExtra(BatteryManager.EXTRA_SCALE, 100);
        i.putExtra(BatteryManager.EXTRA_STATUS, status);
        i.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        return i;
    }

    public static void send(Intent i) {
        Phone.broadcast(i);
        settle();
    }

    // ---- the tests ----

    @Before
    public void setUp() {
        bootPhone();
    }

    @After
    public void tearDown() {
        powerOff();
        // Several tests set the fuel key to 1. It is put back to 0 only after the phone is off.
        SystemProperties.set("persist.sys.fuel_key", "0");
    }

    private static int rows(Activity a) {
        return ((TalveBex) a).getListAdapter().getCount();
    }

    @Test
    public void menuHasElevenRowsAndTheConfigRowWithFuelKey1() {
        Activity menu = launcher();
        // With key 0 there are 11 rows, and the node-check row is last at index 10.
        assertEquals(11, rows(menu));
        assertEquals(menu.getString(R.string.node_check), ((TalveBex) menu).getListAdapter().getItem(10));
        SystemProperties.set("persist.sys.fuel_key", "1");
        // A new launcher is built after the key is set, and that launcher gains a twelfth row at
        // index 11 for config loading.
        Activity keyed = launcher();
        assertEquals(12, rows(keyed));
        assertEquals(menu.getString(R.string.config_load), ((TalveBex) keyed).getListAdapter().getItem(11));
    }

    @Test
    public void infoWindowListsReadableNodesAndCloses() {
        click(launcher(), 0);
        View w = window(R.id.info);
        assertNotNull(w);
        String info = text(w, R.id.info);
        // Each readable node shows as a "name:value" line, matched here with its newline so that
        // 350 cannot match a longer number.
        assertTrue(info, info.contains("vbat:3950\n") && info.contains("ibat:350\n") && info.contains("tbat:25\n"));
        w.findViewById(R.id.close).performClick();
        settle();
        assertNull(window(R.id.info));
    }

    @Test
    public void topWindowShowsTheBusiestThreads() throws Exception {
        Activity menu = launcher();
        click(menu, 1);
        View w = window(R.id.info);
        assertNotNull(w);
        assertEquals(menu.getString(R.string.top), text(w, R.id.title));
        // Real time passes here instead of clock time. advance then moves the clock 10 s in 20
        // steps so the window refreshes.
        Thread.sleep(500); // the phone's top prints its first frame
        advance(10000);
        String top = text(w, R.id.info);
        // The header line plus more than three lines in all means at least one thread row was
        // shown.
        assertTrue(top, top.contains("PID   TID") && top.split("\n").length > 3);
        w.findViewById(R.id.close).performClick();
        settle();
        assertNull(window(R.id.info));
    }

    private static SetCurrent setCurrent(String input, String inbat, String temp) throws Exception {
        // All four nodes are emptied first so an empty string afterwards means the send wrote
        // nothing.
        for (String n : new String[] {"fex_input", "fex_inbat", "fix_temp", "fex_custom"}) {
            write(TB + n, "");
        }
        click(launcher(), 2);
        SetCurrent s = follow(SetCurrent.class);
        ((EditText) s.findViewById(R.id.input_ma)).setText(input);
        ((EditText) s.findViewById(R.id.inbat_ma)).setText(inbat);
        ((EditText) s.findViewById(R.id.temp_c)).setText(temp);
        s.findViewById(R.id.send).performClick();
        return s;
    }

    @Test
    public void setCurrentWritesTheNodes() throws Exception {
        SystemProperties.set("persist.sys.fuel_key", "1");
        setCurrent("1500", "-800", "45");
        // Valid numbers are written as typed, the negative one included, and fex_custom is set to
        // 1.
        assertEquals("1500", read(TB + "fex_input"));
        assertEquals("-800", read(TB + "fex_inbat"));
        assertEquals("45", read(TB + "fix_temp"));
        assertEquals("1", read(TB + "fex_custom"));
    }

    @Test
    public void setCurrentSendsNoEmptyOrNonNumericFieldAndNothingWithoutKey() throws Exception {
        SystemProperties.set("persist.sys.fuel_key", "1");
        // An empty field, "12a" and a single space are each rejected, so the three value nodes
        // stay empty and fex_custom reads 0.
        setCurrent("", "12a", " ");
        assertEquals("", read(TB + "fex_input"));
        assertEquals("", read(TB + "fex_inbat"));
        assertEquals("", read(TB + "fix_temp"));
        assertEquals("0", read(TB + "fex_custom"));
        // fuel key 0 and no manual_config_available: the send writes nothing at all
        SystemProperties.set("persist.sys.fuel_key", "0");
        // With the key back at 0, even valid values leave every node empty.
        setCurrent("1500", "-800", "45");
        assertEquals("", read(TB + "fex_input"));
        assertEquals("", read(TB + "fex_custom"));
    }

    @Test
    public void fuelRecordWritesCsvRowsPerIntervalWithNotification() throws Exception {
        click(launcher(), 3);
        FuelRecord screen = follow(FuelRecord.class);
        // A 2-second interval is typed into the start dialog.
        dialog(R.id.enter_interval, "2", R.id.enter);
        NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Recording posts notification 100, which the stop button later removes.
        Notification n = shadowOf(nm).getNotification(100);
        assertNotNull(n);
        assertEquals("FuelRecord", shadowOf(n).getContentTitle());
        advance(6000);
        // The prefix "%per_interval" matches only the interval log and not the per-percent one.
        List<String> csv = log("%per_interval");
        assertEquals("time,vbat,ibat,tbat,tboard,vchg,coulomb,soc_ui,soc_raw,fcc,rm,softsoc,iavg,mAh,usetime",
                csv.get(0));
        // baseline, then one row per 2 s interval: ibat 350 mA is the average current
        assertTrue(csv.toString(), csv.size() >= 4);
        String last = csv.get(csv.size() - 1);
        assertTrue(last, last.contains(",3950,350,250,31000,0,2400,50,50,4800,2400,") && last.contains(",350.0,"));
        // The screen's text shows the interval action that produced the rows.
        assertTrue(text(screen.getWindow().getDecorView(), R.id.text).contains("action.interval"));
        // the day's change reaches the recorder through the service
        send(new Intent(Intent.ACTION_DATE_CHANGED));
        assertTrue(text(screen.getWindow().getDecorView(), R.id.text).contains("action.date"));
        // a level change from the service goes to the per-percent file
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // Stepping the level from 50 to 49 ends the time spent at 50%, which becomes the last line
        // of the per-percent log.
        send(battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        List<String> percent = log("%per_percent");
        assertTrue(percent.toString(), percent.get(percent.size() - 1).contains("50% stay "));
        Button b = screen.findViewById(R.id.button);
        // Pressing the button stops recording. The notification is cancelled and the label goes
        // back to the start text.
        b.performClick();
        settle();
        assertNull(shadowOf(nm).getNotification(100));
        assertEquals(screen.getString(R.string.start), b.getText().toString());
    }

    @Test
    public void junctionWindowListsTjunctionNodesAndCameraThermalPaths() {
        click(launcher(), 6);
        View w = window(R.id.info);
        String info = text(w, R.id.info);
        // tboard and primary_board_temp both read 31, so both node names must appear in the
        // window.
        assertTrue(info, info.contains("tbat:25\n") && info.contains("tboard:31\n") && info.contains("primary_board_temp:31\n"));
        // camera_config.xml: module 0 W1M has an existing thermal path, module 1's path is missing
        assertTrue(info, info.contains("0,W1M:38500\n"));
        // The module whose thermal path is missing gets no line at all, not even one with an empty
        // value.
        assertFalse(info, info.contains("F1S"));
    }

    @Test
    public void confirmThenBatteryCurrentWindow() {
        click(launcher(), 7);
        // Row 7 first shows a confirm dialog, and the window opens only after the positive button
        // is pressed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(window(R.id.text));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        View w = window(R.id.text);
        assertNotNull(w);
        String s = text(w, R.id.text);
        // The spacing inside each label is part of the fixed-width layout that the assertions
        // match exactly.
        assertTrue(s, s.contains("Ibat:   350 mA") && s.contains("Vbat:  3950 mV") && s.contains("Tboard:  31"));
        assertTrue(s, s.contains("chg_state=discharging"));
    }

    @Test
    public void bigdataTestShowsReportedEvents() throws Exception {
        click(launcher(), 9);
        BigdataTest screen = follow(BigdataTest.class);
        // running is a static flag set while the screen is active.
        assertTrue(BigdataTest.running);
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // The event is put into fex_access only between the two level changes and emptied
        // afterwards, so it is read at the 50-to-49 step.
        write(TB + "fex_access", "fex_drop:2000350,soc=49\n");
        send(battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        write(TB + "fex_access", "");
        String shown = text(screen.getWindow().getDecorView(), R.id.text);
        assertTrue(shown, shown.contains("A499|10007"));
        // The screen's button clears the event text.
        screen.findViewById(R.id.button).performClick();
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void nodeCheckListsMissingNodesOrAllPresent() throws Exception {
        Activity menu = launcher();
        click(menu, 10);
        NodeCheckActivity all = follow(NodeCheckActivity.class);
        assertEquals("节点都存在", text(all.getWindow().getDecorView(), R.id.text).trim());
        // The node's content is saved first and written back in finally, so later tests still find
        // fix_temp.
        String saved = read(TB + "fix_temp");
        new File(TB + "fix_temp").delete();
        try {
            click(menu, 10);
            NodeCheckActivity missing = follow(NodeCheckActivity.class);
            // Each missing node is listed as its full path, then a comma, then the marker text.
            assertEquals(TB + "fix_temp,节点不存在", text(missing.getWindow().getDecorView(), R.id.text).trim());
        } finally {
            write(TB + "fix_temp", saved);
        }
    }

    @Test
    public void configLoadWritesFexCustomAndParsesTheSdcardFile() throws Exception {
        SystemProperties.set("persist.sys.fuel_key", "1");
        Activity menu = launcher();
        // fex_custom and the XML file are cleared first, so the load is seen writing 7083 even
        // when the file is missing, and the toast names the path.
        write(TB + "fex_custom", "");
        new File("/sdcard/talvebex_uc.xml").delete();
        click(menu, 11);
        assertEquals("7083", read(TB + "fex_custom"));
        assertEquals("/sdcard/talvebex_uc.xml not found!!!", ShadowToast.getTextOfLatestToast());

        // config is emptied so its length counts only the bytes this load writes.
        write(TB + "fex_custom", "");
        write(TB + "config", "");
        write("/sdcard/talvebex_uc.xml", "<CONFIG version=\"9999\"><normal_params>"
                + "<integer name=\"full_drop_seconds\">300</integer></normal_params>"
                + "<driver_params><integer name=\"fcc\">4800</integer></driver_params></CONFIG>");
        try {
            click(menu, 11);
        } finally {
            new File("/sdcard/talvebex_uc.xml").delete();
        }
        // With the file present, one click leaves 7083 twice on the cleared node, against once
        // when the file was missing.
        assertEquals("70837083", read(TB + "fex_custom"));
        // normal params are kept by IoSummary, driver params go to the config node as a 30-byte header record
        assertEquals(300, IoSummary.getInstance(Phone.app()).getParam("full_drop_seconds"));
        assertEquals(30 + 3 + 4, new File(TB + "config").length());
        assertEquals("Configuration is complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void configLoadKeepsAByteNormalParamAsOneByte() throws Exception {
        SystemProperties.set("persist.sys.fuel_key", "1");
        Activity menu = launcher();
        // A value declared as byte must read back as the number 5, the same as an integer param.
        write("/sdcard/talvebex_uc.xml", "<CONFIG version=\"9999\"><normal_params>"
                + "<byte name=\"low_soc\">5</byte></normal_params></CONFIG>");
        try {
            click(menu, 11);
        } finally {
            new File("/sdcard/talvebex_uc.xml").delete();
        }
        assertEquals(5, IoSummary.getInstance(Phone.app()).getParam("low_soc"));
    }

    @Test
    public void infoWindowTitleDragMovesWithoutTogglingAndTapToggles() {
        click(launcher(), 0);
        View title = window(R.id.info).findViewById(R.id.title);
        View info = window(R.id.info).findViewById(R.id.info);
        int shown = info.getVisibility();
        // A drag from x=100 to x=300 moves the window, and afterwards the info view's visibility
        // is unchanged.
        for (int[] a : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_UP, 300}}) {
            // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Here x
            // and y are the same value.
            title.dispatchTouchEvent(MotionEvent.obtain(0, 0, a[0], a[1], a[1], 0));
        }
        settle();
        assertEquals(shown, info.getVisibility());
        // A down and an up at the same point count as a tap, which flips the info view's
        // visibility.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        settle();
        assertTrue(shown != info.getVisibility());
    }
}

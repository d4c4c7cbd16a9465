/*
 * Each test boots the app through `Phone`, feeds it the broadcasts Android would send (battery
 * changes built by `battery()`, screen, date and shutdown, charger faults, custom actions), moves
 * time forward and settles all loopers. It then checks what came out: summary file lines, the
 * fuel-gauge database, vcode events in `EventTransferProxy.events`, collector events and
 * `CloudDataSender` uploads. `Phone.setUp` does not clear those lists, so a test records their
 * size (`mark`) before acting and counts only later entries. Tests that rewrite device nodes
 * restore them in `finally` so the next test reads the usual values.
 */
package com.vivo.talvebex;

import static com.vivo.talvebex.Phone.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.SystemProperties;

import cloud.CloudDataSender;

import com.vivo.analysis.VivoCollectData;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** TalveBexService started at boot, driven by the broadcasts Android sends, on the device files. */
@RunWith(RobolectricTestRunner.class)
public class TalveBexServiceTest {
    /**
     * One line is appended per recorded battery state, starting "v1t0:" and then the level, status
     * and plug fields. Because the file outlives a test, the tests compare line counts rather than
     * assume it starts empty.
     */
    private static final File SUMMARY = new File("/data/vlog/1501/1501_1");
    /**
     * Directory of the nodes the app reads. "data" holds the comma-separated charge values;
     * "fex_access" holds the fuel-gauge exception line.
     */
    private static final String NODE = "/sys/class/talvebex/";

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @After
    public void tearDown() {
        Phone.shutdown();
        settle();
    }

    /**
     * Moves only Robolectric's clock, then settles so looper work scheduled within that span runs;
     * for example, `advance(10000)` lets one 10 s fuel-gauge sample fire. Waits that must pass in
     * real time use `Thread.sleep` instead.
     */
    static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        settle();
    }

    /**
     * Scale 100 makes the level a direct percentage. Temperature 250 (tenths of a degree, so 25.0)
     * and voltage 3950 are fixed, which is why the summary lines below contain ",3950,350,250,".
     */
    static Intent battery(int level, int status, int plugged) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_LEVEL, level);
        i.putExtra(BatteryManager.EXTRA_SCALE, 100);
        i.putExtra(BatteryManager.EXTRA_STATUS, status);
        i.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        i.putExtra("temperature", 250);
        i.putExtra("voltage", 3950);
        i.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
        return i;
    }

    /**
     * Settling after the broadcast also runs the app's own looper threads, so work the broadcast
     * hands off has finished before the test asserts.
     */
    static void send(Intent intent) {
        Phone.broadcast(intent);
        settle();
    }

    /**
     * A missing file yields an empty list, so a baseline of 0 works before the first write.
     */
    static List<String> lines(File f) throws Exception {
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    /**
     * Overwrites the whole file and adds a newline, unlike `Phone.write`.
     */
    static void write(String path, String value) throws Exception {
        Files.write(new File(path).toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The vcode events reported since mark, with this id. */
    static List<EventTransferProxy.Event> vcode(int mark, String id) {
        // The filter works on a copy, so events added while it scans cannot disturb the sublist.
        // With a mark of 4 and 7 events in all, it checks indices 4 to 6.
        List<EventTransferProxy.Event> out = new ArrayList<>();
        List<EventTransferProxy.Event> all = new ArrayList<>(EventTransferProxy.events);
        for (EventTransferProxy.Event e : all.subList(mark, all.size())) {
            if (id.equals(e.eventId)) {
                out.add(e);
            }
        }
        return out;
    }

    @Test
    public void bootThenBroadcastsGiveSummaryDatabaseAndEvents() throws Exception {
        // Both baselines are taken before boot so that the boot's own events count.
        int mark = EventTransferProxy.events.size();
        int collected = VivoCollectData.l(Phone.app()).events().size();
        Phone.boot();
        settle();
        // Baseline after boot; the first battery broadcast must add exactly one line to it.
        int summaryLines = lines(SUMMARY).size();
        assertTrue(TalveBexService.isRunning());
        assertNotNull(Phone.service(TalveBexService.class));
        // boot info, read from the device files
        Map<String, String> boot = vcode(mark, "A499|10010").get(0).params;
        assertEquals("50", boot.get("batl"));
        assertEquals("3950", boot.get("vbat"));
        assertEquals("V1.0", boot.get("board_version"));

        // the first battery broadcast writes a summary line: level, status, plug, screen, counters ... nodes
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        List<String> summary = lines(SUMMARY);
        assertEquals(summaryLines + 1, summary.size());
        String line = summary.get(summary.size() - 1);
        // Level 50, status 3 (`BATTERY_STATUS_DISCHARGING`), plug 0 (unplugged).
        assertTrue(line, line.startsWith("v1t0:50,3,0,2,"));
        assertTrue(line, line.contains(",3950,350,250,31000,"));

        // the fuel-gauge monitor samples every 10 s into fg_soc
        advance(10000);
        advance(10000);
        File db = Phone.app().getDatabasePath("fg_common_info.db");
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT ui_soc, raw_soc, batt_voltage, batt_ibat, charge_full FROM fg_soc", null)) {
            assertTrue(c.getCount() >= 2);
            c.moveToLast();
            assertEquals(50, c.getInt(0));
            assertEquals(50, c.getInt(1));
            assertEquals(3950, c.getInt(2));
            assertEquals(350, c.getInt(3));
            assertEquals(4800000, c.getInt(4));
        }
        // every 21 samples the collected fuel-gauge lines are reported
        for (int i = 0; i < 20; i++) {
            advance(10000);
        }
        assertFalse(vcode(mark, "A499|10015").isEmpty());
        assertTrue(vcode(mark, "A499|10015").get(0).params.get("info").contains("_50_50_50_50_120_"));

        // plug in at 50, charge to 52, unplug: the charge session and the charge period are reported
        send(battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        // Plugging in at 50 gives exactly one 10011 event. The session event comes only after
        // unplugging.
        assertEquals(1, vcode(mark, "A499|10011").size());
        send(battery(51, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        send(battery(52, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        // Real time past plug_interval_seconds (6), so the charge period counts when the charger
        // is pulled.
        Thread.sleep(6100);
        send(battery(52, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        List<EventTransferProxy.Event> session = vcode(mark, "A499|10012");
        assertEquals(1, session.size());
        assertTrue(session.get(0).params.get("cs").contains("_50_1_2_0_250_3950_350_31_2_"));
        assertEquals(2, session.get(0).params.get("cd").split(",").length);
        // The period starts at the plug-in level (50) and ends at the unplug level (52).
        Map<String, String> period = vcode(mark, "A499|10002").get(0).params;
        assertEquals("50", period.get("batl_s"));
        assertEquals("52", period.get("batl_e"));
        // the collector gets the same period as 1908_0 / tab_type 1908_2
        boolean tabbed = false;
        List<VivoCollectData.Event> ev = VivoCollectData.l(Phone.app()).events();
        // Only collector events added after the `collected` baseline are considered.
        for (VivoCollectData.Event e : ev.subList(collected, ev.size())) {
            tabbed |= "1908_0".equals(e.subId) && "1908_2".equals(e.params.get("tab_type"));
        }
        assertTrue(tabbed);

        // screen off and on, and shutdown, reach the service too
        int before = lines(SUMMARY).size();
        send(new Intent(Intent.ACTION_SCREEN_ON));
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // a line in the fuel-gauge exception fifo goes to event 1908_6 and to collect file 1501_2
        write(NODE + "fex_access", "fex:soc_jump 52->50");
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        write(NODE + "fex_access", "");
        assertEquals("fex:soc_jump 52->50", vcode(mark, "A499|10007").get(0).params.get("details"));
        List<String> fifo = lines(new File("/data/vlog/1501/1501_2"));
        assertEquals("fex:soc_jump 52->50", fifo.get(fifo.size() - 1));
        List<String> after = lines(SUMMARY);
        assertEquals(before + 2, after.size());
        // The level stays at the last battery value, 52. The fourth field is 0 here, against 2 in
        // the lines written before the screen went off.
        assertTrue(after.get(after.size() - 1), after.get(after.size() - 1).startsWith("v1t0:52,3,0,0,"));
        // Shutdown must produce both 10003 and 10004.
        send(new Intent(Intent.ACTION_SHUTDOWN));
        assertFalse(vcode(mark, "A499|10003").isEmpty());
        assertFalse(vcode(mark, "A499|10004").isEmpty());
    }

    @Test
    public void unchangedBatteryBroadcastIsNotRecordedAndLevelIsScaled() throws Exception {
        Phone.boot();
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        int n = lines(SUMMARY).size();
        // An identical broadcast adds no line, so the count stays at n.
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        assertEquals(n, lines(SUMMARY).size());
        // With scale 50, level 45 is stored as 45 × 100 / 50 = 90, the value the new line starts
        // with.
        Intent half = battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        half.putExtra(BatteryManager.EXTRA_SCALE, 50);
        send(half);
        List<String> after = lines(SUMMARY);
        assertEquals(n + 1, after.size());
        assertTrue(after.get(n), after.get(n).startsWith("v1t0:90,3,0,2,1,"));
    }

    /** Charger faults go to the cloud 15 s later: module 3, with the hex status read as decimal. */
    @Test
    public void chargeFaultsReachTheCloudWithTheirConditionCodes() throws Exception {
        // The original node bytes are kept so `finally` can restore them even when an assertion
        // fails.
        byte[] data = Files.readAllBytes(Paths.get(NODE + "data"));
        try {
            // fast-charge exit reason high word 0x12, low word 0
            write(NODE + "data", "0,0,0,0,3950,350,0,18,25,1,2,4000,0,USB_ICL_NONE");
            Thread.sleep(1100); // node values are cached for a second
            Phone.boot();
            CloudDataSender cloud = CloudDataSender.getInstance(Phone.app());
            int mark = cloud.uploads().size();
            send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
            Intent bad = new Intent("mediatek.intent.action.CHARGER_AND_BATTERY_BAD");
            send(bad.putExtra("statusCode", 0x1a)); // hex letters: only logged
            // 0x12 is 18 decimal; its hex digits "12" are taken as the decimal condition code 12,
            // the same value the node's exit-reason field (18) gives.
            send(bad.putExtra("statusCode", 0x12));
            send(battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
            for (int level = 51; level <= 54; level++) {
                send(battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
            }
            // No upload may appear before the 15 s delay has passed.
            assertEquals(mark, cloud.uploads().size());
            // The 15 s step releases the delayed fault reports.
            advance(15000);
            List<String> got = new ArrayList<>();
            for (CloudDataSender.Upload u : cloud.uploads().subList(mark, cloud.uploads().size())) {
                // Module id 2800 matches the log directory checked below.
                assertEquals(2800, u.moduleId);
                JSONObject d = new JSONObject((String) u.records.get(0)).getJSONObject("data");
                got.add(d.getInt("extype") + ":" + d.getString("conditioncode"));
            }
            // Sorted because the two reports may arrive in either order.
            got.sort(null);
            assertEquals("[301:12, 302:12]", got.toString());
            // the logs packed with the report, in the log directory opened to the uploader
            String zip = new JSONObject((String) cloud.uploads().get(mark).records.get(0)).getString("file");
            assertTrue(zip, new File(zip).isFile());
            assertTrue(Files.getPosixFilePermissions(Paths.get("/data/logData/modules/2800"))
                    .contains(java.nio.file.attribute.PosixFilePermission.OTHERS_WRITE));
        } finally {
            Files.write(Paths.get(NODE + "data"), data);
        }
    }

    /** An exit reason whose hex form has letters (26 is "1a") is reported as is, and charging goes on. */
    @Test
    public void exitReasonWithHexLettersStillReachesTheCloud() throws Exception {
        byte[] data = Files.readAllBytes(Paths.get(NODE + "data"));
        try {
            // Exit reason 26 is 0x1a. Its hex form has letters, so the expected code below stays
            // "26" rather than being read as decimal.
            write(NODE + "data", "0,0,0,0,3950,350,0,26,25,1,2,4000,0,USB_ICL_NONE");
            Thread.sleep(1100); // node values are cached for a second
            Phone.boot();
            CloudDataSender cloud = CloudDataSender.getInstance(Phone.app());
            int mark = cloud.uploads().size();
            send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
            for (int level = 50; level <= 54; level++) {
                send(battery(level, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
            }
            advance(15000);
            List<String> got = new ArrayList<>();
            for (CloudDataSender.Upload u : cloud.uploads().subList(mark, cloud.uploads().size())) {
                JSONObject d = new JSONObject((String) u.records.get(0)).getJSONObject("data");
                got.add(d.getInt("extype") + ":" + d.getString("conditioncode"));
            }
            assertTrue(got.toString(), got.contains("302:26"));
            // The new line starts 55, 2 (`BATTERY_STATUS_CHARGING`), 1 (`BATTERY_PLUGGED_AC`),
            // showing the session was still recorded as charging.
            send(battery(55, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
            List<String> summary = lines(SUMMARY);
            assertTrue(summary.toString(), summary.get(summary.size() - 1).startsWith("v1t0:55,2,1,"));
        } finally {
            Files.write(Paths.get(NODE + "data"), data);
        }
    }

    /** Unplugging at 100 arms the full-pull check: the first 99 within full_drop_seconds goes to the cloud as 102. */
    @Test
    public void unplugAtFullThenDropTo99ReportsFullPull() throws Exception {
        Phone.boot();
        CloudDataSender cloud = CloudDataSender.getInstance(Phone.app());
        send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        send(battery(99, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC));
        send(battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC));
        Thread.sleep(6100); // a charge period counts after plug_interval_seconds (6)
        send(battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        // The mark comes after the unplug at 100, so only the drop to 99 can add uploads; exactly
        // one, extype 102, is expected.
        int mark = cloud.uploads().size();
        send(battery(99, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        List<String> got = new ArrayList<>();
        for (CloudDataSender.Upload u : cloud.uploads().subList(mark, cloud.uploads().size())) {
            got.add(new JSONObject((String) u.records.get(0)).getJSONObject("data").getString("extype"));
        }
        assertEquals("[102]", got.toString());
    }

    /**
     * Five quick one-level drops go to the cloud as 103, more than ten levels lost with the screen off as 101, and the
     * board crossing 46 degrees, 30 s after start, as 201.
     */
    @Test
    public void dropsWhileUnpluggedAndHotBoardReachTheCloud() throws Exception {
        // This node is in millidegrees: the test writes 47000 (47 °C, above 46) and restores 31000
        // (31 °C).
        String board = "/sys/class/thermal/thermal_zone0/temp";
        Phone.boot();
        CloudDataSender cloud = CloudDataSender.getInstance(Phone.app());
        int mark = cloud.uploads().size();
        send(battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        // Eleven one-level steps from 60 down to 49 with the screen off: the quick drops give 103,
        // and losing more than ten levels gives 101.
        for (int level = 59; level >= 49; level--) {
            send(battery(level, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        }
        try {
            write(board, "47000");
            Thread.sleep(30100); // board crossings count 30 s after the last one or the start
            send(battery(48, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
        } finally {
            write(board, "31000");
            Thread.sleep(1100); // the next test reads the restored node
        }
        List<String> got = new ArrayList<>();
        for (CloudDataSender.Upload u : cloud.uploads().subList(mark, cloud.uploads().size())) {
            JSONObject d = new JSONObject((String) u.records.get(0)).getJSONObject("data");
            // Each upload is reduced to its extype and whether it carries a reason, in arrival
            // order.
            got.add(d.getInt("extype") + ":" + d.has("reason"));
        }
        assertEquals("[103:true, 101:true, 201:true]", got.toString());
    }

    /** A battery at -6 degrees against a 31 degree board is reported as 1908_4 at start, once, and again on a new day. */
    @Test
    public void batteryFarBelowBoardTemperatureIsReported() throws Exception {
        String tbat = "/sys/class/power_supply/battery/temp";
        // Tenths of a degree: -60 is -6.0 °C, far below the 31 °C board.
        write(tbat, "-60");
        Thread.sleep(1100); // node values are cached for a second
        try {
            int mark = EventTransferProxy.events.size();
            Phone.boot();
            send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
            send(battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
            // Two battery broadcasts still give one 10005 event, since the report is sent once per
            // day.
            assertEquals(1, vcode(mark, "A499|10005").size());
            // A date change starts a new day, so the same condition is reported a second time.
            send(new Intent(Intent.ACTION_DATE_CHANGED));
            assertEquals(2, vcode(mark, "A499|10005").size());
        } finally {
            write(tbat, "250");
            Thread.sleep(1100); // the next test reads the restored node
        }
    }

    /** SDA_AGING_CLEAR with uspace_cycle on (from the local config file) zeroes the aging counters. */
    @Test
    public void agingClearZeroesCountersWhenUspaceCycleIsOn() throws Exception {
        // The config file sits on the /sdcard storage that `Phone.setUp` mounts. The fuel_key
        // property below tells the app to load this local file.
        String uc = "/sdcard/talvebex_uc.xml";
        String cycleNode = "/sys/class/cms_class/chg_cycle";
        write(uc, "<CONFIG version=\"100000\"><normal_params><integer name=\"uspace_cycle\">1</integer>"
                + "</normal_params></CONFIG>");
        write(cycleNode, "2");
        SystemProperties.set("persist.sys.fuel_key", "auto_load_local_uc");
        // Nonzero counters (5, 250, 3), so the sum check below can only pass if SDA_AGING_CLEAR
        // zeroed them.
        Phone.app().getSharedPreferences("share.fuel", 0).edit().putInt("chg_cumulate", 5)
                .putInt("dis_chg_cumulate", 250).putInt("insert_cumulate", 3).commit();
        try {
            Phone.boot();
            send(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
            send(new Intent("com.vivo.talvebex.SDA_AGING_CLEAR"));
            assertEquals("0", new String(Files.readAllBytes(Paths.get(cycleNode))).trim());
            assertEquals("0", SystemProperties.get("sys.log.aging.cycle"));
            assertEquals("1", SystemProperties.get("persist.log.tag.cycle_cls"));
            android.content.SharedPreferences p = Phone.app().getSharedPreferences("share.fuel", 0);
            assertEquals(0, p.getInt("chg_cumulate", -1) + p.getInt("dis_chg_cumulate", -1) + p.getInt("insert_cumulate", -1));
            send(battery(49, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
            List<String> summary = lines(SUMMARY);
            assertTrue(summary.get(summary.size() - 1).startsWith("v1t0:49,3,0,2,0,1,"));
        } finally {
            // `uspace_cycle` is set back to 0 in the `IoSummary` instance, so later tests in the
            // run do not see it on.
            IoSummary.getInstance(Phone.app()).setParams("uspace_cycle", new int[] {0});
            SystemProperties.set("persist.sys.fuel_key", "");
            new File(uc).delete();
            write(cycleNode, "0");
        }
    }
}

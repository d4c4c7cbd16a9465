/*
 * Exercises the FuelLog list screen, where each of its six rows toggles a logger. The tests check
 * the loggers' running flags and the lines those loggers write to their logs. Each tap is followed
 * by a settle, so a logger that was just started or stopped has done its work before the asserts
 * run. One test removes the SRAM node to reach the kernel-log path and restores the node
 * afterwards.
 */
package com.vivo.talvebex.test;

import static com.vivo.talvebex.TalveBexTest.click;
import static com.vivo.talvebex.TalveBexTest.dialog;
import static com.vivo.talvebex.TalveBexTest.follow;
import static com.vivo.talvebex.TalveBexTest.launcher;
import static com.vivo.talvebex.TalveBexTest.log;
import static com.vivo.talvebex.Phone.read;
import static com.vivo.talvebex.Phone.settle;
import static com.vivo.talvebex.Phone.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;

import com.vivo.talvebex.Phone;
import com.vivo.talvebex.R;
import com.vivo.talvebex.SummaryUtils;
import com.vivo.talvebex.TalveBexTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The FuelLog switches, each logger writing its file. */
@RunWith(RobolectricTestRunner.class)
public class FuelLogTest {
    /**
     * When this fuel gauge SRAM node is missing, the fg dump row takes another path, as the second
     * test shows.
     */
    private static final String SRAM = "/sys/kernel/debug/fg/sram/data";

    @Before
    public void setUp() {
        TalveBexTest.bootPhone();
    }

    @After
    public void tearDown() {
        TalveBexTest.powerOff();
    }

    private static FuelLog open() {
        click(launcher(), 8);
        // Launcher item 8 opens the screen, and follow returns the FuelLog activity it started.
        return follow(FuelLog.class);
    }

    private static void tap(FuelLog screen, int row) {
        shadowOf(screen.getListView()).performItemClick(row);
        settle();
    }

    @Test
    public void switchesStartTheLoggersThatWriteTheirFiles() throws Exception {
        FuelLog screen = open();
        assertEquals(6, screen.getListAdapter().getCount());
        tap(screen, 0);
        assertTrue(SummaryUtils.isQmiFwDebug());
        tap(screen, 1);
        assertTrue(FgDumper.getInstance(Phone.app()).isEnabled());
        // Rows 3, 4 and 5 start the Tshell, PmiReg and QbgDump loggers. Rows 3 and 5 are tapped
        // again later to stop theirs, while the PmiReg logger has already stopped by itself when
        // it is checked.
        tap(screen, 3);
        tap(screen, 4);
        tap(screen, 5);
        tap(screen, 2);
        // Row 2 asks for a sampling period. At 20 ms, the 300 ms sleep gives the current logger's
        // timer time to write samples before the second tap stops it.
        dialog(R.id.enter_freq, "20", R.id.enter);
        Thread.sleep(300);
        tap(screen, 2);
        assertFalse(CurrentLogger.getInstance(Phone.app()).isRunning());
        List<String> cur = log("CurLog");
        // Each current sample is a time stamp followed by the battery values 350000, 31 and 3950.
        assertTrue(cur.toString(), cur.size() > 0 && cur.get(0).matches("\\S+,350000,31,3950"));
        List<String> tsh = log("TshellLog");
        assertTrue(tsh.get(0).startsWith("Time,Capacity,iBat,vBat,iBus,vBus,"));
        assertTrue(tsh.get(1), tsh.get(1).matches("\\S+,50,350,3950,0,0,31,30,29,36,35,34"));
        assertEquals("30,31,32,33,34,35,36,37,38,39,40,25", log("Tshellntc").get(2));
        assertTrue(String.join("\n", log("PmiRegs")).contains("0x2600: 00 01 02"));
        assertFalse(PmiRegLogger.getInstance(Phone.app()).isRunning());
        List<String> qbg = log("QbgDump");
        assertTrue(qbg.get(0).startsWith("device Uptime="));
        assertEquals("00000c5a, 00000064, 000000c8, 00002710,", qbg.get(1));
        tap(screen, 3);
        tap(screen, 5);
        tap(screen, 1);
        assertFalse(TshellLogger.getInstance(Phone.app()).isRunning());
        assertFalse(QbgDumpLogger.getInstance(Phone.app()).isRunning());
        assertFalse(FgDumper.getInstance(Phone.app()).isEnabled());
        List<String> fg = log("fgdump");
        assertTrue(fg.toString(), fg.get(0).startsWith("FG SRAM Dump Started at ") && fg.contains("000: 5a 0c 00 00"));
    }

    @Test
    public void fgDumpWithoutSramNodesSwitchesTheKernelLog() throws Exception {
        String sram = read(SRAM);
        new java.io.File(SRAM).delete();
        try {
            FuelLog screen = open();
            // Without the SRAM node, row 1 switches printk_devkmsg to on, and its second tap sets
            // it back to ratelimit.
            tap(screen, 1);
            assertEquals("on", read("/proc/sys/kernel/printk_devkmsg"));
            assertTrue(SummaryUtils.isQgDumpEnabled());
            tap(screen, 1);
            assertEquals("ratelimit", read("/proc/sys/kernel/printk_devkmsg"));
        } finally {
            // Writes the saved content back so that later tests find the node.
            write(SRAM, sram + "\n");
        }
    }

    @Test
    public void currentLogPeriodZeroFallsBackToTheDefault() throws Exception {
        FuelLog screen = open();
        tap(screen, 2);
        // "0" would make the timer throw: it falls back to 100 ms, as unparsable input does
        dialog(R.id.enter_freq, "0", R.id.enter);
        Thread.sleep(500);
        // The logger is still running after 500 ms, so the fallback period was accepted and the
        // timer did not fail.
        assertTrue(CurrentLogger.getInstance(Phone.app()).isRunning());
        tap(screen, 2);
        assertTrue(log("CurLog").get(0).endsWith(",350000,31,3950"));
    }

    @Test
    public void qmiLogOnAtOpenIsSwitchedOffByTheFirstTap() {
        // Set before the screen opens, so the screen starts with the QMI log on and the first tap
        // of row 0 turns it off.
        SystemProperties.set("persist.log.tag.QMI_FW", "D");
        FuelLog screen = open();
        tap(screen, 0);
        assertFalse(SummaryUtils.isQmiFwDebug());
    }
}

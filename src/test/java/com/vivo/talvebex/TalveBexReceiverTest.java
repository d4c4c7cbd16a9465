/*
 * Each test runs TalveBexReceiver through `Phone`, which delivers BOOT_COMPLETED and the
 * secret-code broadcasts to the receivers the manifest declares and then starts the services they
 * request. `Phone.setUp` runs before every test and resets the app's statics. `tearDown` destroys
 * every service controller and settles the loopers, so the next test starts with
 * `TalveBexService.isRunning()` false. The assertions check whether the service is running, which
 * services were built, a device flag file and the names of live threads.
 */
package com.vivo.talvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.vivo.talvebex.battery.BatteryDaemonService;
import com.vivo.talvebex.test.QbgDumpLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** TalveBexReceiver on BOOT_COMPLETED and the secret codes, as the manifest routes them. */
@RunWith(RobolectricTestRunner.class)
public class TalveBexReceiverTest {
    private static final File NOTIFY_FLAG = new File("/sys/class/cms_class/cms_user_notify_flag");

    @Before
    public void setUp() {
        Phone.setUp();
    }

    /**
     * Settling after `shutdown` lets the work posted by `onDestroy` finish before the next test's
     * `setUp`.
     */
    @After
    public void tearDown() {
        Phone.shutdown();
        Phone.settle();
    }

    /**
     * Unlike `Phone.read`, this throws when the flag file does not exist.
     */
    private static String flag() throws Exception {
        return new String(Files.readAllBytes(NOTIFY_FLAG.toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * Scans every live JVM thread by name. This is how the test sees a monitor thread that the app
     * starts without handing it back.
     */
    private static boolean threadAlive(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (name.equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootStartsServiceAndDaemon() {
        QbgDumpLogger qbg = QbgDumpLogger.getInstance(Phone.app());
        // Stopping the logger first means the `isRunning` false check below reflects only this
        // boot.
        qbg.stop();
        Phone.boot();
        assertTrue(TalveBexService.isRunning());
        assertNotNull(Phone.service(TalveBexService.class));
        assertNotNull(Phone.service(BatteryDaemonService.class));
        assertFalse(qbg.isRunning());
        // in bsptest mode the boot also starts the QBG dump logger
        Phone.shutdown();
        // The boot below happens after `shutdown`, so the service starts again and reads the
        // property fresh.
        SystemProperties.set("persist.vivo.bsptest_mode", "yes");
        try {
            Phone.boot();
            assertTrue(TalveBexService.isRunning());
            assertTrue(qbg.isRunning());
        } finally {
            // Resets the logger and the property even when an assertion fails, so later tests boot
            // in normal mode.
            qbg.stop();
            SystemProperties.set("persist.vivo.bsptest_mode", "");
        }
    }

    @Test
    public void secretCodesStartServiceWhenNotRunning() {
        // `shutdown` and `settle` at the end of each pass make the `isRunning` false check at the
        // top of the next pass hold.
        for (String code : new String[] {"7083", "7076", "113"}) {
            assertFalse(code, TalveBexService.isRunning());
            Phone.secretCode(code);
            assertTrue(code, TalveBexService.isRunning());
            assertNotNull(code, Phone.service(BatteryDaemonService.class));
            Phone.shutdown();
            Phone.settle();
        }
        // 113 also opened the battery-current window, whose monitor samples on its own thread
        assertTrue(threadAlive("talvebex_bci"));
        // an unknown code starts no TalveBexService
        Phone.secretCode("1234");
        // The unknown code runs after the loop's last shutdown, so any start here would show.
        assertFalse(TalveBexService.isRunning());
    }

    @Test
    public void notifyCodesWriteFlagOnlyWhileRunning() throws Exception {
        // Before boot the service is not running, so 5131 leaves the flag at 0. After boot, 5131
        // sets it to 1 and 5130 clears it.
        Phone.secretCode("5131");
        assertEquals("0", flag());
        Phone.boot();
        Phone.secretCode("5131");
        assertEquals("1", flag());
        Phone.secretCode("5130");
        assertEquals("0", flag());
    }
}

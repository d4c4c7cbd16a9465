/*
 * Dumps blocks of PMIC register values from sysfs into a log file, once per run of a PmiLogTimer.
 * The constructor picks one of two sysfs directory layouts for the address, count and data nodes.
 * start() starts the timer, and the timer's start() opens a LogFileWriter named PmiRegs. Each
 * onData callback that arrives while running calls dumpRegs(), which writes one dump and then
 * stops the timer; stopping closes the writer and drops it. The outer class and the inner timer
 * share the logWriter field, which the timer's start() sets and its stop() clears.
 */
package com.vivo.talvebex.test;

import android.content.Context;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;

import vivo.util.VLog;

public class PmiRegLogger {
    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads see the
     * fully built instance.
     */
    private static volatile PmiRegLogger instance = null;

    private Context context;
    private IoSummary helper;
    private IoSummary.LogFileWriter logWriter;
    private PmiLogTimer task;
    private String addressPath;
    private String countPath;
    private String dataPath;

    private PmiRegLogger(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        // The spmi0-03 directory is used when it exists, otherwise the 0-03 directory; dumpRegs
        // falls back further when the chosen count node is missing.
        if (helper.fileExists("/sys/class/spmi0-03")) {
            addressPath = "/sys/class/spmi0-03/address";
            countPath = "/sys/class/spmi0-03/count";
            dataPath = "/sys/class/spmi0-03/data";
        } else {
            addressPath = "/sys/class/0-03/address";
            countPath = "/sys/class/0-03/count";
            dataPath = "/sys/class/0-03/data";
        }
        task = new PmiLogTimer(this.context, "PmiLog");
    }

    /**
     * Only the context passed on the first call is kept; later arguments are ignored.
     */
    public static PmiRegLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (PmiRegLogger.class) {
                if (instance == null) {
                    instance = new PmiRegLogger(context);
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return task.getRunning();
    }

    public void dumpRegs() {
        int regSel;
        VLog.d("TalveBex", "Pmi log.");
        StringBuilder dump = new StringBuilder("");

        dump.append("PMI REGS Dump Started at " + IoSummary.logTimeFormat.format(new java.util.Date()) + "\n");
        if (helper.fileExists(countPath)) {
            // Writes 16 to the count node once, before any address is selected; the loops below
            // also step addresses by 16.
            helper.appendToFile(countPath, Integer.toString(16));
            // select each block of 16 registers and read it back through the data node
            for (int sid = 0; sid <= 6; sid++) {
                for (int i = 0; i < 256; i += 16) {
                    // The address is sid*256 + 0x2600 + i; for sid 1 and i 32 that is 256 + 9728 +
                    // 32 = 10016. Seven sid values times sixteen steps give 112 address writes,
                    // each followed by one read of the data node.
                    regSel = sid * 256 + 0x2600 + i;
                    helper.appendToFile(addressPath, Integer.toString(regSel));
                    dump.append(helper.readFileText(dataPath) + "\n");
                }
            }
            dump.append("\n");
            for (int i = 0; i < 256; i += 16) {
                // A second range after a blank line: sixteen addresses from 0x4F00 to 0x4FF0 in
                // steps of 16.
                regSel = 0x4F00 + i;
                helper.appendToFile(addressPath, Integer.toString(regSel));
                dump.append(helper.readFileText(dataPath) + "\n");
            }
        } else if (helper.fileExists("/sys/kernel/debug/mtk_pmic/dump_pmic_reg")) {
            dump.append(helper.readFileText("/sys/kernel/debug/mtk_pmic/dump_pmic_reg") + "\n");
        }
        dump.append("PMI REGS Dump done at " + IoSummary.logTimeFormat.format(new java.util.Date()));
        // logWriter is null once the timer has stopped, so a dump built outside a run is
        // discarded.
        if (logWriter != null) {
            logWriter.write(dump.toString());
        }
        // Stopping here means each start() yields a single dump; the timer's stop() also closes
        // the writer that just received it.
        task.stop();
    }

    private class PmiLogTimer extends PeriodicMonitor {

        public PmiLogTimer(Context context, String logName) {
            // Passes 10000 as maxCount and 60000 as timeInterval to PeriodicMonitor.
            this(context, logName, 10000, 60000);
        }

        public PmiLogTimer(Context context, String logName, int maxCount, long timeInterval) {
            super(context, logName, maxCount, timeInterval);
        }

        @Override
        public void onThreshold() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Closes and reopens the same writer after a 500 ms pause; does nothing when no writer
            // is open.
            if (logWriter != null) {
                logWriter.closeStreams();
                logWriter.open();
            }
        }

        @Override
        public void start() {
            // A new writer is created on every start and assigned before the base class is
            // started.
            logWriter = helper.new LogFileWriter("PmiRegs", "log");

            super.start();
        }

        @Override
        public void stop() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (logWriter != null) {
                logWriter.closeStreams();
                logWriter = null;
            }
            super.stop();
        }

        @Override
        public void onData(Object data) {
            // Skips the dump once the timer reports that it is no longer running.
            if (getRunning()) {
                dumpRegs();
            }
        }
    }

    public void start() {
        VLog.d("TalveBex", "onStartPmiL.");
        // A start while running is ignored, so no second writer is created.
        if (!task.getRunning()) {
            task.start();
        }
    }

    public void stop() {
        VLog.d("TalveBex", "onStopPmiL.");
        task.stop();
    }
}

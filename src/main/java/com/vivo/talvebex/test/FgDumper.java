/*
 * Dumps the SRAM exposed under /sys/kernel/debug/fg to a log, or switches a kernel log mode when
 * that data file is absent. With the file present, a PeriodicMonitor subclass does the work: its
 * start() opens the log writer and a command node that cats the data file, each onData calls
 * dumpSram, and its stop() releases both. Without the file, start() and stop() write
 * printk_devkmsg through the shell and flip the QG dump tag in SummaryUtils. isEnabled reports
 * whichever of the two states applies.
 */
package com.vivo.talvebex.test;

import android.content.Context;
import android.os.SystemClock;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;
import com.vivo.talvebex.SummaryUtils;

import java.io.File;
import java.util.Date;

import vivo.util.VLog;

public class FgDumper {
    private Context context;
    private IoSummary helper;
    private FgDumpTask dumpTask;
    private IoSummary.Node dumpReader;
    private IoSummary.LogFileWriter writer;
    private boolean hasSramNode;

    private static volatile FgDumper instance;

    private FgDumper(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        // Checked once at construction, so the mode holds for the singleton's life; dumpTask stays
        // null when the file is missing, and every use of it is guarded by this flag.
        hasSramNode = new File("/sys/kernel/debug/fg/sram/data").exists();
        if (hasSramNode) {
            dumpTask = new FgDumpTask(this.context, "fgdump");
        }
    }

    public static FgDumper getInstance(Context context) {
        if (instance == null) {
            synchronized (FgDumper.class) {
                if (instance == null) {
                    instance = new FgDumper(context);
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        if (hasSramNode) {
            return dumpTask.getRunning();
        } else {
            return SummaryUtils.isQgDumpEnabled();
        }
    }

    public void dumpSram() {
        StringBuffer buffer = new StringBuffer();
        // The start stamp is seconds since boot, while the end stamp below uses wall-clock time
        // through logTimeFormat.
        String timeStr = IoSummary.secondsFormat.format(SystemClock.elapsedRealtime() / 1000.0);
        // Sets address 0 and count 960 on the debugfs node before the data file is read.
        helper.appendToFile("/sys/kernel/debug/fg/sram/address", "0");
        helper.appendToFile("/sys/kernel/debug/fg/sram/count", "960");
        buffer.append("FG SRAM Dump Started at " + timeStr + "\n");
        // dumpReader and writer are only set in FgDumpTask.start(), so this relies on the task
        // having been started.
        dumpReader.dump(buffer);
        timeStr = IoSummary.logTimeFormat.format(new Date());
        buffer.append("FG SRAM Dump done at " + timeStr);
        if (buffer.length() > 0 && writer != null) {
            writer.write(buffer.toString());
        }
    }

    public void start() {
        VLog.d("TalveBex", "onStartFGD.");
        if (hasSramNode) {
            if (!dumpTask.getRunning()) {
                dumpTask.start();
            }
        } else {
            // Turns printk_devkmsg on, and stop() sets it back to ratelimit.
            helper.runShell(helper.cmdPrefix + "on > /proc/sys/kernel/printk_devkmsg");
            SummaryUtils.setQgDumpTag(true);
        }
    }

    public void stop() {
        VLog.d("TalveBex", "onStopFGD.");
        if (hasSramNode) {
            dumpTask.stop();
        } else {
            helper.runShell(helper.cmdPrefix + "ratelimit > /proc/sys/kernel/printk_devkmsg");
            SummaryUtils.setQgDumpTag(false);
        }
    }

    private class FgDumpTask extends PeriodicMonitor {

        public FgDumpTask(Context context, String tag) {
            // Passes delayMax 10000 and a 10 s period to PeriodicMonitor.
            this(context, tag, 10000, 10 * 1000);
        }

        public FgDumpTask(Context context, String tag, int delayMax, long periodMs) {
            super(context, tag, delayMax, periodMs);
        }

        @Override
        public void onData(Object data) {
            if (getRunning()) {
                dumpSram();
            }
        }

        @Override
        public void onThreshold() {
            // Waits 500 ms, then closes and reopens the same writer so later dumps go to a newly
            // opened stream.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (writer != null) {
                writer.closeStreams();
                writer.open();
            }
        }

        @Override
        public void start() {
            writer = helper.new LogFileWriter("fgdump", "log");
            dumpReader = helper.new CommandNode("cat /sys/kernel/debug/fg/sram/data");
            super.start();
        }

        @Override
        public void stop() {
            // Releases the reader and closes the writer before the base monitor is stopped.
            if (dumpReader != null) {
                dumpReader.release();
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (writer != null) {
                writer.closeStreams();
                writer = null;
            }
            super.stop();
        }
    }
}

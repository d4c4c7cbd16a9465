/*
 * Turns fuel gauge logging on and off in one of two modes chosen at construction. When the debugfs
 * SRAM data file exists, a periodic task dumps the SRAM every 10 s into an fgdump log. Otherwise
 * the kernel's printk_devkmsg setting is changed through a shell command, and the state is kept in
 * DeviceInfo. isActive reports on whichever mode applies.
 */
package com.vivo.talvebex;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.Date;

import vivo.util.VLog;

public class FgDumper {
    private static volatile FgDumper instance = null;

    private Context context;
    private TalveBexCollector deviceIo;

    // sram dump
    private boolean sramPresent;
    private TalveBexCollector.SummaryNode sramReader;
    private TalveBexCollector.SummaryLogWriter logWriter;
    private FgDumpTask dumpTask;

    private FgDumper(Context ctx) {
        context = ctx;
        deviceIo = TalveBexCollector.getInstance(context);
        //sram dump
        sramPresent = new File("/sys/kernel/debug/fg/sram/data").exists();
        if (sramPresent) {
            dumpTask = new FgDumpTask(context, "fgdump");
        }
    }

    public static FgDumper getInstance(Context ctx) {
        if (instance == null) {
            synchronized (FgDumper.class) {
                if (instance == null) {
                    instance = new FgDumper(ctx);
                }
            }
        }
        return instance;
    }

    public boolean isActive() {
        if (sramPresent) {
            return dumpTask.isRunning();
        } else {
            return DeviceInfo.isFgLogEnabled();
        }
    }

    /**
     * Relies on sramReader and logWriter set up by FgDumpTask.onStart; it is called from onTick
     * while the task runs.
     */
    public void dumpSram() {
        StringBuffer buffer = new StringBuffer();
        // The start time is seconds since boot, so 12345678 ms formats from 12345.678; the end
        // line uses wall-clock time instead.
        String startTime = TalveBexCollector.decimalFormat.format(SystemClock.elapsedRealtime() /1000.0);
        // Writes 0 to the address node and 960 to the count node before the data node is read.
        deviceIo.writeTextFile("/sys/kernel/debug/fg/sram/address", "0");
        deviceIo.writeTextFile("/sys/kernel/debug/fg/sram/count", "960");
        buffer.append("FG SRAM Dump Started at " + startTime + "\n");
        sramReader.collectOutput(buffer);
        buffer.append("FG SRAM Dump done at " + TalveBexCollector.eventTimeFormat.format(new Date()));
        if (buffer.length() > 0 && logWriter != null) {
            logWriter.writeLine(buffer.toString());
        }
    }

    //dump operations
    public void startDumping() {
        VLog.d("TalveBex", "onStartFGD.");
        if (sramPresent) {
            if (!dumpTask.isRunning()) {
                dumpTask.onStart();
            }
        } else {
            // Without SRAM, turns printk_devkmsg on and records that in DeviceInfo, which isActive
            // reads.
            String cmd = deviceIo.cmdPrefix + "on > /proc/sys/kernel/printk_devkmsg";
            deviceIo.runShell(cmd);
            DeviceInfo.setFgLogEnabled(true);
        }
    }

    public void stopDumping() {
        VLog.d("TalveBex", "onStopFGD.");
        if (sramPresent) {
            dumpTask.onStop();
        } else {
            String cmd = deviceIo.cmdPrefix + "ratelimit > /proc/sys/kernel/printk_devkmsg";
            deviceIo.runShell(cmd);
            DeviceInfo.setFgLogEnabled(false);
        }
    }
    //sram Task
    private class FgDumpTask extends PeriodicTask {
        public FgDumpTask(Context ctx, String tag) {
            // Passes 10000 and a 10000 ms interval, giving one dump every 10 s.
            this(ctx, tag, 10000, 10000L);
        }
        public FgDumpTask(Context ctx, String tag, int timeout, long interval) {
            super(ctx, tag, timeout, interval);
        }
        @Override
        public void onTick(Object d) {
            if (isRunning()) {
                dumpSram();
            }
        }
        @Override
        public void onStart() {
            // A fresh writer and command reader are created on every start, before the base class
            // begins ticking.
            logWriter = deviceIo.new SummaryLogWriter("fgdump", "log");
            String cmd = "cat /sys/kernel/debug/fg/sram/data";
            sramReader = deviceIo.new CommandNode(cmd);
            super.onStart();
        }
        @Override
        public void onStop() {
            if (sramReader != null) {
                sramReader.release();
            }
            try {
                // Waits half a second after releasing the reader before closing the writer;
                // nulling logWriter makes any later dumpSram skip writing.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (logWriter != null) {
                logWriter.closeStreams();
                logWriter = null;
            }
            super.onStop();
        }
        @Override
        public void onFinish() {
            // On finish the writer object is kept: its streams are closed and createFiles is
            // called, so logging continues through the same writer.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (logWriter != null) {
                logWriter.closeStreams();
                logWriter.createFiles();
            }
        }
    }// end of sram Task
    //dump operations end.
}// end of FgDumper

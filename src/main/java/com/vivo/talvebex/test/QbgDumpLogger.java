/*
 * Periodically reads a binary battery-debug context blob from a platform sysfs node and appends it
 * to a QbgDump log as hex words. A QbgDumpTimer owns each run, sharing the logWriter field with
 * the outer class. The timer's start() opens that writer, and each onData while running calls
 * dumpQbg(). onThreshold closes and reopens the writer, and stop() closes it and clears the field.
 * Unlike the register logger, a dump does not stop the timer.
 */
package com.vivo.talvebex.test;

import android.content.Context;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;

import vivo.util.VLog;

public class QbgDumpLogger {
    private static volatile QbgDumpLogger instance = null;

    private Context context;
    private IoSummary helper;
    private IoSummary.LogFileWriter logWriter;
    private QbgDumpTimer task;

    private QbgDumpLogger(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        task = new QbgDumpTimer(this.context, "QbgDump");
    }

    public static QbgDumpLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (QbgDumpLogger.class) {
                if (instance == null) {
                    instance = new QbgDumpLogger(context);
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return task.getRunning();
    }

    public void dumpQbg() {
        VLog.d("TalveBex", "Qbg dump.");
        StringBuilder dump = new StringBuilder("");
        // The first line of /proc/uptime tags each record.
        dump.append("device Uptime=" + helper.readFirstLine("/proc/uptime") + "\n");
        /* dump qbg_context */
        helper.appendToFile("/sys/devices/platform/soc/soc:qcom,pmic_glink_log/soc:qcom,pmic_glink_log:qcom,battery_debug/qbg_context", "1");
        // Asks for 4*612 = 2448 bytes, room for 612 32-bit words, after writing 1 to the same
        // node; null means the read failed, and only the log line below is written.
        byte[] buf = helper.readFileBytes("/sys/devices/platform/soc/soc:qcom,pmic_glink_log/soc:qcom,pmic_glink_log:qcom,battery_debug/qbg_context", 4*612);
        int blk = 0;
        if (buf != null) {
            VLog.d("TalveBex", "Qbg dump, buf size = " + buf.length);
            while (blk < buf.length) {
                // little-endian 32-bit word, four words per line
                int x = ((buf[blk + 3]&0xff)<<24) | ((buf[blk + 2]&0xff)<<16) | ((buf[blk + 1]&0xff)<<8) | (buf[blk]&0xff);
                String xs = String.format("%08x", x);
                blk += 4;
                // blk has already moved past the word, so after the 4th, 8th, 12th word blk is a
                // multiple of 16 and the line ends with a comma and newline.
                if (blk % 16 == 0) dump.append(xs + ",\n");
                else dump.append(xs + ", ");
            }
        } else {
            VLog.d("TalveBex", "Qbg dump, read fail");
        }
        // Each record ends with ** and a blank line, also when the read failed.
        dump.append("**\n\n");
        if (logWriter != null) {
            logWriter.write(dump.toString());
        }
    }

    private class QbgDumpTimer extends PeriodicMonitor {

        public QbgDumpTimer(Context context, String logName) {
            // Passes 10000 as maxCount and 5000 as timeInterval to PeriodicMonitor.
            this(context, logName, 10000, 5000);
        }

        public QbgDumpTimer(Context context, String logName, int maxCount, long timeInterval) {
            super(context, logName, maxCount, timeInterval);
        }

        @Override
        public void onThreshold() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (logWriter != null) {
                logWriter.closeStreams();
                logWriter.open();
            }
        }

        @Override
        public void start() {
            // The writer is created before the base class starts and replaces any earlier one.
            logWriter = helper.new LogFileWriter("QbgDump", "log");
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
                // Clearing the field makes dumpQbg discard records that are built after the run
                // ends.
                logWriter.closeStreams();
                logWriter = null;
            }
            super.stop();
        }

        @Override
        public void onData(Object data) {
            if (getRunning()) {
                dumpQbg();
            }
        }
    }

    public void start() {
        VLog.d("TalveBex", "onStartQbgD.");
        // A start while running is ignored, so the open writer is not replaced.
        if (!task.getRunning()) {
            task.start();
        }
    }

    public void stop() {
        VLog.d("TalveBex", "onStopQbgD.");
        task.stop();
    }
}

/*
 * Logs battery and thermal readings to CSV while its periodic task runs. Starting the inner task
 * opens the main CSV writer, fills the shared collectors list from a string-array resource, writes
 * a separate one-off file with a header and five sysfs lines, and then writes the main header.
 * Each refresh while running calls writeRecord, which appends one row built from the collectors
 * plus one more sysfs value. Stopping closes the main writer and sets it to null, so writeRecord
 * checks it before writing.
 */
package com.vivo.talvebex;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import vivo.util.VLog;

/**
 * Periodically appends one CSV row of talvebex values. Each run also writes a one-off snapshot
 * file of the ntc nodes.
 */
public class FuelLogger {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object; only
     * the first caller's context is ever used.
     */
    private volatile static FuelLogger instance = null;

    private Context context;
    private TalveBexCollector helper;
    private TshellLogTask logTask;
    /**
     * Opened and closed within a single start call; it holds the snapshot file, not the periodic
     * rows.
     */
    private TalveBexCollector.SummaryLogWriter ntcWriter;
    private TalveBexCollector.SummaryLogWriter csvWriter;
    /**
     * Filled by selectNodes in the task's start; their order fixes the column order of every row.
     */
    private ArrayList<TalveBexCollector.SummaryNode> collectors;

    private FuelLogger(Context context) {
        this.context = context;
        helper = TalveBexCollector.getInstance(context);
        logTask = new TshellLogTask(this.context, "TshellLog");
        collectors = new ArrayList<TalveBexCollector.SummaryNode>();
    }
    public static FuelLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (FuelLogger.class) {
                if (instance == null) {
                    instance = new FuelLogger(context);
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return logTask.isRunning();
    }

    /**
     * Builds a row as the timestamp, then each collector's output in list order, then the first
     * line of the tshells node. Nothing is written when the task is not running or the writer is
     * null.
     */
    public void writeRecord() {
        StringBuffer csvText = new StringBuffer();
        if (!logTask.isRunning()) {
            return;
        }
        csvText.append(TalveBexCollector.eventTimeFormat.format(new Date()) + ",");
        for (TalveBexCollector.SummaryNode node: collectors) {
            node.collectOutput(csvText);
        }
        csvText.append(helper.readFirstLine("/sys/class/talvebex/tshells"));
        // Set to null by the task's stop, so a late call after stopping writes nothing.
        if (csvWriter != null) {
            csvWriter.writeLine(csvText.toString());
        }
    }

    public void start() {
        VLog.d("TalveBex", "onStartTLG.");
        if (!logTask.isRunning()) {
            logTask.start();
        }
    }

    public void stop() {
        VLog.d("TalveBex", "onStopTLG.");
        logTask.stop();
    }

    /**
     * Passes a 10000 delay and a 5000 period to PeriodicTask and overrides its lifecycle hooks to
     * manage the shared writers.
     */
    private class TshellLogTask extends PeriodicTask {

        public TshellLogTask(Context context, String tag) {
            this(context, tag, 10000, 5000);
        }

        public TshellLogTask(Context context, String tag, int delay, long period) {
            super(context, tag, delay, period);
        }

        @Override
        public void start() {
            // The writer must exist before super.start runs, because refresh reaches writeRecord,
            // which needs it.
            csvWriter = helper.new SummaryLogWriter("TshellLog", "csv");
            String[] headers = context.getResources().getStringArray(R.array.tshell);
            // The headers array decides which summary nodes are added to collectors.
            helper.selectNodes(headers, collectors);
            ntcWriter = helper.new SummaryLogWriter("Tshellntc", "csv");
            ntcWriter.writeLine("BOARD_THERM,5GPA,4GPA,WIFI,MODEM,PMU,CPU,CHARGER,Wireless,SUB_BOARD,USB_CON,tbat");
            String sname = helper.readFirstLine("/sys/class/talvebex/tsubset_name");
            ntcWriter.writeLine(sname);
            sname = helper.readFirstLine("/sys/class/talvebex/tshell_ntc");
            ntcWriter.writeLine(sname);
            sname =  helper.readFirstLine("/sys/class/talvebex/tshell_node");
            ntcWriter.writeLine(sname);
            sname =  helper.readFirstLine("/sys/class/talvebex/tshell_ntc_reg");
            ntcWriter.writeLine(sname);
            sname =  helper.readFirstLine("/sys/class/talvebex/tshell_hw_net");
            ntcWriter.writeLine(sname);
            ntcWriter.closeStreams();
            // Written after the snapshot file is closed and before super.start, so the header
            // comes before any data row.
            csvWriter.writeLine(
                    ("Time,Capacity,iBat,vBat,iBus,vBus,Vir_tbat,Vir_tbat_hot,Vir_tbat_cool,Vir_shell_Max,Vir_shell_TMax,Vir_shell_BMax,"
                    + "BOARD_THERM,5GPA,4GPA,WIFI,MODEM,PMU,CPU,CHARGER,Wireless,SUB_BOARD,USB_CON,tbat"));
            super.start();
        }

        @Override
        public void stopWriters() {
            // Unlike stop, this closes the streams and calls createFiles on the same writer, which
            // stays non-null.
            try { Thread.sleep(500);} catch (InterruptedException e) { e.printStackTrace();}
            if (csvWriter != null) {
                csvWriter.closeStreams();
                csvWriter.createFiles();
            }
        }

        @Override
        public void stop() {
            // Nulling the writer after closing it makes any later writeRecord skip writing.
            try { Thread.sleep(500);} catch (InterruptedException e) { e.printStackTrace();}
            if (csvWriter != null) {
                csvWriter.closeStreams();
                csvWriter = null;
            }
            super.stop();
        }

        @Override
        public void refresh(Object info) {
            if (isRunning()) {
                FuelLogger.this.writeRecord();
            }
        }
    }
}

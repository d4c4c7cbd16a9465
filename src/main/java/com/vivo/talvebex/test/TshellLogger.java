/*
 * Logs shell-temperature related values to a CSV file, one row per timer tick, plus a one-off
 * snapshot file. The TshellLogTimer's start() opens the main writer and fills sources from the
 * R.array.tshell list through helper.filterNodes. It then writes the Tshellntc snapshot and the
 * CSV header, and finally starts the base monitor. Each onData while running calls dump(), which
 * writes a timestamp, each source's output and the first line of the tshells node as one row.
 * onThreshold reopens the main writer, and stop() closes it and clears the field.
 */
package com.vivo.talvebex.test;

import android.content.Context;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;
import com.vivo.talvebex.R;

import java.util.ArrayList;

import vivo.util.VLog;

public class TshellLogger {
    private static volatile TshellLogger instance = null;

    private Context context;
    private IoSummary helper;
    private IoSummary.LogFileWriter logWriter;
    private IoSummary.LogFileWriter ntcWriter;
    /**
     * Filled through helper.filterNodes each time the timer starts, and read by dump() in list
     * order.
     */
    private ArrayList<IoSummary.Node> sources;
    private TshellLogTimer task;

    private TshellLogger(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        task = new TshellLogTimer(this.context, "TshellLog");
        sources = new ArrayList<IoSummary.Node>();
    }

    public static TshellLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (TshellLogger.class) {
                if (instance == null) {
                    instance = new TshellLogger(context);
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return task.getRunning();
    }

    public void dump() {
        StringBuffer dumpinfo = new StringBuffer();
        String status;

        // Returns before building anything once the timer is not running.
        if (!task.getRunning()) return;

        // Only a comma follows the timestamp; nothing is added between the sources or before the
        // tshells line, so any further commas come from their own output.
        dumpinfo.append(IoSummary.logTimeFormat.format(new java.util.Date()) + ",");
        for (IoSummary.Node source : sources) {
            source.dump(dumpinfo);
        }
        status = helper.readFirstLine("/sys/class/talvebex/tshells");
        dumpinfo.append(status);
        if (logWriter != null) {
            logWriter.write(dumpinfo.toString());
        }
    }

    private class TshellLogTimer extends PeriodicMonitor {

        public TshellLogTimer(Context context, String logName) {
            // Passes 10000 as maxCount and 5000 as timeInterval to PeriodicMonitor.
            this(context, logName, 10000, 5000);
        }

        public TshellLogTimer(Context context, String logName, int maxCount, long timeInterval) {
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

            logWriter = helper.new LogFileWriter("TshellLog", "csv");
            String[] TSH_CFG_NODES = context.getResources().getStringArray(R.array.tshell);
            helper.filterNodes(TSH_CFG_NODES, sources);
            // A separate writer that is filled and closed within start(): one header row of names,
            // then the first line of five talvebex nodes.
            ntcWriter = helper.new LogFileWriter("Tshellntc", "csv");
            ntcWriter.write("BOARD_THERM,5GPA,4GPA,WIFI,MODEM,PMU,CPU,CHARGER,Wireless,SUB_BOARD,USB_CON,tbat");
            ntcWriter.write(helper.readFirstLine("/sys/class/talvebex/tsubset_name"));
            ntcWriter.write(helper.readFirstLine("/sys/class/talvebex/tshell_ntc"));
            ntcWriter.write(helper.readFirstLine("/sys/class/talvebex/tshell_node"));
            ntcWriter.write(helper.readFirstLine("/sys/class/talvebex/tshell_ntc_reg"));
            ntcWriter.write(helper.readFirstLine("/sys/class/talvebex/tshell_hw_net"));
            ntcWriter.closeStreams();
            // The header is written before the base monitor starts, so it comes before every data
            // row.
            logWriter.write("Time,Capacity,iBat,vBat,iBus,vBus,Vir_tbat,Vir_tbat_hot,Vir_tbat_cool,Vir_shell_Max,Vir_shell_TMax,Vir_shell_BMax,BOARD_THERM,5GPA,4GPA,WIFI,MODEM,PMU,CPU,CHARGER,Wireless,SUB_BOARD,USB_CON,tbat");
            super.start();
        }

        @Override
        public void stop() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only the main writer is closed here; ntcWriter was already closed in start().
            if (logWriter != null) {
                logWriter.closeStreams();
                logWriter = null;
            }
            super.stop();
        }

        @Override
        public void onData(Object data) {
            if (getRunning()) {
                dump();
            }
        }
    }

    public void start() {
        VLog.d("TalveBex", "onStartTLG.");
        // A start while running is ignored, so the header and the snapshot file are not written
        // again.
        if (!task.getRunning()) {
            task.start();
        }
    }

    public void stop() {
        VLog.d("TalveBex", "onStopTLG.");
        task.stop();
    }


}

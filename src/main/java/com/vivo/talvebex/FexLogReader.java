/*
 * Drains a kernel log node line by line. Each line is reported as event 1908_6 when that event is
 * enabled, and every line is saved to collect file 1. Availability is decided once in the
 * constructor from whether the fex_fifo node path exists; without that path, processLog does
 * nothing.
 */
package com.vivo.talvebex;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import vivo.util.VLog;

public class FexLogReader {
    private static volatile FexLogReader instance = null;

    private Context context;
    private TalveBexCollector deviceIo;

    // fex log
    private String fexAccess;
    private String rpmStats;
    private boolean fexAvailable;//for new platform
    private long createdTime;
    private String buffer;
    private boolean headerSeen;
    private boolean enabled;
    private String content;

    private FexLogReader(Context ctx) {
        context = ctx;
        deviceIo = TalveBexCollector.getInstance(context);
        //fex log
        content = null;
        if (deviceIo.getNodePath("fex_fifo") != null) {
            fexAvailable = true;
            // Set only when the fifo exists; otherwise processLog returns before it would read
            // this path.
            fexAccess = deviceIo.getNodePath("fex_access");
        } else {
            VLog.d("TalveBex", "old version fex write from fmea");
            fexAvailable = false;
        }
        rpmStats = deviceIo.getNodePath("rpm_master_stats");
        createdTime = System.currentTimeMillis();
        buffer = "";
        headerSeen = false;
        enabled = true;
    }

    public static FexLogReader getInstance(Context ctx) {
        if (instance == null) {
            synchronized (FexLogReader.class) {
                if (instance == null) {
                    instance = new FexLogReader(ctx);
                }
            }
        }
        return instance;
    }

    public void processLog() {
        if (!fexAvailable) {
            return;
        }
        content = deviceIo.readFileAll(fexAccess);
        // A null read, or a single character such as a lone newline, is treated as nothing to
        // process.
        if (content == null || content.length() <= 1) {
            return;
        }

        //new fex fifo format
        String[] lines = content.split("\n");
        // All lines from one read share this timestamp as both the start and the end of their
        // events.
        long eventTime = System.currentTimeMillis();
        for (int i = 0; i < lines.length; i ++) {
            // Empty pieces produced by consecutive newlines are skipped.
            if (lines[i].length() <= 0){
                continue;
            }

            if (DeviceInfo.debugEnabled) {
                VLog.d("TalveBex", lines[i]);
            }
            //event 1908_6
            if (deviceIo.isEventOpen("1908")) {
                Map<String, String> dMap = new HashMap<String, String>();
                // The raw line becomes the event's details field.
                dMap.put("details", lines[i]);
                deviceIo.reportSingleEvent("1908_6", eventTime, eventTime, dMap);
            }
            deviceIo.writeCollectFile(1, lines[i]);//fex log save
        }
    }
}// end of FexLogReader

/*
 * Reads pending text from a node path resolved through the IoSummary store and forwards each
 * non-empty line to that store. Each line goes to a collect-file record and, when event 1908 is
 * open, also to a single event carrying the line under a details key. Paths are resolved once when
 * the single instance is created, and reportFifo returns at once on devices where the fex_fifo
 * node was not found.
 */
package com.vivo.talvebex;

import android.content.Context;

import java.util.HashMap;

import vivo.util.VLog;

public class FexFifoReader {
    private String fexAccessPath;
    private boolean hasFifo;
    private IoSummary store;
    private Context context;
    private String rpmMasterStats;
    private boolean enabled;
    private boolean reporting;
    private long  startTime;
    private String lastLine;
    private static volatile FexFifoReader instance = null;
    private String fifoData;
    private FexFifoReader(Context context) {
        this.context = context;
        store = IoSummary.getInstance(context);

        fifoData = null;
        // Only the presence of the fex_fifo path is tested; the text itself is later read from the
        // fex_access path, which stays null when this branch is not taken.
        if (store.getNodePath("fex_fifo") != null) {
            hasFifo = true;
            fexAccessPath = store.getNodePath("fex_access");
        } else {
            VLog.d("TalveBex", "old version fex write from fmea");
            hasFifo = false;
        }
        rpmMasterStats = store.getNodePath("rpm_master_stats");
        startTime = System.currentTimeMillis();
        lastLine = "";
        reporting = false;
        this.enabled = true;
    }

    /**
     * Double-checked creation keeps one instance per process; the Context from the first caller is
     * the one retained, and later arguments are ignored.
     */
    public static FexFifoReader getInstance(Context context) {
        if (instance == null) {
            synchronized (FexFifoReader.class) {
                if (instance == null) {
                    instance = new FexFifoReader(context);
                }
            }
        }
        return instance;
    }

    public void reportFifo() {
        if (!hasFifo) {
            return;
        }
        fifoData = store.readFileText(fexAccessPath);
        // A null read and text of zero or one character are both treated as nothing to report.
        if (fifoData != null && fifoData.length() > 1) {
            // String.split drops trailing empty pieces and the length check below skips blank
            // lines in the middle, so "a\n\nb\n" reports only "a" and "b".
            String[] drops = fifoData.split("\n");
            // One timestamp per read serves as start and end time for every event in this batch.
            long now = System.currentTimeMillis();
            for (int i = 0; i < drops.length; i++) {
                if (drops[i].length() > 0) {
                    if (SummaryUtils.debugEnabled) {
                        VLog.d("TalveBex", drops[i]);
                    }
                    if (store.isEventOpen("1908")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("details", drops[i]);
                        store.reportSingleEvent("1908_6", now, now, map);
                    }
                    store.writeCollectFile(1, drops[i]);
                }
            }
        }
    }
}

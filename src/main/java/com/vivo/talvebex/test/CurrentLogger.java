/*
 * Samples the node behind the "current" key, plus optional board temperature and battery voltage
 * nodes, into a CSV log at a period the user types into an overlay dialog. start() builds the
 * sampling task and the log writer, then shows the dialog. Pressing its button parses the period
 * and schedules the task on a new Timer. Each tick appends a row to a shared buffer that is
 * written out in chunks. stop() cancels the timer, writes what is left and closes the file.
 */
package com.vivo.talvebex.test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import vivo.util.VLog;

public class CurrentLogger {
    private Context context;
    private IoSummary helper;
    private Dialog freqDialog;

    private boolean running;
    private IoSummary.LogFileWriter csvWriter;
    private int intervalMs;
    private Timer timer;
    private CurLogTask task;

    private String currentKey;
    private IoSummary.Node boardTempReader;
    private IoSummary.Node batteryVoltageReader;

    private static volatile CurrentLogger instance;

    private CurrentLogger(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        timer = null;
        task = null;
        running = false;
        // Default sampling period in ms, and the fallback for input that is unparsable or below 1.
        intervalMs = 100;
        currentKey = helper.getNodePath("current");
        // Either reader may be null, and run() then leaves an empty field in that column.
        batteryVoltageReader = helper.findNode("vbat");
        boardTempReader = helper.findNode("primary_board_temp");
    }

    /**
     * Double-checked locking on the class with a volatile field; only the first caller's Context
     * is ever kept.
     */
    public static CurrentLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (CurrentLogger.class) {
                if (instance == null) {
                    instance = new CurrentLogger(context);
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        VLog.d("TalveBex", "onStartCLG.");
        // stop() nulls the task because a cancelled TimerTask cannot be scheduled on a Timer
        // again.
        if (task == null) {
            task =  new CurLogTask();
        }
        showFreqDialog();
        // The dialog does not block, so this writer and the running flag are set before the user
        // can press the button that starts the timer.
        csvWriter = helper.new LogFileWriter("CurLog", "csv");
        running = true;
    }

    public synchronized void stop() {
        VLog.d("TalveBex", "onStopCLG.");
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // flush() writes the partial buffer through csvWriter, so it must run before the writer is
        // closed below.
        if (task != null) {
            task.flush();
            task.cancel();
            task = null;
        }

        if (csvWriter != null) {
            csvWriter.closeStreams();
            csvWriter = null;
        }
    }

    public void showFreqDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.curlog_freq, null);
        builder.setView(view);
        freqDialog = builder.create();
        freqDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        EditText freqInput = (EditText) view.findViewById(R.id.enter_freq);
        Button enter = (Button) view.findViewById(R.id.enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String freqStr = freqInput.getText().toString();
                if (freqStr != null) {
                    try {
                        intervalMs = Integer.parseInt(freqStr);
                    } catch (NumberFormatException ex) {
                        intervalMs = 100;
                        VLog.d("TalveBex", "freq stringToint error:"+ ex.getMessage());
                    }
                    // A period below 1 ms falls back to the default as well.
                    if (intervalMs < 1) {
                        intervalMs = 100;
                    }
                }
                VLog.d("TalveBex", "freq:" + intervalMs);
                // Only the first confirmation schedules; while a timer exists, a new value changes
                // intervalMs but not the running period.
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(task,0, intervalMs);
                }
                freqDialog.dismiss();
            }
        });

        freqDialog.show();
    }

    public class CurLogTask extends TimerTask {
        StringBuilder buffer = new StringBuilder();
        // number of samples collected (about 3 s worth) before the buffer is written out
        private  int flushEvery = (3*1000) / intervalMs;
        private  int count = 1;

        public void flush() {
            if (buffer != null && buffer.length() > 0) {
                csvWriter.write(buffer.toString());
            }
        }

        @Override
        public void run() {
            // Locks the outer instance, the same monitor stop() holds, so a row is never half
            // built while the writer is being closed.
            synchronized (CurrentLogger.this) {
            if (running) {
                buffer.append(IoSummary.preciseTimeFormat.format(new Date()) + ",");
                buffer.append(helper.readFirstLine(currentKey));
                String temp = "";
                String vbat = "";
                if (boardTempReader != null) {
                    temp = helper.getValueOf(boardTempReader);
                }
                if (batteryVoltageReader != null) {
                    vbat = helper.getValueOf(batteryVoltageReader);
                }
                buffer.append("," + temp);
                buffer.append("," + vbat);
                count++;
                // count starts at 1 and rises after each row, so with flushEvery 30 the write
                // happens on the 30th row; that row gets no trailing newline and the buffer is
                // then emptied.
                if (count > flushEvery) {
                    count = 1;
                    csvWriter.write(buffer.toString());
                    buffer.delete(0, buffer.length());
                } else {
                    buffer.append("\n");
                }
            } else {
                // A tick that fires after stop() clears running only resets the counter.
                count = 1;
                VLog.d("TalveBex","TimerTask is stoped");
            }
            }
        }
    }
}

/*
 * Samples battery current together with board temperature and battery voltage on a fixed-rate
 * Timer and writes the readings as CSV lines through a SummaryLogWriter. startLogging creates the
 * sampling task and the writer, marks the logger running and opens a dialog. The timer starts only
 * when the user confirms a sampling period in that dialog. Each tick appends one line to an
 * in-memory buffer under the logger's lock, and the buffer is written out in batches. stopLogging
 * takes the same lock, cancels the timer, flushes the remaining lines and then closes the writer.
 */
package com.vivo.talvebex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import vivo.util.VLog;

public class CurrentLogger {
    /**
     * Double-checked singleton; volatile makes the constructed instance visible to other threads
     * once it is assigned.
     */
    private static volatile CurrentLogger instance = null;

    private Context context;
    private TalveBexCollector deviceIo;

    //for current log
    private boolean running;
    private Dialog freqDialog;
    /**
     * Sampling period in milliseconds, 100 until the dialog sets another value; it also sizes each
     * new task's write batch.
     */
    private int freqMs; // ms
    private Timer timer;
    private CurLogTask task;// current task
    private TalveBexCollector.SummaryNode vbatSensor;
    private TalveBexCollector.SummaryNode boardTempSensor;
    private String currentPath;
    private TalveBexCollector.SummaryLogWriter logWriter;

    private CurrentLogger(Context ctx) {
        context = ctx;
        deviceIo = TalveBexCollector.getInstance(context);
        //current task
        timer = null;
        task = null;
        running = false;
        freqMs = 100; // 100 ms
        // Sensors are looked up once here; a missing sensor leaves its field null, and its CSV
        // column is then written empty.
        currentPath = deviceIo.getNodePath("current");
        vbatSensor = deviceIo.findNode("vbat");
        boardTempSensor = deviceIo.findNode("primary_board_temp");
    }

    /**
     * The first caller's Context is kept; later calls return that instance and ignore their
     * argument.
     */
    public static CurrentLogger getInstance(Context ctx) {
        if (instance == null) {
            synchronized (CurrentLogger.class) {
                if (instance == null) {
                    instance = new CurrentLogger(ctx);
                }
            }
        }
        return instance;
    }

    public boolean isRunning() {
        return running;
    }

    //CurrentLogger operations
    public class CurLogTask extends TimerTask {
        /**
         * Pending CSV lines; flush sets this to null, and after that run writes nothing more.
         */
        StringBuilder buffer = new StringBuilder();

        /**
         * Writes whatever is still buffered and then discards the buffer, so it must run before
         * the writer is closed.
         */
        public void flush() {
            if (buffer != null && buffer.length() > 0) {
                logWriter.writeLine(buffer.toString());
            }
            buffer = null;
        }

        /**
         * Samples per write batch, fixed from freqMs when the task is built, which is before the
         * dialog runs: with the default 100 ms it is 3000 / 100 = 30. A period above 3000 entered
         * on an earlier start gives 0, and the buffer is then written after every sample.
         */
        private int linesPerFile = 3000 / freqMs;
        private int lineCount = 1;

        @Override
        public void run() {
            // Holds the logger's lock so a tick cannot interleave with stopLogging flushing and
            // closing the writer.
            synchronized (CurrentLogger.this) {
            if (running && buffer != null) {
                // Each line is time,current,board temperature,battery voltage; with no vbat
                // sensor, for example, the last column is empty.
                buffer.append(TalveBexCollector.logTimeFormat.format(new Date()) + ",");
                buffer.append(deviceIo.readFirstLine(currentPath));// current

                String batTempStr = "";
                if (null != boardTempSensor) {
                    batTempStr = deviceIo.nodeValue(boardTempSensor);
                }

                String vbatStr = "";
                if (null != vbatSensor) {
                    vbatStr = deviceIo.nodeValue(vbatSensor);
                }

                buffer.append("," + batTempStr);
                buffer.append("," + vbatStr);
                // lineCount starts at 1 and reaches linesPerFile + 1 after linesPerFile samples;
                // with 30, the 30th sample triggers the write, that sample gets no trailing
                // newline, and the buffer is emptied.
                lineCount ++;
                if (lineCount > linesPerFile) {
                    lineCount = 1;
                    logWriter.writeLine(buffer.toString());
                    buffer.delete(0, buffer.length());
                } else {
                    buffer.append("\n");
                }
            } else {
                // Reached after stopLogging or before running is set; it resets the batch count.
                lineCount = 1;
                VLog.d("TalveBex", "TimerTask is stoped");
            }
            }
        }
    } // end of CurLogTask

    /**
     * Order is task, dialog, writer, then running flag; the dialog is only shown here, so the
     * writer and the flag are in place before the user can press enter and start the timer.
     */
    public void startLogging() {
        VLog.d("TalveBex", "onStartCLG.");
        if (task == null) {
            task =  new CurLogTask();
        }
        showFreqDialog();
        logWriter = deviceIo.new SummaryLogWriter("CurLog", "csv");
        running = true;
    }

    public void stopLogging() {
        VLog.d("TalveBex", "onStopCLG.");
        // Clears running first so that a tick waiting on this lock finds it false, then flushes
        // the task before closing the writer the task writes to.
        synchronized (this) {
        running = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (task != null) {
            task.flush();
            task.cancel();
            task = null;
        }
        if (logWriter != null) {
            logWriter.closeStreams();
            logWriter = null;
        }
        }
    }

    public void showFreqDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View curLogFreq = LayoutInflater.from(context).inflate(R.layout.curlog_freq, null);
        builder.setView(curLogFreq);
        freqDialog = builder.create();
        // A system alert window type lets the dialog show from a non-activity context over other
        // apps.
        freqDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        final EditText enterFreqTxt = (EditText) curLogFreq.findViewById(R.id.enter_freq);
        Button enterFreqBtn = (Button) curLogFreq.findViewById(R.id.enter);
        enterFreqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String freqStr = enterFreqTxt.getText().toString();
                int freqTemp = 0;
                if(freqStr != null) {
                    try {
                        // An empty field throws here and falls back to 100 ms; for example "250"
                        // gives a 250 ms period, while "0" or "-5" give 100.
                        freqTemp = Integer.parseInt(freqStr);
                        // a non-positive period cannot be scheduled, fall back to the default
                        freqMs = freqTemp > 0 ? freqTemp : 100;// total freq ms
                    } catch (NumberFormatException e) {
                        freqMs = 100;// default freq ms
                        VLog.d("TalveBex", "freq stringToint error:" + e.getMessage());
                    }
                }
                VLog.d("TalveBex", "freq:" + freqMs);
                // Only the first confirmation schedules the task, which starts at once; if a timer
                // already exists, the new freqMs is stored but the running schedule keeps its old
                // period.
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(task, 0, freqMs);
                }
                freqDialog.dismiss();
            }
        });
        freqDialog.show();
    }
    //CurrentLogger operations end.
}//end of CurrentLogger

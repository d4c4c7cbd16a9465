/*
 * Records battery summary logs while a periodic task runs, and keeps a software estimate of the
 * charge level (softSoc) by integrating the sampled battery current. startRecord starts
 * RecordTask, whose start creates three CSV writers, picks the collector nodes to log, registers
 * socListener and asks the user for the averaging interval. onTick then samples the ibat node and,
 * once per interval window, calls onAction with "action.interval". onAction writes node values
 * plus softSoc, average current and capacity to the interval or percent file, writes event names
 * to the Bigdata file, and mirrors text to an optional UI handler. softSoc is compared with the
 * reported level to set alertMessage, and updateBaseline re-estimates capacity and restarts the
 * integration.
 */
package app.fuel.summary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.vivo.talvebex.TalveBexService;
import com.vivo.talvebex.R;
import com.vivo.talvebex.SecureIntent;
import com.vivo.talvebex.NotifyHelper;
import com.vivo.talvebex.TalveBexCollector;
import com.vivo.talvebex.TalveBexCollector.SummaryLogWriter;
import com.vivo.talvebex.PeriodicTask;
import com.vivo.talvebex.DeviceInfo;

import java.util.ArrayList;
import java.util.Date;

import vivo.util.VLog;

public class TalveBexRecorder {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully constructed object.
     */
    private static volatile TalveBexRecorder instance;
    /**
     * Optional UI handler from setHandler; log text is sent as what 1 carrying the text, a clear
     * request as what 2, and nothing is sent while it is null.
     */
    private Handler handler;
    private Context context;
    private TalveBexCollector eventLogger;
    private NotifyHelper batteryInfo;
    private RecordTask recordFile;
    private ArrayList<TalveBexCollector.SummaryNode> fuelItems;
    private SummaryLogWriter intervalWriter;
    private SummaryLogWriter percentWriter;
    private SummaryLogWriter bigdataWriter;

    /**
     * Denominator for softSoc; starts at fullCapacity and is replaced only by updateBaseline.
     */
    private int batteryCapacity;
    /**
     * Reported level at the start of the current integration, taken from sysfs in start and from
     * lastSoc in updateBaseline.
     */
    private int baseSoc;
    private float averageCurrent;
    /**
     * Charge drawn since baseSoc, accumulated once per interval as average current times the
     * interval in hours.
     */
    private float coulombCount;
    private float currentSum;
    /**
     * Position within the current averaging window, counting from 1; the value 1 marks a window
     * start.
     */
    private int sampleCount;
    private int softSoc;
    /**
     * Latest level from the soc event as a truncated percentage; socRising tells whether the last
     * change went up.
     */
    private int lastSoc;
    private boolean socRising;
    /**
     * Reference capacity: device capacity scaled to 97% minus 20, used for the plausibility checks
     * in updateBaseline.
     */
    private int fullCapacity;

    private Dialog dialog;
    private String logBuffer = "";
    private String alertMessage;
    /**
     * False until the first onAction after start writes an initial line to both CSV files and
     * starts the stay timer.
     */
    private boolean logStarted;
    private TalveBexCollector.SummaryNode ibatSensor;
    private long lastTimeMillis;
    private long stayMillis;
    /**
     * Averaging window length in ticks, 60 until the dialog sets it, and never below 1 once
     * confirmed.
     */
    private int intervalSeconds;
    private TalveBexService.FuelObserver socListener = new TalveBexService.FuelObserver() {

        @Override // com.vivo.talvebex.TalveBexService.FuelObserver
        public void onFuelEvent(String action, Intent intent) {
            if (action != null && intent != null && action.equals("action.soc")) {
                SecureIntent secureIntent = new SecureIntent(intent);
                // Example: level 57 with scale 100 gives 57, level 150 with scale 300 gives 50,
                // and a missing scale is treated as 100.
                int curSoc = (int) ((((float) secureIntent.getIntExtra("level", 0)) * 100.0f) /
                        ((float) secureIntent.getIntExtra("scale", 100)));
                // Only a changed level updates the direction, so repeated broadcasts at the same
                // level keep the earlier socRising.
                if (curSoc != TalveBexRecorder.this.lastSoc) {
                    if (curSoc > TalveBexRecorder.this.lastSoc) {
                        TalveBexRecorder.this.socRising = true;
                    } else {
                        TalveBexRecorder.this.socRising = false;
                    }
                    TalveBexRecorder.this.lastSoc = curSoc;
                }
            }
            // Every observed event, not just soc, is forwarded; onAction itself ignores it unless
            // recording is active.
            TalveBexRecorder.this.onAction(action);
        }
    };

    private void appendLog(String data) {
        boolean needClear = false;
        // The buffer is capped near 10240 characters: past that it restarts with the new text, and
        // the clear request is queued before the text so the UI drops old content first.
        if (this.logBuffer.length() > 10240) {
            this.logBuffer = data;
            needClear = true;
        } else {
            this.logBuffer += data;
        }
        Handler logHandler = this.handler;
        if (logHandler != null) {
            if (needClear) {
                Message message = logHandler.obtainMessage(2);
                this.handler.sendMessage(message);
            }
            Message message2 = this.handler.obtainMessage(1, data);
            this.handler.sendMessage(message2);
        }
    }

    private void clearLog() {
        this.logBuffer = "";
        Handler logHandler = this.handler;
        if (logHandler != null) {
            Message message = logHandler.obtainMessage(2);
            this.handler.sendMessage(message);
        }
    }

    /**
     * Periodic task that owns the recording lifecycle; its start, stop, onRotate and onTick
     * callbacks drive all file writing.
     */
    private class RecordTask extends PeriodicTask {
        public RecordTask(Context context, String name) {
            // Passes 600000 as delay and 995 as firstDelay to PeriodicTask.
            this(context, name, 600000, 995);
        }

        public RecordTask(Context context, String name, int delay, long firstDelay) {
            super(context, name, delay, firstDelay);
        }

        @Override // com.vivo.talvebex.PeriodicTask
        public void onRotate() {
            // Empties the mirrored log, waits 500 ms, then closes and recreates each writer's
            // files so later lines go to new files; writers already nulled by stop are skipped.
            TalveBexRecorder.this.clearLog();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (TalveBexRecorder.this.intervalWriter != null) {
                TalveBexRecorder.this.intervalWriter.closeStreams();
                TalveBexRecorder.this.intervalWriter.createFiles();
            }
            if (TalveBexRecorder.this.percentWriter != null) {
                TalveBexRecorder.this.percentWriter.closeStreams();
                TalveBexRecorder.this.percentWriter.createFiles();
            }
            if (TalveBexRecorder.this.bigdataWriter != null) {
                TalveBexRecorder.this.bigdataWriter.closeStreams();
                TalveBexRecorder.this.bigdataWriter.createFiles();
            }
        }

        @Override // com.vivo.talvebex.PeriodicTask
        public void start() {
            TalveBexRecorder.this.logStarted = false;
            // The interval and percent writers get the extra true flag and the Bigdata writer does
            // not; all three exist before the observer is added.
            TalveBexRecorder.this.intervalWriter = TalveBexRecorder.this.eventLogger
                    .new SummaryLogWriter("%per_interval", "csv", true);
            TalveBexRecorder.this.percentWriter = TalveBexRecorder.this.eventLogger
                    .new SummaryLogWriter("%per_percent", "csv", true);
            TalveBexRecorder.this.bigdataWriter = TalveBexRecorder.this.eventLogger
                    .new SummaryLogWriter("Bigdata", "csv");
            String[] recordNodes = TalveBexRecorder.this.context.getResources().getStringArray(
                    R.array.record);


            // Fills fuelItems with the collector nodes named in the record array, which fixes the
            // column order for every later line.
            TalveBexRecorder.this.eventLogger.selectNodes(recordNodes, TalveBexRecorder.this.fuelItems);
            StringBuffer sb = new StringBuffer();
            // Header row: time, one column per node, then softsoc, iavg, mAh and usetime; data
            // lines fill the first three from softSoc, averageCurrent and batteryCapacity, and
            // percent lines put their stay text in the last column.
            sb.append("time,");

            for (TalveBexCollector.SummaryNode node : TalveBexRecorder.this.fuelItems) {

                node.getName(sb);
                sb.append(",");

            }
            sb.append("softsoc,iavg,mAh,usetime");
            TalveBexRecorder.this.ibatSensor = TalveBexRecorder.this.eventLogger
                    .findNode("ibat");
            // Integration restarts from zero with sampleCount 1, so the first tick opens a new
            // window.
            TalveBexRecorder.this.averageCurrent = 0.0f;
            TalveBexRecorder.this.coulombCount = 0.0f;
            TalveBexRecorder.this.currentSum = 0.0f;
            TalveBexRecorder.this.sampleCount = 1;
            TalveBexRecorder.this.intervalSeconds = 60;
            // The kernel-reported level becomes both the starting lastSoc and the baseline for
            // softSoc.
            TalveBexRecorder.this.lastSoc = TalveBexRecorder.this.eventLogger
                    .readIntFromFile("/sys/class/power_supply/battery/capacity");
            TalveBexRecorder.this.baseSoc = TalveBexRecorder.this.lastSoc;
            TalveBexRecorder.this.alertMessage = null;
            TalveBexRecorder.this.intervalWriter.writeLine(sb.toString());
            TalveBexRecorder.this.percentWriter.writeLine(sb.toString());
            // The observer is added only after writers, nodes and baseline are ready, since each
            // event leads into onAction.
            TalveBexService.addObserver(TalveBexRecorder.this.socListener);
            TalveBexRecorder.this.showFrequencyDialog();
            TalveBexRecorder.this.clearLog();
            TalveBexRecorder.this.batteryInfo.startNotify(100);
            VLog.d("TalveBex", "FuelRecordProc start:" + TalveBexRecorder.this.lastSoc);
            // The base task is started last, after all state that onTick reads has been set.
            super.start();
        }

        @Override // com.vivo.talvebex.PeriodicTask
        public void stop() {
            // Reset so the next start writes a fresh initial line.
            TalveBexRecorder.this.logStarted = false;
            TalveBexRecorder.this.batteryInfo.stopNotify(100);
            // The observer is removed and the nodes cleared before the writers are closed and
            // nulled; onAction checks each writer for null before writing.
            TalveBexService.removeObserver(TalveBexRecorder.this.socListener);
            if (!TalveBexRecorder.this.fuelItems.isEmpty()) {
                TalveBexRecorder.this.fuelItems.clear();
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (TalveBexRecorder.this.intervalWriter != null) {
                TalveBexRecorder.this.intervalWriter.closeStreams();
                TalveBexRecorder.this.intervalWriter = null;
            }
            if (TalveBexRecorder.this.percentWriter != null) {
                TalveBexRecorder.this.percentWriter.closeStreams();
                TalveBexRecorder.this.percentWriter = null;
            }
            if (TalveBexRecorder.this.bigdataWriter != null) {
                TalveBexRecorder.this.bigdataWriter.closeStreams();
                TalveBexRecorder.this.bigdataWriter = null;
            }
            super.stop();
        }

        @Override // com.vivo.talvebex.PeriodicTask
        public void onTick(Object arg) {
            // Ticks arriving while the task is not running are ignored.
            if (isRunning()) {
                int ibatValue = 0;
                String inputString = TalveBexRecorder.this.eventLogger
                        .nodeValue(TalveBexRecorder.this.ibatSensor);
                try {
                    // An unparsable ibat value leaves the sample at 0 for this tick.
                    ibatValue = Integer.parseInt(inputString);
                } catch (NumberFormatException e) {
                    VLog.d("TalveBex", "ibat stringToint error:" + e.getMessage());
                }

                // With a one-tick interval the newest sample is used directly as the average.
                if (TalveBexRecorder.this.intervalSeconds <= 1) {
                    TalveBexRecorder.this.averageCurrent = (float) ibatValue;
                } else {
                    // Window start: the interval record for the window just finished is written
                    // first, using that window's average, before a new sum begins with this
                    // sample.
                    if (TalveBexRecorder.this.sampleCount <= 1) {
                        TalveBexRecorder.this.onAction("action.interval");
                        TalveBexRecorder talveBexRecorder = TalveBexRecorder.this;
                        talveBexRecorder.currentSum = (float) ibatValue;
                        talveBexRecorder.averageCurrent = (float) ibatValue;
                    } else {
                        TalveBexRecorder.this.currentSum =
                                TalveBexRecorder.this.currentSum + ((float) ibatValue);
                        TalveBexRecorder.this.averageCurrent =
                                TalveBexRecorder.this.currentSum /
                                        ((float) TalveBexRecorder.this.sampleCount);
                    }
                    // Trace with intervalSeconds 3: tick 1 writes the record and sets the sum to
                    // s1, ticks 2 and 3 give averages (s1+s2)/2 and (s1+s2+s3)/3, then sampleCount
                    // reaches 4, wraps to 1, and tick 4 writes a record using the three-sample
                    // average.
                    TalveBexRecorder.this.sampleCount =
                            TalveBexRecorder.this.sampleCount + 1;
                    if (TalveBexRecorder.this.sampleCount > TalveBexRecorder.this.intervalSeconds) {
                        TalveBexRecorder.this.sampleCount = 1;
                    }
                }
            }
        }
    }

    /**
     * Only the context of the first call is kept; the arguments of later calls are ignored.
     */
    public static TalveBexRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (TalveBexRecorder.class) {
                if (instance == null) {
                    instance = new TalveBexRecorder(context);
                }
            }
        }
        return instance;
    }

    private TalveBexRecorder(Context context) {
        this.context = context;
        this.eventLogger = TalveBexCollector.getInstance(context);
        this.batteryInfo = NotifyHelper.getInstance(this.context);
        this.recordFile = new RecordTask(this.context, "record");
        this.fuelItems = new ArrayList<>();
        // Example: a reported capacity of 4000 gives 4000 * 97 / 100 = 3880 with integer division,
        // then minus 20 = 3860.
        this.fullCapacity = (DeviceInfo.getBatteryCapacity(this.context) * 97) / 100;
        this.fullCapacity -= 20;
        this.batteryCapacity = this.fullCapacity;
    }

    public void flushLog() {
        Handler logHandler = this.handler;
        // Resends the whole buffer as one what 1 message; a buffer of one character or less is not
        // sent.
        if (logHandler != null && this.logBuffer.length() > 1) {
            Message message = logHandler.obtainMessage(1, this.logBuffer);
            this.handler.sendMessage(message);
        }
    }

    public boolean isRecording() {
        return this.recordFile.isRunning();
    }

    public String getAlertMessage() {
        return this.alertMessage;
    }

    public void onAction(String action) {
        StringBuffer sb = new StringBuffer();
        // Nothing is logged while recording is stopped.
        if (!this.recordFile.isRunning()) {
            return;
        }

        // One timestamp prefix is shared by every line written from this call.
        String prefix = TalveBexCollector.eventTimeFormat.format(new Date()) + ",";
        sb.append(prefix);

        for (TalveBexCollector.SummaryNode node : this.fuelItems) {
            node.collectOutput(sb);

        }
        if ("action.interval".equals(action)) {
            // Example: an average of 500 over a 60-tick interval adds 500 * 60 / 3600 = 8.33.
            this.coulombCount +=
                    this.averageCurrent * ((float) this.intervalSeconds) / 3600.0f;
            // The baseline minus the used share of capacity, rounded; example: baseSoc 80,
            // coulombCount 38.6 and capacity 3860 give 80 - 1.0 = 79.
            this.softSoc =
                    Math.round(((float) this.baseSoc) -
                            ((this.coulombCount * 100.0f) / ((float) this.batteryCapacity)));
            VLog.d("TalveBex",
                    "Base=" + this.baseSoc + ",Softsoc=" + this.softSoc + ",Coulomb=" + this.coulombCount +
                            ",Capacity=" + this.batteryCapacity);
            int diff = Math.abs(this.softSoc - this.lastSoc);
            // No alert at the range edges, with lastSoc at most 1 or at least 100. Otherwise an
            // alert is set when estimate and reported level differ by more than 8, or by more than
            // 5 while the level is rising; example: lastSoc 50 and softSoc 44 alert only when
            // rising.
            if (this.lastSoc <= 1 || this.lastSoc >= 100 ||
                    (diff <= 8 && (!this.socRising || diff <= 5))) {
                this.alertMessage = null;
            } else {
                this.alertMessage = prefix + " soc=" + this.lastSoc + ", softsoc=" + this.softSoc;
            }
        }
        // The trailing values always show the latest estimate, even for actions other than
        // interval.
        String line =
                sb.toString() + this.softSoc + "," + this.averageCurrent + "," + this.batteryCapacity +
                        ",";
        // The first event after start writes one full line to both CSV files and the log and
        // begins the stay timer.
        if (!this.logStarted) {
            this.logStarted = true;
            this.stayMillis = 0;
            this.lastTimeMillis = System.currentTimeMillis();
            SummaryLogWriter writer = this.intervalWriter;
            if (writer != null) {
                writer.writeLine(line);
            }
            SummaryLogWriter writer2 = this.percentWriter;
            if (writer2 != null) {
                writer2.writeLine(line);
            }
            appendLog(line + "\n");
        }
        // Event-type actions only log their name to the Bigdata file and the UI.
        switch (action) {
            case "action.bstatus":
            case "action.screen":
            case "action.date":
            case "action.plug":
            case "action.timeout":
            case "action.top": {
                SummaryLogWriter writer = this.bigdataWriter;
                if (writer != null) {
                    writer.writeLine(prefix + action);
                }
                appendLog(prefix + action + "\n");
                break;
            }
            // Interval lines go only to the file, not to the UI log.
            case "action.interval": {
                SummaryLogWriter writer = this.intervalWriter;
                if (writer != null) {
                    writer.writeLine(line);
                }
                break;
            }
            case "action.soc": {
                long time = System.currentTimeMillis();
                // socListener has already updated lastSoc, so this is the level just left when it
                // moves by one: rising to 51 records 50, falling to 49 records 50.
                int curSoc2 = this.socRising ? this.lastSoc - 1 : this.lastSoc + 1;
                // Time spent at that level since the previous soc event, or since logging started,
                // written as whole seconds.
                this.stayMillis = time - this.lastTimeMillis;
                SummaryLogWriter writer = this.percentWriter;
                if (writer != null) {
                    writer.writeLine(
                            line + curSoc2 + "% stay " + (this.stayMillis / 1000) + "s");
                }
                this.stayMillis = 0;
                this.lastTimeMillis = time;
                SummaryLogWriter writer2 = this.bigdataWriter;
                if (writer2 != null) {
                    writer2.writeLine(prefix + action);
                }
                appendLog(line + "\n" + prefix + action + "\n");
                break;
            }
            default:
                break;
        }
    }

    public void startRecord() {
        VLog.d("TalveBex", "onStartRecord.");
        // A start request while already running is ignored.
        if (!this.recordFile.isRunning()) {
            this.recordFile.start();
        }
    }

    public void stopRecord() {
        VLog.d("TalveBex", "onStopRecord.");
        // Delegates to RecordTask.stop, which removes the observer and closes and drops the
        // writers.
        this.recordFile.stop();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void showFrequencyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);

        final View view = layoutInflater.inflate(R.layout.record_freq, null);

        builder.setView(view);
        this.dialog = builder.create();
        this.dialog.getWindow().setType(2003);

        final EditText intervalInput = view.findViewById(R.id.enter_interval);
        ((Button) view.findViewById(R.id.enter)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Example: "abc" resets the interval to 60, while "0" or a negative value is
                // raised to 1 below.
                String freq = intervalInput.getText().toString();
                if (freq != null) {
                    try {
                        TalveBexRecorder.this.intervalSeconds = Integer.parseInt(freq);
                        VLog.d("TalveBex", "interval freq:" + TalveBexRecorder.this.intervalSeconds);
                    } catch (NumberFormatException e) {
                        TalveBexRecorder.this.intervalSeconds = 60;
                        VLog.d("TalveBex", "interval freq stringToint error:" + e.getMessage());
                    }
                }
                if (TalveBexRecorder.this.intervalSeconds < 1) {
                    TalveBexRecorder.this.intervalSeconds = 1;
                }
                // The dialog is dismissed only from this button; the default of 60 stays until it
                // is pressed.
                TalveBexRecorder.this.dialog.dismiss();
            }
        });
        this.dialog.show();
    }

    public void updateBaseline(int capacity) {
        int cap;
        // Midpoint of softSoc and lastSoc (integer division) against the baseline; with a delta of
        // 0 the measured capacity is 0 and is rejected below unless fullCapacity is under 300.
        int socDelta = Math.abs(((this.softSoc + this.lastSoc) / 2) - this.baseSoc);
        if (socDelta > 0) {
            // Capacity measured in this run: charge used per percent, times 100.
            cap = (int) Math.abs((this.coulombCount * 100.0f) / ((float) socDelta));
        } else {
            cap = 0;
        }
        // The measured value is accepted if within 300 of fullCapacity, else the caller's value if
        // within 300, else fullCapacity. Example: fullCapacity 3860, coulombCount 390, softSoc and
        // lastSoc 70, baseSoc 80 give delta 10 and cap 3900, which is accepted.
        if (Math.abs(cap - this.fullCapacity) < 300) {
            this.batteryCapacity = cap;

        } else if (Math.abs(capacity - this.fullCapacity) < 300) {
            this.batteryCapacity = capacity;

        } else {
            this.batteryCapacity = this.fullCapacity;

        }
        // The baseline moves to the current reported level and the accumulators reset, so the next
        // integration starts fresh.
        this.baseSoc = this.lastSoc;
        this.averageCurrent = 0.0f;
        this.coulombCount = 0.0f;
        this.currentSum = 0.0f;
        this.sampleCount = 1;
        VLog.d("TalveBex", "BasePercent=" + this.baseSoc + ", BatteryCapacity=[" + this.fullCapacity + "," + cap + "," + capacity + "]");

    }
}

/*
 * Records battery telemetry while a periodic task runs and writes it as CSV rows to four log
 * writers, while also mirroring it to an in-memory text buffer that is pushed to a UI Handler. The
 * inner RecordTask samples the "ibat" node on each data tick and averages it over intervalSeconds
 * samples. At the end of each interval it calls recordAction("action.interval"), which adds that
 * average to a coulomb total and turns the total into a software SOC estimate. Broadcast actions
 * such as SOC changes, screen or plug events also go through recordAction. startRecord/stopRecord
 * drive the task, and calibrateCapacity resets the coulomb baseline.
 */
package fuel.recorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.vivo.talvebex.SummaryUtils;
import com.vivo.talvebex.TalveBexService;
import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;
import com.vivo.talvebex.R;
import com.vivo.talvebex.FuelNotifier;
import com.vivo.talvebex.SecureIntent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import vivo.util.VLog;

public class FuelRecorder {
    private static final String TAG = "FuelRecordProc";
    private static final int MSG_APPEND_LOG = 1;
    private static final int MSG_CLEAR_LOG = 2;
    private Context context;
    private IoSummary helper;
    private int batteryCapacity;
    private int capacityThreshold;
    /**
     * Volatile so that the double-checked locking in getInstance does not publish a partly built
     * object.
     */
    private static volatile FuelRecorder instance = null;
    private IoSummary.Node ibatItem;
    private ArrayList<IoSummary.Node> items;
    private IoSummary.LogFileWriter intervalWriter;
    private IoSummary.LogFileWriter percentWriter;
    private IoSummary.LogFileWriter bigdataWriter;
    private IoSummary.LogFileWriter itemWriter;
    private int softSoc;
    private boolean socRising;
    private int lastSoc;
    private int baseSoc;
    /**
     * Charge accumulated since baseSoc was taken, in the current's unit times hours.
     */
    private float coulomb;     //coulomb log
    private float avgCurrent;  //average current
    private float currentSum;
    private int sampleCount;
    private boolean recording;
    private RecordTask task;
    private Handler handler;
    private String logBuffer;
    private int intervalSeconds;
    private long lastTimeMillis;
    private long stayMillis;
    private FuelNotifier notifier;
    private Dialog dialog;
    private String socAlert;

    /**
     * Supplies the callbacks that drive the recorder. start() prepares the writers and state,
     * onData samples current, onIntentReceived forwards events, onThreshold reopens the writers,
     * and stop() tears everything down.
     */
    private class RecordTask extends PeriodicMonitor {
        public RecordTask(Context context, String tag) {
            // Passes 600000 as the monitor's maxNr and 995 as its interval.
            super(context, tag, 600000, 995L);
        }
        public RecordTask(Context context, String tag, int maxNr, long interval) {
            super(context, tag, maxNr, interval);
        }
        @Override
        public void onIntentReceived(String tag, Intent intent) {
            if (tag != null && intent != null) {
                if (tag.equals("action.soc")) {
                    Intent si = new SecureIntent(intent);
                    int soc = si.getIntExtra("level", 0);
                    int scale = si.getIntExtra("scale", 100);

                    // Scales the raw level to a percentage, so level 45 with scale 50 gives 90.
                    // The direction of the last change is kept in socRising, which the action.soc
                    // row and the SOC alert both use.
                    int soc100  = (int) (soc * 100.0f / scale);
                    if (soc100 != lastSoc) {
                        if (soc100 > lastSoc) {
                            socRising = true;
                        } else {
                            socRising = false;
                        }
                        lastSoc = soc100;
                    }
                }
            }
            // Every received tag is logged, not only action.soc. recordAction itself returns early
            // when the task is not running.
            recordAction(tag);
        }

        @Override
        public void onThreshold() {
            // Clears the UI log, waits 500 ms, then closes and reopens each writer that exists.
            FuelRecorder ref = FuelRecorder.this;
            ref.clearLog();
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ref.intervalWriter != null) {
                ref.intervalWriter.closeStreams();
                ref.intervalWriter.open();
            }
            if (ref.percentWriter != null) {
                ref.percentWriter.closeStreams();
                ref.percentWriter.open();
            }
            if (ref.bigdataWriter != null) {
                ref.bigdataWriter.closeStreams();
                ref.bigdataWriter.open();
            }
            if(ref.itemWriter != null){
                ref.itemWriter.closeStreams();
                ref.itemWriter.open();
            }
        }

        @Override
        public void start() {
            FuelRecorder ref = FuelRecorder.this;
            // Resetting this makes the first recordAction after start write one full row to the
            // interval, percent and item logs.
            ref.recording = false;
            ref.intervalWriter = ref.helper.new LogFileWriter("%per_interval", "csv", true);
            ref.percentWriter = ref.helper.new LogFileWriter("%per_percent", "csv", true);
            ref.bigdataWriter = ref.helper.new LogFileWriter("Bigdata", "csv");
            ref.itemWriter = ref.helper.new LogFileWriter("ItemData", "csv", true);

            String[] nodes = ref.context.getResources().getStringArray(R.array.record);
            ref.helper.filterNodes(nodes, ref.items);

            StringBuffer sb = new StringBuffer();
            sb.append("time,");
            for (IoSummary.Node item : ref.items) {
                item.key(sb);
                sb.append(",");
            }
            sb.append(ref.helper.readFirstLine("/sys/class/cms_class/table_title"));
            sb.append(",");
            // The last header column "usetime" is filled only in the percent log, by the "N% stay
            // Ts" text that action.soc appends.
            sb.append("softsoc,iavg,mAh,usetime");

            VLog.d(TAG, "items.toString()" + sb.toString());
            ref.ibatItem = ref.helper.findNode("ibat");
            ref.currentSum = ref.avgCurrent = ref.coulomb = 0;
            // sampleCount starts at 1, so the first onData tick records an interval row before any
            // current has been summed. The coulomb total therefore grows by 0 on that first row.
            ref.sampleCount = 1;
            ref.intervalSeconds = 60;
            ref.lastSoc = ref.helper.readIntFromFile("/sys/class/power_supply/battery/capacity");
            // The SOC at start is the reference that softSoc counts down from.
            ref.baseSoc = ref.lastSoc;
            ref.socAlert = null;

            ref.intervalWriter.write(sb.toString());
            ref.percentWriter.write(sb.toString());

            String ilocalHead = "time,status,"
                    + ref.helper.readFirstLine("/sys/class/talvebex/item")
                    + ref.helper.readFirstLine("/sys/class/talvebex/item_ex");

            ref.itemWriter.write(ilocalHead);

            TalveBexService.addListener(this);
            // The interval stays 60 seconds until the user confirms a value in the dialog.
            ref.showIntervalDialog();
            ref.clearLog();
            ref.notifier.startNotification(100);
            VLog.d(TAG, "FuelRecordProc start:" + ref.lastSoc);
            // super.start() runs last so the periodic callbacks only begin once the writers, node
            // list and counters are set.
            super.start();
        }

        @Override
        public void stop() {
            FuelRecorder ref = FuelRecorder.this;
            // The 500 ms pause comes before the writers are closed and nulled. Once nulled, the
            // null checks in recordAction skip any late writes.
            ref.recording = false;
            ref.notifier.stopNotification(100);
            TalveBexService.removeListener(this);
            if (!ref.items.isEmpty()) {
                ref.items.clear();
            }

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ref.intervalWriter != null) {
                ref.intervalWriter.closeStreams();
                ref.intervalWriter = null;
            }
            if (ref.percentWriter != null) {
                ref.percentWriter.closeStreams();
                ref.percentWriter = null;
            }
            if (ref.bigdataWriter != null) {
                ref.bigdataWriter.closeStreams();
                ref.bigdataWriter = null;
            }
            if(ref.itemWriter != null){
                ref.itemWriter.closeStreams();
                ref.itemWriter = null;
            }
            super.stop();
        }

        @Override
        public void onData(Object object) {
            int value = 0;
            String s;
            FuelRecorder ref = FuelRecorder.this;
            if (getRunning()) {
                s = ref.helper.getValueOf(ref.ibatItem);
                try {
                    value = Integer.parseInt(s);
                } catch (NumberFormatException ex) {
                    VLog.d(TAG, "ibat stringToint error:" + ex.getMessage());
                }

                // With an interval below 1, the average just follows the latest sample and no
                // interval rows are written. The dialog clamps entered values to at least 1.
                if (ref.intervalSeconds < 1) {
                    ref.avgCurrent = value;
                    return;
                }

                if (ref.sampleCount <= 1) {
                    ref.recordAction("action.interval");
                    ref.avgCurrent = ref.currentSum = value;
                } else {
                    ref.currentSum += value;
                    ref.avgCurrent = ref.currentSum / ref.sampleCount;
                }
                ref.sampleCount++;
                if (ref.sampleCount > ref.intervalSeconds) {
                    ref.sampleCount = 1;
                }
            }
        }
    }

    /**
     * Caps the buffer at about 10240 characters. Once it is exceeded, the next chunk replaces the
     * whole buffer, and MSG_CLEAR_LOG is sent before that chunk's append so the UI matches.
     */
    private void appendLog(String buffer) {
        boolean clear = false;
        if (logBuffer.length() > 10240) {
            logBuffer = buffer;
            clear = true;
        } else {
            logBuffer += buffer;
        }

        if (handler != null) {
            if (clear) {
                handler.sendMessage(handler.obtainMessage(MSG_CLEAR_LOG));
            }
            handler.sendMessage(handler.obtainMessage(MSG_APPEND_LOG, buffer));
        }
    }

    private void clearLog() {
        logBuffer = "";
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_CLEAR_LOG));
        }
    }

    public static FuelRecorder getInstance(Context context){
        if(instance == null){
            synchronized (FuelRecorder.class){
                if(instance == null){
                    instance = new FuelRecorder(context);
                }
            }
        }
        return instance;
    }
    private FuelRecorder(Context context){
        this.context = context;
        helper = IoSummary.getInstance(this.context);
        notifier = FuelNotifier.getInstance(this.context);
        task = new RecordTask(this.context, "record");
        items = new ArrayList<IoSummary.Node>();
        // Usable capacity is 97% of the default value minus 20. For example, 4000 gives 3880 − 20
        // = 3860. This also serves as the reference that calibrateCapacity checks against.
        capacityThreshold = SummaryUtils.getDefaultBatteryCapacity(this.context) * 97 / 100 - 20;
        batteryCapacity = capacityThreshold;
    }

    public boolean isRecording(){
        return task.getRunning();
    }

    public String getSocAlert() {
        return socAlert;
    }

    /**
     * Builds two rows from the same timestamp. sb holds the node dumps plus the table_item line,
     * and bigdata holds the battery status plus the talvebex data lines. Which writers receive
     * them depends on the action. Unknown actions only trigger the one-time first-row write.
     */
    public void recordAction(String action) {
        Iterator<IoSummary.Node> iterator;
        StringBuffer sb = new StringBuffer();
        StringBuilder bigdata = new StringBuilder();
        String time;

        if (!task.getRunning()) {
            return;
        }


        time = IoSummary.logTimeFormat.format(new Date()) + ",";
        sb.append(time);
        bigdata.append(time);

        iterator = items.iterator();
        while (iterator.hasNext()) {
            ((IoSummary.Node) iterator.next()).dump(sb);
        }

        sb = sb.append(helper.readFirstLine("/sys/class/cms_class/table_item"));

        bigdata.append(helper.readFirstLine("/sys/class/power_supply/battery/status") + ",");
        bigdata.append(helper.readFirstLine("/sys/class/talvebex/data"));
        bigdata.append(helper.readFirstLine("/sys/class/talvebex/data_ex"));

        if ("action.interval".equals(action)) {
            // Adds average current × seconds / 3600. With 500 and 60 s that is 8.33. softSoc =
            // round(baseSoc − coulomb × 100 / capacity), so base 80, coulomb 300 and capacity 3000
            // give 70.
            coulomb += avgCurrent * intervalSeconds / 3600.0f;
            softSoc = Math.round(baseSoc - coulomb * 100.0f / batteryCapacity);
            VLog.d(TAG, "Base=" + baseSoc + ",Softsoc=" + softSoc + ",Coulomb=" + coulomb
                +",Capacity=" + batteryCapacity);

            int diff = Math.abs(softSoc - lastSoc);
            // The alert is raised only for a reported SOC between 2 and 99 when the estimate is
            // off by more than 8, or by more than 5 while charging. For example, lastSoc 50 and
            // softSoc 41 give a diff of 9, which raises the alert. Any other interval clears it.
            if (lastSoc > 1 && lastSoc < 100 && (diff > 8 || (socRising && diff > 5))) {
                socAlert = time + " soc=" + lastSoc + ", softsoc=" + softSoc;
            } else {
                socAlert = null;
            }
        }

        // softSoc and avgCurrent keep their last values, so non-interval rows repeat the figures
        // from the latest interval.
        String data = sb.toString() + "," + softSoc + "," + avgCurrent + "," + batteryCapacity + ",";
        if (!recording) {
            recording = true;
            stayMillis = 0;
            lastTimeMillis = System.currentTimeMillis();

            if (intervalWriter != null) {
                intervalWriter.write(data);
            }
            if (percentWriter != null) {
                percentWriter.write(data);
            }
            if (itemWriter != null) {
                itemWriter.write(bigdata.toString());
            }
            appendLog(data + "\n");
        }

        switch (action) {
            case "action.interval" : {
                appendLog(data + "\n" + time + action + "\n");
                if (intervalWriter != null) {
                    intervalWriter.write(data);
                }
                if (itemWriter != null) {
                    itemWriter.write(bigdata.toString());
                }
                break;
            }
            case "action.soc" : {
                long curMs = System.currentTimeMillis();
                // Names the percent being left: while rising, a new lastSoc of 57 means 56%. The
                // stay time runs from the previous SOC change, or from the first row when there
                // was none. For example, 120000 ms gives "56% stay 120s".
                int perSoc = (socRising ? (lastSoc - 1) : (lastSoc + 1));
                stayMillis = curMs - lastTimeMillis;
                if (percentWriter != null) {
                    percentWriter.write(data + perSoc + "%" + " stay " + (stayMillis / 1000) + "s");
                }
                stayMillis = 0;
                lastTimeMillis = curMs;

                if (bigdataWriter != null) {
                   bigdataWriter.write(time + action);
                }
                appendLog(data + "\n" + time + action + "\n");
                break;
            }

            case "action.screen" :
            case "action.date" :
            case "action.timeout" :
            case "action.plug" :
            case "action.top" :
            case "action.bstatus" : {
                if (bigdataWriter != null) {
                    bigdataWriter.write(time + action);
                }
                appendLog(time + action + "\n");
                break;
            }

            default:
                break;
        }
    }


    public void flushLog() {
        // Resends the whole buffer, for example to repopulate a newly attached view. Nothing is
        // sent when the buffer is empty or holds a single character.
        if (handler != null && logBuffer != null && logBuffer.length() > 1) {
            handler.sendMessage(handler.obtainMessage(MSG_APPEND_LOG, logBuffer));
        }
    }

    public void startRecord() {
        VLog.d(TAG, "onStartRecord.");
        if (!task.getRunning()) {
            task.start();
        }
    }

    public void stopRecord() {
        VLog.d(TAG, "onStopRecord.");
        task.stop();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Shown as a system alert window so it can appear from a non-activity context. Text that fails
     * to parse resets the interval to 60, and anything below 1 is raised to 1.
     */
    public void showIntervalDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.record_freq, null);
        builder.setView(view);
        dialog = builder.create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        final EditText editText = (EditText) view.findViewById(R.id.enter_interval);
        Button enter = (Button) view.findViewById(R.id.enter);
        enter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String numberStr = editText.getText().toString();
                if (numberStr != null) {
                    try {
                        intervalSeconds = Integer.parseInt(numberStr);
                        VLog.d(TAG, "interval freq:" + intervalSeconds);
                    } catch (NumberFormatException ex) {
                        intervalSeconds = 60;
                        VLog.d(TAG, "interval freq stringToint error:" + ex.getMessage());
                    }
                }
                if (intervalSeconds < 1) {
                    intervalSeconds = 1;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * goal is the SOC drop, using the integer mean of the estimate and the reported SOC. For
     * example, base 80, softSoc 60 and lastSoc 62 give |61 − 80| = 19, and coulomb 700 then gives
     * a measured capacity of 3684. The first of measured, monitored and the threshold that lies
     * within 300 of the threshold is chosen. With a threshold of 3860, 3684 is kept.
     */
    public void calibrateCapacity(int monitored) {
        int goal = Math.abs((softSoc + lastSoc) / 2 - baseSoc);
        int measured = 0;
        if (goal > 0) {
            measured = (int) Math.abs(coulomb * 100.0f / goal);
        }
        if (Math.abs(measured - capacityThreshold) < 300) {
            batteryCapacity = measured;
        } else if (Math.abs(monitored - capacityThreshold) < 300) {
            batteryCapacity = monitored;
        } else {
            batteryCapacity = capacityThreshold;
        }
        // Starts a new counting period from the current SOC with the coulomb total and current
        // averages zeroed.
        baseSoc = lastSoc;
        avgCurrent = coulomb = currentSum = 0;
        sampleCount = 1;

        VLog.d(TAG, "BasePercent=" + baseSoc + ", BatteryCapacity=[" + capacityThreshold + "," + measured + "," + batteryCapacity + "]");
    }
}

/*
 * Runs a plug-and-unplug charging test behind a draggable overlay window, kept as a single shared
 * instance. SwitchTask.onStart builds the overlay, registers actionListener with TalveBexService
 * and reads the battery capacity. Broadcast events then reach handleCommand as command 1 (plugged
 * in), 2 (nonzero "engine" extra) or 3 (unplugged), but only while monitoring is set. onResult
 * reads its result as that command, updates PlugStats, posts the report text through handler and
 * may append a CSV row on command 3. onStop undoes the setup.
 */
package com.vivo.talvebex;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import vivo.util.VLog;

/**
 * Its state is shared by the overlay listeners, the fuel observer, the handler and the SwitchTask
 * callbacks, so every field is read and written from several of these paths.
 */
public class TalveBexFloat {

    /**
     * Only the context passed to the first getInstance call is kept; contexts from later calls are
     * ignored.
     */
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout floatLayout;
    private Button titleButton;
    private Button runButton;
    private Button closeButton;
    private TextView infoView;

    /**
     * Last raw touch position, so each ACTION_MOVE can shift the window by the distance moved
     * since the previous event.
     */
    private int touchX;
    private int touchY;
    /**
     * Toggled by taps on the title button; showInfo changes the text only while this is true.
     */
    private boolean infoVisible;
    /**
     * Toggled by the run button; onResult ignores every result while it is false.
     */
    private boolean running;
    /**
     * Read once in onStart; it picks the remark for a failed unplug and gates isRecordable.
     */
    private boolean shakeSupported;
    /**
     * When false, plug and engine events are not forwarded as commands, and a plug-in switches
     * charging off instead.
     */
    private boolean monitoring;

    private TalveBexCollector sysHelper;
    /**
     * Created lazily on the first recordable unplug and closed and cleared in onStop.
     */
    private TalveBexCollector.SummaryLogWriter csvWriter;

    /**
     * Filled in onStart from R.array.switchover; each node appends its text to the report in
     * onResult.
     */
    private ArrayList<TalveBexCollector.SummaryNode> sysItems;

    private PlugStats stats;
    private int batteryLevel;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TalveBexFloat instance = null;

    private ChargeLoopController chargeController;
    private SwitchTask switchTask;
    /**
     * A message with what 1 carries the report string. The no-argument Handler binds to the looper
     * of the thread that builds the instance, so showInfo runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String title = (String) msg.obj;
                TalveBexFloat.this.showInfo(title);
            }
        }
    };
    private TalveBexService.FuelObserver actionListener = new
            TalveBexService.FuelObserver() {
        @Override
        public void onFuelEvent(String action, Intent intent) {
            if (action != null && intent != null) {
                Intent intent1 = new SecureIntent(intent);
                if (action.equals("action.engine")) {
                    // A zero or missing "engine" extra is ignored, so command 2 needs a nonzero
                    // value.
                    if (intent1.getIntExtra("engine", 0) != 0) {
                        VLog.d("TalveBex", "engine");
                        if (TalveBexFloat.this.monitoring) {
                            TalveBexFloat.this.switchTask.handleCommand(2);
                        }
                    }
                } else if (action.equals("action.plug")) {
                    if (intent1.getIntExtra("plugged", 0) != 0) {
                        VLog.d("TalveBex", "insert");
                        if (TalveBexFloat.this.monitoring) {
                            TalveBexFloat.this.switchTask.handleCommand(1);
                        } else {
                            // Outside a monitoring window, plugging in counts nothing and turns
                            // charging and the stability app off.
                            VLog.d("TalveBex", "insert disable");
                            TalveBexFloat.this.chargeController.setCharging(false);
                            TalveBexFloat.this.chargeController.controlStabilityApp(false);
                        }
                    } else {
                        VLog.d("TalveBex", "plugout");
                        if (TalveBexFloat.this.monitoring) {
                            TalveBexFloat.this.switchTask.handleCommand(3);
                        }
                    }
                } else if (action.equals("action.soc")) {
                    // Converts the level to a percent, e.g. level 188 with scale 200 gives 94. A
                    // missing scale defaults to 100; a zero scale makes the float division give
                    // Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                    TalveBexFloat.this.batteryLevel = (int)(100.0f *
                            (float)intent1.getIntExtra("level", 0) /
                            (float)intent1.getIntExtra("scale", 100));
                    // Stop cycling near full charge and resume once the battery is nearly empty
                    if (TalveBexFloat.this.batteryLevel >= 95 &&
                            TalveBexFloat.this.monitoring) {
                        // Only the flag changes here; charging is switched off at the next plug-in
                        // through the not-monitoring branch.
                        TalveBexFloat.this.monitoring = false;
                    } else if (TalveBexFloat.this.batteryLevel <= 5 &&
                            !TalveBexFloat.this.monitoring) {
                        // Levels from 6 to 94 leave the flag as it is, so the state flips only
                        // after reaching one of the two ends.
                        TalveBexFloat.this.monitoring = true;
                        TalveBexFloat.this.chargeController.setCharging(true);
                        TalveBexFloat.this.chargeController.controlStabilityApp(true);
                    }
                }
            }
        }
    };

    /**
     * Must run before infoView is used, since infoView is assigned here; onStart calls it first
     * for that reason.
     */
    private void createFloatView() {
        VLog.d("TalveBex", "CS createFloatView");
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // The window is not focusable and not touch-modal, so touches outside the overlay still
        // reach the apps beneath it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Top-left gravity makes x and y plain offsets from the screen corner, so drag deltas can
        // be added to them directly.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        floatLayout = (LinearLayout)LayoutInflater.from(context).
                inflate(R.layout.switch_float, null);
        windowManager.addView(floatLayout, layoutParams);

        titleButton = (Button)floatLayout.findViewById(R.id.title);
        runButton = (Button)floatLayout.findViewById(R.id.run);
        closeButton = (Button)floatLayout.findViewById(R.id.close);
        infoView = (TextView)floatLayout.findViewById(R.id.info);
        // Returns false so the button still gets the event. Every ACTION_UP or ACTION_CANCEL
        // toggles the info view, even one that ends a drag. Example: down at (100,200), then a
        // move to (130,190), shifts the window by +30, -10.
        titleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = (int)event.getRawX();
                        touchY = (int)event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int newX = (int)event.getRawX();
                        int newY = (int)event.getRawY();
                        int moveX = newX - touchX;
                        int moveY = newY - touchY;
                        touchX = newX;
                        touchY = newY;
                        layoutParams.x += moveX;
                        layoutParams.y += moveY;
                        windowManager.updateViewLayout(floatLayout, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (infoVisible) {
                            infoVisible = false;
                            infoView.setVisibility(View.GONE);
                            break;
                        }
                        infoVisible = true;
                        infoView.setVisibility(View.VISIBLE);
                        break;
                }
                return false;
            }
        });
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a run zeroes the counters through stats.reset; stopping keeps them, so
                // the last report stays readable.
                if (running) {
                    running = false;
                    runButton.setText(R.string.start);
                } else {
                    running = true;
                    stats.reset();
                    runButton.setText(R.string.stop);
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tears down the whole task, overlay included; the null checks in onStop let a
                // later second stop pass without removing the view again.
                switchTask.onStop();
            }
        });
    }

    private TalveBexFloat(Context context) {
        this.context = context;
        this.sysHelper = TalveBexCollector.getInstance(context);
        this.switchTask = new SwitchTask(context, "switch");
        this.sysItems = new ArrayList<>();
    }

    /**
     * The unlocked check avoids synchronizing once the instance exists; the second check inside
     * the lock stops two threads from each building one.
     */
    public static TalveBexFloat getInstance(Context context) {
        if (instance == null) {
            synchronized (TalveBexFloat.class) {
                if (instance == null) {
                    instance = new TalveBexFloat(context);
                }
            }
        }
        return instance;
    }

    /**
     * While the info view is hidden, reports are dropped, so text shown after unhiding stays stale
     * until the next report.
     */
    private void showInfo(String title) {
        if (infoVisible) {
            infoView.setText(title);
            infoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows one plug cycle at a time: command 1 opens it, each command 2 checks the percent
     * against its start, and command 3 closes it.
     */
    private class PlugStats {
        /**
         * True between an unplug and the next plug-in, so repeated plug events within one cycle
         * bump totalCount only once.
         */
        public boolean armed;
        /**
         * True while no foreground error has been counted in the current cycle; cleared after the
         * first one, so a cycle adds at most one to fgErrCount.
         */
        public boolean errorCounted;
        /**
         * Set on the first in-range check, so a cycle adds at most one to successCount.
         */
        public boolean succeeded;
        public int fgErrCount;
        public int shakeErrCount;
        public int startPercent;
        public long startTime;
        public int successCount;
        public int totalCount;
        public String remark;

        /**
         * Column order matches the header written in onResult: time, total, success, fgerr,
         * shakeerr, reason.
         */
        public String toCsvRow() {
            String result = TalveBexCollector.eventTimeFormat.
                    format(Long.valueOf(System.currentTimeMillis())) + ",";
            result = result + totalCount + ",";
            result = result + successCount + ",";
            result = result + fgErrCount + ",";
            result = result + shakeErrCount + ",";
            result = result + remark;
            return result;
        }

        public String buildReport() {
            String report = "\nTotal count: " + totalCount;
            report += "\nSuccess count: " + successCount;
            report += "\n" + chargeController.readCoutInfo();
            report += "\nFg err count: " + fgErrCount;
            report += "\nShake err count: " + shakeErrCount;
            report += "\n" + remark;
            return report;
        }

        /**
         * Leaves startTime and startPercent alone; they are set again when the next cycle opens.
         */
        public void reset() {
            armed = true;
            succeeded = false;
            errorCounted = true;
            remark = "";
            totalCount = 0;
            successCount = 0;
            fgErrCount = 0;
            shakeErrCount = 0;
        }

        /**
         * Any other command, including 0 from a null result, changes nothing.
         */
        public void onEvent(int command) {
            switch (command) {
                case 1:
                    if (armed) {
                        armed = false;
                        succeeded = false;
                        errorCounted = true;
                        startTime = System.currentTimeMillis();
                        startPercent = batteryLevel;
                        totalCount += 1;
                        break;
                    }
                    break;
                case 2:
                    // With startPercent 50, a level of 49 counts a drop, 52 counts rising too
                    // fast, and 50 or 51 counts a success. The remark is overwritten on every
                    // check, so it reflects the latest one.
                    if (batteryLevel < startPercent) {
                        if (errorCounted) {
                            fgErrCount += 1;
                            errorCounted = false;
                        }
                        remark = "charging percent drop";
                        break;
                    }
                    if (batteryLevel > startPercent + 1) {
                        if (errorCounted) {
                            fgErrCount += 1;
                            errorCounted = false;
                        }
                        remark = "charging percent rising too fast";
                        break;
                    }
                    if (!succeeded) {
                        successCount += 1;
                        succeeded = true;
                    }
                    remark = "";
                    break;
                case 3:
                    // A cycle with no success counts a shake error. Its remark depends on
                    // duration, e.g. an unplug 7 s after plug-in gives "short insertion time :
                    // 7s".
                    if (!succeeded) {
                        shakeErrCount += 1;
                        long duration = (System.currentTimeMillis() - startTime) / 1000L;
                        if (duration < 10L) {
                            remark = "short insertion time : " + duration + "s";
                        } else if (shakeSupported) {
                            remark = "shake fail";
                        } else {
                            remark = "fast charging is not supported";
                        }
                    }
                    // Re-arms so the next plug-in opens a new cycle.
                    armed = true;
                    break;
            }
        }

        /**
         * Called after onEvent(3), so it judges the cycle that just ended. A cycle that succeeded
         * with no foreground error is not recorded, and nothing is recorded without shake support.
         */
        public boolean isRecordable() {
            if (shakeSupported && (!succeeded || !errorCounted)) {
                return true;
            }
            return false;
        }

        public PlugStats() {
            reset();
            // Sets a start time so an unplug before any plug-in still measures a duration.
            startTime = System.currentTimeMillis();
        }
    }

    private class SwitchTask extends PeriodicTask {

        public SwitchTask(Context context, String tag) {
            // Passes 10000 and 2000L on to PeriodicTask.
            this(context, tag, 10000, 2000L);
        }

        public SwitchTask(Context context, String tag, int interval, long delay) {
            super(context, tag, interval, delay);
        }

        @Override
        public void onStart() {
            VLog.d("TalveBex", "CS Start");
            String[] selectedItems = TalveBexFloat.this.context.getResources().
                    getStringArray(R.array.switchover);
            TalveBexFloat.this.sysHelper.selectNodes(selectedItems, TalveBexFloat.this.sysItems);
            TalveBexFloat.this.createFloatView();
            // stats is built here rather than in the constructor, so each start begins with zeroed
            // counters.
            TalveBexFloat.this.stats = TalveBexFloat.this.new PlugStats();
            TalveBexService.addObserver(TalveBexFloat.this.actionListener);
            TalveBexFloat.this.infoVisible = true;
            TalveBexFloat.this.running = false;
            TalveBexFloat.this.shakeSupported = DeviceInfo.isShakeSupported();
            TalveBexFloat.this.infoView.setText("waiting to start ...");
            TalveBexFloat.this.batteryLevel = TalveBexFloat.this.sysHelper.
                    readIntFromFile("/sys/class/power_supply/battery/capacity");
            // Uses the same 95 threshold as the fuel observer, so a nearly full battery starts
            // outside a monitoring window.
            if (TalveBexFloat.this.batteryLevel < 95) {
                TalveBexFloat.this.monitoring = true;
            } else {
                TalveBexFloat.this.monitoring = false;
            }
            TalveBexFloat.this.chargeController = ChargeLoopController.
                    getInstance(TalveBexFloat.this.context);
            TalveBexFloat.this.chargeController.setWakeLock(true);
            // Called last, after all the state the callbacks read has been set.
            super.onStart();
        }

        @Override
        public void onStop() {
            VLog.d("TalveBex", "CS Stop");
            TalveBexFloat.this.infoVisible = false;
            TalveBexFloat.this.running = false;
            TalveBexService.removeObserver(TalveBexFloat.this.actionListener);
            // Turns charging back on if the test had it off, so stopping never leaves the device
            // uncharged.
            if (!TalveBexFloat.this.monitoring) {
                TalveBexFloat.this.monitoring = true;
                TalveBexFloat.this.chargeController.setCharging(true);
            }
            TalveBexFloat.this.chargeController.setWakeLock(false);
            if (TalveBexFloat.this.floatLayout != null) {
                TalveBexFloat.this.windowManager.removeView(TalveBexFloat.this.floatLayout);
                TalveBexFloat.this.floatLayout = null;
            }
            if (TalveBexFloat.this.csvWriter != null) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Dropping the writer means the next recordable unplug creates a new writer and
                // header.
                TalveBexFloat.this.csvWriter.closeStreams();
                TalveBexFloat.this.csvWriter = null;
            }
            if (!TalveBexFloat.this.sysItems.isEmpty()) {
                TalveBexFloat.this.sysItems.clear();
            }
            super.onStop();
        }

        @Override
        public void onResult(Object result) {
            // Results arriving after the task stops or while the run is paused are dropped without
            // touching stats.
            if (isRunning() && TalveBexFloat.this.running) {
                StringBuffer info = new StringBuffer();
                int command = result != null ? ((Integer)result).intValue() : 0;
                for (TalveBexCollector.SummaryNode item : TalveBexFloat.this.sysItems) {
                    item.appendTo(info);
                }
                TalveBexFloat.this.stats.onEvent(command);
                info.append(TalveBexFloat.this.stats.buildReport());
                // Report text goes through handler rather than straight to the view, so showInfo
                // runs on the handler's looper.
                Message msg = TalveBexFloat.this.handler.obtainMessage(1, info.toString());
                TalveBexFloat.this.handler.sendMessage(msg);
                if (command == 3 && TalveBexFloat.this.stats.isRecordable()) {
                    if (TalveBexFloat.this.csvWriter == null) {
                        // The header is written only when a writer is created, so each writer gets
                        // exactly one header line.
                        TalveBexFloat.this.csvWriter = TalveBexFloat.this.sysHelper.
                                new SummaryLogWriter("plug_pull", "csv", true);
                        TalveBexFloat.this.csvWriter.writeLine("time," +
                                "total,success,fgerr,shakeerr,reason");
                    }
                    TalveBexFloat.this.csvWriter.writeLine(TalveBexFloat.this.
                            stats.toCsvRow());
                }
            }
        }

        /**
         * Commands arriving while the task is not running are discarded rather than queued.
         */
        public void handleCommand(int command) {
            if (isRunning()) {
                executeCommand(command);
            }
        }
    }
}

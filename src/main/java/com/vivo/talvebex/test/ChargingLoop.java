/*
 * Runs a battery charge-cycle test. It charges up to an upper percentage, stops charging, lets the
 * level fall to a lower percentage and then charges again, counting the cycles and showing a
 * report in a floating window that can be dragged. The singleton ChargingLoop owns a CloopMonitor
 * that listens for battery intents from TalveBexService and passes them to
 * PeriodicMonitor.postData; its onData runs ChargeStats.updateStats and posts the report text
 * through handler to showInfo. updateStats decides when to flip the switch, and setChargeSwitch
 * writes the limit, snapshots coulomb readings to calibrate FuelRecorder and, while Run is on,
 * calls controlCharger. startLoop must run first, because the float view, stats and socMonitor
 * only exist after CloopMonitor.start.
 */
package com.vivo.talvebex.test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.talvebex.TalveBexService;
import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;
import com.vivo.talvebex.R;
import com.vivo.talvebex.SecureIntent;
import com.vivo.talvebex.SummaryUtils;

import talvebex.TalveBexLog;
import fuel.recorder.FuelRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vivo.util.VLog;

/**
 * 充电回路测试
 */
public class ChargingLoop {
    /**
     * Used for resources, system services, the float window and starting activities; the singleton
     * keeps the context of its first getInstance call.
     */
    private Context context;

    /**
     * Battery percentage, either read from the capacity file or computed from a battery intent;
     * setChargeSwitch copies it into startCapacity or endCapacity.
     */
    private int currentLevel;
    private String chgProtectValue;    // chg_protect
    private String chgOptValue;        // chg_opt
    /**
     * Filled by readConfig; setChargeSwitch writes the upper or lower limit to this path.
     */
    private String keepChgSocValue;    // keep_chg_soc
    private String dchgCableMatched;  // dchg_cable_matched
    /**
     * Shared FuelRecorder: start begins recording if it is not already on, stop ends it, and
     * updateSocFromCoulomb passes it the measured capacity.
     */
    private FuelRecorder socMonitor;
    /**
     * Set by the ChargeStats constructor only when a fex_fifo node path exists; parseSocException
     * reads it.
     */
    private String fexFifoName;
    /**
     * Looked up in start; setChargeSwitch snapshots its value into enableCoulomb or disableCoulomb
     * on each switch.
     */
    private IoSummary.Node coulombNode;

    private KeyguardManager keyguardManager;
    private PowerManager powerManager;
    /**
     * Partial wake lock held while the monitor runs; setWakeLock uses null to mean not held, so it
     * never acquires twice.
     */
    private PowerManager.WakeLock wakeLock;

    private WindowManager windowManager;
    private LinearLayout floatLayout;
    private TextView infoView;
    private Button titleButton;
    private Button runButton;
    private Button setButton;
    private Button closeButton;
    private WindowManager.LayoutParams floatLayoutParams;
    private Dialog limitDialog;

    /**
     * Last raw pointer position, updated on each move so the window shifts by the change since the
     * previous event.
     */
    private int touchX;
    private int touchY;
    /**
     * Raw position at ACTION_DOWN, compared with the touch slop to tell a drag from a tap.
     */
    private int downX, downY;
    private boolean dragged;
    /**
     * Whether the info text is shown; showInfo only writes text, and only checks socAbnormal,
     * while this is true.
     */
    private boolean floatVisible;
    /**
     * The user's Run toggle, separate from the monitor's getRunning(); onData and onIntentReceived
     * do nothing while it is off, and setChargeSwitch only calibrates and calls controlCharger
     * while it is on.
     */
    private boolean running;
    /**
     * Direction last requested through setChargeSwitch; updateStats picks its branch from it.
     */
    private boolean chargeEnabled;
    // Defaults 3/95 also hold when ChargerSwitch drives the switch before any loop run.
    private int lowerCapacity = 3;
    private int upperCapacity = 95;

    /**
     * The only CloopMonitor; built in the constructor and started by startLoop.
     */
    private CloopMonitor loop;
    private IoSummary sysHelper;
    /**
     * Node list whose entries onData appends to the report on each tick; stop clears it and start
     * fills it again.
     */
    private ArrayList<IoSummary.Node> coulombItems;
    /**
     * Fallback capacity that updateSocFromCoulomb uses when a measured value is far from it; see
     * the constructor for the formula.
     */
    private int coulombThreshold;


    private class CloopMonitor extends PeriodicMonitor {
        public CloopMonitor(Context context, String logName) {
            // Default record limits passed through to PeriodicMonitor.
            this(context, logName, 10000, 3000L);
        }

        public CloopMonitor(Context context, String logName, int maxRecordCount, long minRecordTime) {
            super(context, logName, maxRecordCount, minRecordTime);
        }

        @Override
        public void start() {
            VLog.d(TAG, "CL Start");
            // Runs first: it fetches powerManager and keyguardManager and calls readConfig, so the
            // node paths used by setChargeSwitch and getCoutValue are set before anything below
            // uses them.
            setWakeLock(true);
            loadLabels();
            // Only cleared here, so a detected SOC alert stays latched until the monitor is
            // started again.
            socAbnormal = false;
            // Both snapshots start at the same reading, so endCapacity - startCapacity is 0 and no
            // calibration happens until a real span is recorded.
            startCapacity = endCapacity = currentLevel = sysHelper.readIntFromFile("/sys/class/power_supply/battery/capacity");
            socMonitor = FuelRecorder.getInstance(ChargingLoop.this.context);
            if (!socMonitor.isRecording()) {
                socMonitor.startRecord();
            }

            String[] arrayCloop = ChargingLoop.this.context.getResources().getStringArray(R.array.cloop);
            sysHelper.filterNodes(arrayCloop, coulombItems);
            coulombNode = sysHelper.findNode("coulomb");
            // Both coulomb snapshots start equal to the current reading.
            enableCoulomb = disableCoulomb = sysHelper.getValueOf(coulombNode);
            // Built after the node lookups; its constructor resolves fex_fifo and starts the
            // timeout clock.
            stats = new ChargeStats();

            // Must come before infoView.setText below, because infoView is only assigned inside
            // createFloatView.
            createFloatView();
            TalveBexService.addListener(this);

            // Limits return to 3/95 on every start, so values entered in the dialog before a start
            // are replaced.
            lowerCapacity = 3;
            upperCapacity = 95;
            floatVisible = true;
            // The test waits for the Run button; until then onData ignores every tick.
            running = false;
            chargeEnabled = true;
            infoView.setText("waiting to start ...");

            super.start();
        }

        @Override
        public void stop() {
            VLog.d(TAG, "CL Stop");
            floatVisible = false;
            // Cleared before setChargeSwitch(true) below, so that call only writes the upper limit
            // and skips calibration and controlCharger.
            running = false;
            // socMonitor is only assigned in start, so stop expects start to have run first.
            if (socMonitor.isRecording()) {
                socMonitor.stopRecord();
            }
            TalveBexService.removeListener(this);

            setWakeLock(false);
            // The null check makes a second stop skip removeView.
            if (floatLayout != null) {
                windowManager.removeView(floatLayout);
                floatLayout = null;
            }

            if (!coulombItems.isEmpty()) {
                coulombItems.clear();
            }
            // Leaves the device charging toward upperCapacity once the test ends.
            setChargeSwitch(true);
            super.stop();
        }

        @Override
        public void onData(Object data) {
            // Both the monitor and the user's Run toggle must be on before a report is built.
            if (!getRunning()) {
                return;
            }
            if (!running) {
                return;
            }

            StringBuffer footer = new StringBuffer();
            // A null data value reaches updateStats, which then skips the switching logic but
            // still checks SOC alerts.
            Intent batteryStatus = (data != null) ? (Intent) data : null;

            Iterator itr = coulombItems.iterator();
            IoSummary.Node node;
            while (itr.hasNext()) {
                node = (IoSummary.Node) itr.next();
                node.appendEntry(footer);
            }
            // Prints the two snapshots in the order they were taken, then the live value; while
            // charging, the last disable reading comes before the last enable reading.
            if (chargeEnabled) {
                footer.append("coulomb:" + disableCoulomb + "," + enableCoulomb + "," + sysHelper.getValueOf(coulombNode) + "\n");
            } else {
                footer.append("coulomb:" + enableCoulomb + "," + disableCoulomb + "," + sysHelper.getValueOf(coulombNode) + "\n");
            }

            stats.updateStats(batteryStatus);
            footer.append(stats.buildReport());
            // Message code 1 carries the text to handler, so the view is only touched on the
            // handler's thread.
            Message msg = handler.obtainMessage(1, footer.toString());
            handler.sendMessage(msg);
        }

        public void feedIntent(Intent intent) {
            // Intents arriving while the monitor is stopped are dropped, not queued.
            if (getRunning()) {
                postData(intent);
            }
        }

        @Override
        public void onIntentReceived(String action, Intent intent) {
            if (action == null || intent == null) {
                return;
            }
            if (action.equals("action.soc") || action.equals("action.plug")
                    || action.equals("action.bstatus") || action.equals("action.engine")) {
                // On a plug event during a run, the current direction is written again so the
                // limit is reapplied after a replug; switched is false, so no calibration runs,
                // but controlCharger is called again.
                if (running && loop.getRunning() && action.equals("action.plug")) {
                    setChargeSwitch(chargeEnabled);
                }
                // loop is the outer field, which holds the one CloopMonitor this listener belongs
                // to.
                loop.feedIntent(intent);
            }
        }
    }

    // 充电统计类
    private class ChargeStats {
        /**
         * Cycles that reached upperCapacity while plugged in and charging or full.
         */
        public long successCount;
        /**
         * The subset of those cycles in which a nonzero engine extra was seen before reaching the
         * upper limit.
         */
        public long handshakeCount;
        /**
         * One-retry flag: when a switch seems not to have taken effect, the first check re-issues
         * it and clears armed, and a second check records the failure text.
         */
        public boolean armed;
        public boolean handshakeSuccess;

        public String statusNote;
        public String extraNote;
        public boolean fexAvailable;
        /**
         * Base for the 4 h charging timeout; reset here, by Run, and when the level falls to
         * lowerCapacity.
         */
        public long startTime;

        public ChargeStats() {
            reset();
            startTime = System.currentTimeMillis();
            // An absent fex_fifo path turns off parseSocException for this ChargeStats.
            if (sysHelper.getNodePath("fex_fifo") != null) {
                fexAvailable = true;
                fexFifoName = sysHelper.getNodePath("fex_fifo");
            } else {
                VLog.d(TAG, "old version fex write from fmea");
                fexAvailable = false;
            }
        }

        /**
         * Order of lines: limit range, cycles, handshake cycles, Cout value, extra notes, charging
         * status, SOC status.
         */
        public String buildReport() {
            StringBuilder report = new StringBuilder();
            report.append("\n");
            report.append(percentRangeLabel + lowerCapacity + "%~" + upperCapacity + "%\n");
            report.append(chgCycleLabel + successCount + "\n");
            report.append(successCountLabel + handshakeCount + "\n");
            report.append(getCoutValue() + "\n");
            report.append(extraInfoLabel + extraNote + "\n");
            report.append(chgStatusLabel + statusNote + "\n");
            if (socAbnormal) {
                report.append(socStatusLabel + statusErrorText + "\n");
            } else {
                report.append(socStatusLabel + statusNormalText + "\n");
            }
            return report.toString();
        }

        /**
         * 重置当前状态
         */
        public void reset() {
            // startTime is not touched here; the Run handler sets it right after calling reset.
            armed = true;
            handshakeSuccess = false;   // 重置手机握手成功状态
            statusNote = "";
            extraNote = "";
            successCount = 0;
            handshakeCount = 0;
        }

        /**
         * 检测SOC异常情况，给出详细描述
         */
        public String parseSocException() {
            String socStatus = null;
            if (!fexAvailable) {
                return null;
            }
            // Reads the whole fifo text; null or one character or less counts as nothing to
            // report.
            String fexStatus = sysHelper.readFileText(fexFifoName);
            if (fexStatus == null || fexStatus.length() <= 1) {
                return null;
            }
            // Each line must hold at least one comma; the value taken is the text after the first
            // colon in the first field, so "fex:2000150,x" gives "2000150".
            String[] allStatus = fexStatus.split("\n");
            for (int idx = 0; idx < allStatus.length; idx++) {
                String[] subStr = allStatus[idx].split(",");
                if (subStr.length <= 1) {
                    continue;
                }
                String[] strName = subStr[0].split(":");
                if (strName.length <= 1) {
                    continue;
                }
                String statusValue = strName[1];
                // Only "2" followed by six digits is used; the digits at index 4 and 5 are parsed
                // as hex, so "2000150" gives "15" = 0x15, which sets SOC_DEVIATE, SOC_CLIMB and
                // SOC_HOP.
                if (statusValue.matches("2\\d{6}")) {
                    int nLength = statusValue.length();
                    byte socStatusValue = (byte) Integer.parseInt(statusValue.substring(nLength - 3, nLength - 1), 16);
                    // A line whose flag byte is zero adds nothing.
                    if (socStatusValue == 0) {
                        continue;
                    }
                    // Each flagged line replaces socStatus, so only the last flagged line is
                    // returned, stamped with the current time.
                    socStatus = "\nsoc exception:" + IoSummary.fileTimeFormat.format(System.currentTimeMillis()) + "\n";
                    if ((socStatusValue & 0x01) != 0) {
                        socStatus += "SOC_DEVIATE,";
                    }
                    if ((socStatusValue & 0x02) != 0) {
                        socStatus += "SOC_NEVER_FULL,";
                    }
                    if ((socStatusValue & 0x04) != 0) {
                        socStatus += "SOC_CLIMB,";
                    }
                    if ((socStatusValue & 0x08) != 0) {
                        socStatus += "SOC_HANG,";
                    }
                    if ((socStatusValue & 0x10) != 0) {
                        socStatus += "SOC_HOP,";
                    }
                    if ((socStatusValue & 0x20) != 0) {
                        socStatus += "SOC_DROP,";
                    }
                    if ((socStatusValue & 0x40) != 0) {
                        socStatus += "SOC_FAST,";
                    }
                    if ((socStatusValue & 0x080) != 0) {
                        socStatus += "SOC_FIRST_HOP";
                    }
                }
            }
            return socStatus;
        }

        public void updateStats(Intent param) {
            if (param != null) {
                // Extras are read through SecureIntent; missing level, plugged, status and engine
                // default to 0, and a missing scale defaults to 100.
                Intent newIntent = new SecureIntent(param);
                int rawlevel = newIntent.getIntExtra("level", 0);
                int scale = newIntent.getIntExtra("scale", 100);
                // Scaled to a percentage with float math then truncated: level 45 of scale 50
                // gives 90.
                currentLevel = (int) (100.0f * rawlevel / scale);
                int plugged = newIntent.getIntExtra("plugged", 0);
                int status = newIntent.getIntExtra("status", 0);
                int engine = newIntent.getIntExtra("engine", 0);

                // Charging is switched on: watch for the handshake, the upper limit or a timeout.
                if (chargeEnabled) {
                    if (!handshakeSuccess && engine != 0) {
                        handshakeSuccess = true;   // 手机握手成功
                        statusNote = "handshake success";
                    }
                    // Counts as charging only when plugged in and the status is charging or full.
                    if (plugged != 0 && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)) {
                        // Reaching the upper limit closes a cycle, clears the handshake state and
                        // switches charging off.
                        if (currentLevel >= upperCapacity) {
                            successCount++;
                            if (handshakeSuccess) {
                                handshakeCount++;
                            }
                            armed = true;
                            handshakeSuccess = false;   // 重置手机握手成功状态
                            statusNote = "";
                            setChargeSwitch(false);
                        } else {
                            // 14400 s is 4 h since startTime; clearing armed makes the timeout
                            // note appear once.
                            long timeUsed = (System.currentTimeMillis() - startTime) / 1000;
                            if (armed && timeUsed > 14400) {
                                armed = false;
                                statusNote = "charging timeout fail !";
                            }
                        }

                    } else {
                        // Switched on but not charging: re-issue the enable once, then report
                        // failure on the next check.
                        if (armed) {
                            setChargeSwitch(true);
                            armed = false;
                        } else {
                            handshakeSuccess = false;  // 重置手机握手成功状态
                            statusNote = "charging enable fail !";
                        }
                    }
                } else {
                    // Switched off but still charging: re-issue the disable once, then report
                    // failure.
                    if (plugged != 0 && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)) {
                        if (armed) {
                            setChargeSwitch(false);
                            armed = false;
                        } else {
                            statusNote = "charging disable fail !";
                        }
                    } else {
                        // At or below the lower limit, a new cycle starts: the clock restarts and
                        // charging is switched on.
                        if (currentLevel <= lowerCapacity) {
                            armed = true;
                            handshakeSuccess = false;  // 重置手机握手成功状态
                            statusNote = "";
                            startTime = System.currentTimeMillis();
                            setChargeSwitch(true);
                        }
                    }
                }
                VLog.d(TAG, "level:" + currentLevel + ", plugged:" + plugged + ", switch:" + chargeEnabled);
            }

            // An alert from FuelRecorder replaces extraNote and latches socAbnormal, which
            // buildReport and showInfo read.
            String socAlert = socMonitor.getSocAlert();
            if (socAlert != null) {
                extraNote = socAlert;
                socAbnormal = true;
            }

            // Fifo findings are appended to whatever extraNote holds.
            String socStatus = parseSocException();
            if (socStatus != null) {
                extraNote += socStatus;
            }
        }

    }

    /**
     * Level at the last disable; its partner startCapacity is the level at the last enable.
     */
    private int endCapacity;
    private int startCapacity;
    private ChargeStats stats;
    /**
     * Coulomb readings taken at the last enable and the last disable.
     */
    private String enableCoulomb;
    private String disableCoulomb;
    /**
     * Latched by updateStats and cleared only in start; showInfo pauses the run while it is set.
     */
    private boolean socAbnormal;

    /**
     * Returns the first token holding "Cout:", splitting on ", " when ", Cout:" appears and on
     * spaces otherwise; "a:1, Cout:500, b:2" gives "Cout:500", and a missing or short file gives
     * plain "Cout:".
     */
    public String getCoutValue() {
        String coutValue = "Cout:";
        String coutFullValue = sysHelper.readFileText(dchgCableMatched);
        if (coutFullValue == null || coutFullValue.length() <= 1) {
            return coutValue;
        }
        for (String split : coutFullValue.contains(", Cout:") ? coutFullValue.split(", ") : coutFullValue.split(" ")) {
            if (split.contains(coutValue)) {
                return split;
            }
        }
        return coutValue;
    }

    /**
     * 设置充电开关
     *
     * @param enabled
     */
    public void setChargeSwitch(boolean enabled) {
        // Compared before chargeEnabled is overwritten below; it tells a real direction change
        // from a repeat.
        boolean switched = (enabled != chargeEnabled);
        if (enabled) {
            TalveBexLog.logDebug(TAG, "charge enable");
            // write upper capacity limit -> keep_chg_soc
            sysHelper.runShell(sysHelper.cmdPrefix + upperCapacity + " > " + keepChgSocValue);
            chargeEnabled = true;
            // Snapshot for the next calibration; the disable branch fills the matching pair.
            enableCoulomb = sysHelper.getValueOf(coulombNode);
            startCapacity = currentLevel;
        } else {
            TalveBexLog.logDebug(TAG, "charge disable");
            // write lower capacity limit -> keep_chg_soc
            sysHelper.runShell(sysHelper.cmdPrefix + lowerCapacity + " > " + keepChgSocValue);
            chargeEnabled = false;
            disableCoulomb = sysHelper.getValueOf(coulombNode);
            endCapacity = currentLevel;
        }

        if (running) {
            // On disable at 95 after enable at 3 the span is 92, so calibration uses the coulomb
            // change over those 92 percent; on enable the span is the older endCapacity minus the
            // new startCapacity, with the readings passed in the same argument order.
            if (switched && endCapacity - startCapacity > 1) {
                updateSocFromCoulomb(enableCoulomb, disableCoulomb, endCapacity - startCapacity);
            }
            controlCharger(chargeEnabled);
        }
    }

    /**
     * Capacity per 100 percent: start 1000, stop 3000 over 50 percent gives 100*2000/50 = 4000;
     * the caller passes only amounts above 1, so there is no division by zero.
     */
    private void updateSocFromCoulomb(String chargeStartCoul, String chargeStopCoul, int amount) {
        int capacity = 0;
        int product = 0;
        try {
            product = Integer.parseInt(chargeStartCoul);
            capacity = 100 * (Integer.parseInt(chargeStopCoul) - product) / amount;
            VLog.d(TAG, "capacity=" + capacity + ", scoul:" + chargeStartCoul + ", ecoul:" + chargeStopCoul + "delta_percent:" + amount);
            // Against a threshold of 3860, 4000 differs by 140 and is kept; 5000 differs by 1140
            // and is replaced by 3860.
            if (Math.abs(coulombThreshold - capacity) >= 300) {
                capacity = coulombThreshold;
            }
            socMonitor.calibrateCapacity(capacity);
        } catch (NumberFormatException e) {
            VLog.d(TAG, "coul stringToint error:" + e.getMessage());
        }
    }

    public ChargingLoop(Context context) {
        this.context = context;
        this.sysHelper = IoSummary.getInstance(context);
        loop = new CloopMonitor(context, "cloop");
        coulombItems = new ArrayList<IoSummary.Node>();
        // Integer math: a default capacity of 4000 gives 4000*97/100 - 20 = 3860.
        coulombThreshold = SummaryUtils.getDefaultBatteryCapacity(context) * 97 / 100 - 20;
    }

    public void readConfig() {
        SummaryUtils.getHardware();
        String productName = SummaryUtils.getProductModel();
        Matcher numberMatcher = Pattern.compile("\\d+").matcher(productName);
        boolean found = numberMatcher.find();
        try {
            Integer.parseInt(found ? numberMatcher.group() : "");
        } catch (NumberFormatException e) {
            VLog.d(TAG, "product stringToint error:" + e.getMessage());
        }

        // Node paths are looked up by name; setChargeSwitch writes keepChgSocValue and
        // getCoutValue reads dchgCableMatched.
        chgOptValue = sysHelper.getNodePath("chg_opt");
        keepChgSocValue = sysHelper.getNodePath("keep_chg_soc");
        chgProtectValue = sysHelper.getNodePath("chg_protect");
        dchgCableMatched = sysHelper.getNodePath("dchg_cable_matched");
    }

    // 控制充电状态
    public void controlCharger(boolean chargeEnabled) {
        try {
            // This lock has the ACQUIRE_CAUSES_WAKEUP flag so the screen turns on before an
            // activity is launched. It times out after 10 s, past the 1 s and 5 s steps below.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "CLbright");
            wl.acquire(10 * 1000); //retain screen on
            SummaryUtils.disableKeyguard(keyguardManager);
            // Enabling: leave the stability test app for the home screen if it is on top, then put
            // the screen to sleep 5 s later.
            if (chargeEnabled) {
                // 进入桌面
                if (SummaryUtils.getTopActivityName(context).contains("com.into.stability")) {
                    Intent launcher = new Intent(Intent.ACTION_MAIN);
                    launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launcher.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(launcher);
                }

                // 延时5s，屏幕灭屏
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (powerManager != null) SummaryUtils.goToSleep(powerManager);
                    }
                },5000);
            } else {
                // Disabling: start the stability test app if it is not on top, then open its
                // classic screen 1 s later.
                if (!SummaryUtils.getTopActivityName(context).contains("com.into.stability")) {
                    // 启动稳定性测试应用
                    Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    mainIntent.setComponent(new ComponentName("com.into.stability", "com.into.stability.Run"));
                    context.startActivity(mainIntent);

                    // 1s 后进入经典界面
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent classic = new Intent(Intent.ACTION_MAIN);
                            classic.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            classic.addCategory(Intent.CATEGORY_LAUNCHER);
                            classic.setComponent(new ComponentName("com.into.stability", "com.into.stability.TestClassic"));
                            context.startActivity(classic);
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
            VLog.d(TAG, "loading ctl err : " + e.getMessage());
        }
    }

    public void startLoop() {
        VLog.d(TAG, "onStartCL .");
        // Calling it again while the monitor runs does nothing.
        if (!loop.getRunning()) {
            loop.start();
        }
    }

    // Requires --> android.permission.WAKE_LOCK
    public void setWakeLock(boolean wakeLockEnabled) {
        if (wakeLockEnabled) {
            if (wakeLock == null) {
                // Services are fetched only on first acquire; controlCharger depends on
                // powerManager and keyguardManager set here.
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CLWakeLock");
                wakeLock.acquire(30 * 60 * 10000);   // 5 h auto release
            }
            // Node paths are read again on every enable, even when the lock is already held.
            readConfig();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
    }

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object.
     */
    private static volatile ChargingLoop instance = null;

    public static ChargingLoop getInstance(Context context) {
        if (instance == null) {
            synchronized (ChargingLoop.class) {
                if (instance == null) {
                    instance = new ChargingLoop(context);
                }
            }
        }
        return instance;
    }

    public void showLimitDialog() {
        AlertDialog.Builder tsbuilder = new AlertDialog.Builder(context);
        View v1 = LayoutInflater.from(context).inflate(R.layout.capacity_limit, null);
        tsbuilder.setView(v1);
        limitDialog = tsbuilder.create();
        // A system alert window type, so the dialog can appear over other apps from a non-activity
        // context.
        limitDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        final EditText lowerInput = (EditText) v1.findViewById(R.id.lower_capacity);
        final EditText upperInput = (EditText) v1.findViewById(R.id.upper_capacity);
        final Button enterButton = (Button) v1.findViewById(R.id.enter);
        final Button cancelButton = (Button) v1.findViewById(R.id.cancel);
        enterButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               String str1 = lowerInput.getText().toString();
                                               if (str1 != null) {
                                                   try {
                                                       // Empty or non-numeric text falls back to that
                                                       // field's default.
                                                       lowerCapacity = Integer.parseInt(str1);
                                                   } catch (NumberFormatException e) {
                                                       lowerCapacity = 3;
                                                       VLog.d(TAG, "lower_capacity stringToint error:" + e.getMessage());
                                                   }
                                               }
                                               String str2 = upperInput.getText().toString();
                                               if (str2 != null) {
                                                   try {
                                                       upperCapacity = Integer.parseInt(str2);
                                                   } catch (NumberFormatException e) {
                                                       upperCapacity = 95;
                                                       VLog.d(TAG, "upper_capacity stringToint error:" + e.getMessage());
                                                   }
                                               }
                                               // Both limits go back to 3/95 unless 1 <= lower <
                                               // upper <= 100; lower 10 with upper 5, or lower 0,
                                               // resets both. start resets them again.
                                               if (lowerCapacity >= upperCapacity || lowerCapacity < 1 || lowerCapacity > 100 ||
                                                       upperCapacity < 1 || upperCapacity > 100) {
                                                   lowerCapacity = 3;
                                                   upperCapacity = 95;
                                               }
                                               limitDialog.dismiss();
                                           }
                                       }
        );
        cancelButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                limitDialog.dismiss();
                                            }
                                        }
        );

        limitDialog.show();
    }

    // 创建悬浮窗
    private void createFloatView() {
        VLog.d(TAG, "CL createFloatView");
        windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        floatLayoutParams = new WindowManager.LayoutParams();
        // A phone-type overlay that does not take focus, lets touches outside it pass through and
        // keeps the screen on while shown.
        floatLayoutParams.type= WindowManager.LayoutParams.TYPE_PHONE;
        floatLayoutParams.format = PixelFormat.TRANSPARENT;
        floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        floatLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        floatLayoutParams.x = 0;
        floatLayoutParams.y = 0;
        floatLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        floatLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        floatLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.loop_float, null);
        windowManager.addView(floatLayout, floatLayoutParams);
        titleButton = (Button) floatLayout.findViewById(R.id.title);
        runButton = (Button) floatLayout.findViewById(R.id.run);
        setButton = (Button) floatLayout.findViewById(R.id.set);
        closeButton = (Button) floatLayout.findViewById(R.id.close);
        infoView = (TextView) floatLayout.findViewById(R.id.info);

        titleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        downX = touchX;
                        downY = touchY;
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int posX = (int) event.getRawX();
                        int posY = (int) event.getRawY();
                        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                        // Moving past the system touch slop from the down point marks the gesture
                        // as a drag, so releasing it will not toggle the text.
                        if (Math.abs(posX - downX) > slop || Math.abs(posY - downY) > slop) {
                            dragged = true;
                        }
                        // Moves the window by the change since the previous event, then stores the
                        // new position as the base.
                        int rgX = posX - touchX;
                        int rgY = posY - touchY;
                        touchX = posX;
                        touchY = posY;
                        floatLayoutParams.x += rgX;
                        floatLayoutParams.y += rgY;
                        windowManager.updateViewLayout(floatLayout, floatLayoutParams);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // The end of a gesture toggles the info text, unless it was a drag.
                    case MotionEvent.ACTION_UP:
                        // 控制滚动框是否显示
                        if (dragged) {
                            break;
                        }
                        if (floatVisible) {
                            floatVisible = false;
                            infoView.setVisibility(View.GONE);
                        } else {
                            floatVisible = true;
                            infoView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the button keep its normal touch handling.
                return false;
            }
        });

        runButton.setEnabled(true);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (running) {
                    running = false;
                    runButton.setText(R.string.start);
                } else {
                    running = true;
                    // Counters and note text are cleared on every Run, and startTime is restarted.
                    stats.reset();
                    stats.startTime = System.currentTimeMillis();
                    runButton.setText(R.string.stop);
                    // Reads the level fresh and picks the direction: at or above the upper limit
                    // charging is switched off at once, otherwise on.
                    currentLevel = sysHelper.readIntFromFile("/sys/class/power_supply/battery/capacity");
                    if (currentLevel >= upperCapacity) {
                        setChargeSwitch(false);
                    } else {
                        setChargeSwitch(true);
                    }
                }
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLimitDialog();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same teardown as CloopMonitor.stop: removes the window and leaves
                // charging enabled.
                loop.stop();
            }
        });

    }

    private String percentRangeLabel;
    private String chgCycleLabel;
    private String successCountLabel;
    private String socStatusLabel;
    private String chgStatusLabel;
    private String extraInfoLabel;
    private String statusNormalText;
    private String statusErrorText;

    /**
     * Called from start; buildReport uses these labels, so they must be loaded before the first
     * report.
     */
    private void loadLabels() {
        Resources res = context.getResources();
        percentRangeLabel = res.getText(R.string.percent_range).toString();
        chgCycleLabel = res.getText(R.string.chg_cycle).toString();
        successCountLabel = res.getText(R.string.hs_success_count).toString();
        chgStatusLabel = res.getText(R.string.chg_status).toString();
        socStatusLabel = res.getText(R.string.soc_status).toString();
        extraInfoLabel = res.getText(R.string.extra_info).toString();
        statusNormalText = res.getText(R.string.status_normal).toString();
        statusErrorText = res.getText(R.string.status_error).toString();
    }

    private void showInfo(String text) {
        if (floatVisible) {
            infoView.setText(text);
            infoView.setVisibility(View.VISIBLE);

            // Pauses the test when an SOC alert is latched: Run is turned off and its button
            // disabled until start rebuilds the window, and charging is re-enabled without
            // calibration or app switching because running is already false.
            if (socAbnormal) {
                running = false;
                runButton.setText(R.string.pause);
                runButton.setEnabled(false);
                setChargeSwitch(true);
            }
        }
    }

    /**
     * Built with no looper argument, so it handles messages on the thread that created the
     * singleton; onData posts the report text to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String text = (String) msg.obj;
                    showInfo(text);
                    break;
                default:
                    break;
            }
        }
    };

    private static final String TAG = "ChargingLoop";

}

/*
 * Runs a background service that turns battery, screen, plug, Bluetooth, location and settings
 * broadcasts into battery-usage statistics and reports. The registered receiver hands each intent
 * to FuelMonitor, whose onData calls dispatchBroadcast; that method stores the new readings in the
 * service's fields, derives one or more action.* events and passes each to dispatchAction, which
 * runs BatteryMonitor.collectOnAction, saves a summary line on non-record events and notifies the
 * static listeners. BatteryMonitor keeps per-charge and per-discharge state, builds underscore-
 * and '#'-joined snapshots and sends them through IoSummary, and collectCloud limits each
 * module/type pair to one report a day. FgMonitor and SocDropMonitor sample fuel-gauge nodes,
 * write rows to the fg_soc table and watch for jumps in the shown level. onCreate must run before
 * onStartCommand, which opens the database, starts the three monitors and registers the receiver
 * only while FuelMonitor is not yet running.
 */
package com.vivo.talvebex;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import fuel.db.DbUtils;
import fuel.db.FgDbHelper;
import talvebex.TalveBexLog;
import app.util.BatteryChargeUtils;
import app.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Keeps its state in instance fields that the inner classes share: BatteryMonitor, its monitors,
 * ScreenStats and TempTracker read outer fields such as screenState, plugged, charging and
 * lastBatteryLevel directly rather than receiving them as parameters, so the order in which
 * dispatchBroadcast writes those fields and then calls into BatteryMonitor matters.
 */
public class TalveBexService extends Service {
    /**
     * Set true in onStartCommand once setup has run and false in onDestroy; isRunning exposes it
     * to other classes without needing an instance.
     */
    private static boolean serviceRunning;
    /**
     * One dispatcher for the whole process, so listeners added through addListener stay registered
     * across service instances and receive every event that dispatchAction forwards, after
     * collectOnAction has already updated the battery state for it.
     */
    private static final BroadcastManager dispatcher = new BroadcastManager();
    /**
     * Indexed by TempTracker.getRange: 0 for an unreadable reading (parsed as 255), 1 below -10, 2
     * to 13 for five-wide bands from -10 up to 49, and 14 from 50 upward; for example 23 maps to
     * (23 + 20) / 5 = 8, which is "20~25".
     */
    public static String[] tempRangeNames = {"unknow", "less-10", "-10~-5", "-5~0", "0~5", "5~10", "10~15",
            "15~20", "20~25", "25~30", "30~35", "35~40", "40~45", "45~50", "greater50"};
    private long unplugTime;
    private boolean charging;
    private long chargeFullTime;
    /**
     * Plug value at the last charge-session transition; onBatteryChanged updates it only in its
     * plug-in and unplug branches, so a change between two non-zero plug values leaves it as it
     * was.
     */
    private int lastPlugged;
    /**
     * Set to 2 (charging) at plug-in and moved to 5 at the first full status of that charge, which
     * is how onBatteryChanged stamps chargeFullTime only once per session.
     */
    private int lastStatus;
    /**
     * Guards the one battery-empty report per discharge: set to 1 when the level-1 event is sent
     * and back to 0 at the next plug-in.
     */
    private int besNotified;
    /**
     * All these buffers are created by resetState and cleared at plug-in or unplug;
     * onBatteryChanged appends one snapshot per level step to the details buffers and reads them
     * out when a charge or discharge ends.
     */
    private StringBuffer chargeStartLog;
    private StringBuffer chargeDetails;
    private StringBuffer chargeStartInfo;
    private StringBuffer chargeDetailsInfo;
    private StringBuffer chargeDelayedInfo;
    private StringBuffer dischargeStartLog;
    private StringBuffer dischargeDetails;
    /**
     * Temperature points taken while the battery reports full during a charge; sent as "fd" in the
     * charge report.
     */
    private StringBuffer chargeFullDetails;
    /**
     * Temperature points taken during discharge while the level stays at the last recorded drop
     * level; sent as "sd" in the discharge report.
     */
    private StringBuffer suspendDetails;
    /**
     * Temperature points taken while the high-temperature stop setting is on during a charge; sent
     * as "scd" in the charge report.
     */
    private StringBuffer ralsaNoDetails;
    /**
     * Scratch buffer that snapshotLevel overwrites on every call, so callers copy it with toString
     * before the next snapshot.
     */
    private StringBuffer levelSnapshot;
    /**
     * Item name lists from resources, loaded in the BatteryMonitor constructor only when item data
     * is available; collectChargingInfo and collectChargeTermInfo read them only behind the
     * itemNames.length > 1 guard.
     */
    private String[] chgItemNames;
    private String[] chgTermItemNames;
    /**
     * Scratch buffer that snapshotTemp overwrites; each caller appends its text to one of the
     * temperature-point buffers right after filling it.
     */
    private StringBuffer termSnapshot;
    /**
     * -100 means no level seen in the current charge; plug-in sets it to the current level and
     * each charging broadcast moves it on, so a rise is detected as level == lastLevel + 1.
     */
    private int lastLevel;
    /**
     * Holds the last recorded temperature for three snapshot series: slot 0 for the
     * high-temperature stop points, 1 for the charge-full points and 2 for the suspend points;
     * zeroed at every plug-in and unplug.
     */
    private int[] snapshotCurrents;
    /**
     * -100 after resetState so the first discharging broadcast always records a snapshot;
     * afterwards it tracks the last level recorded as a one-step drop and is reset to the current
     * level at unplug.
     */
    private int dropLevel;
    /**
     * One map reused for the 10011, 10012 and 10013 reports; each use clears it first, so values
     * from an earlier report never leak into a later one.
     */
    private HashMap<String, String> eventParams;
    private boolean gpsEnabled;
    private Context context;
    private String btDeviceName;
    private IoSummary reporter;
    private String topInfo;
    private FexFifoReader collector;
    /**
     * Filled by FuelMonitor.start from the behavior resource array and cleared in its stop;
     * saveSummary dumps each node into the summary line.
     */
    private ArrayList<IoSummary.Node> behaviorItems;
    private FuelMonitor fuelMonitor;
    /**
     * Node paths resolved in onCreate through reporter.getNodePath; collectCloud reads the state,
     * fcc, dev and rm files, and the aging handling writes the cycle count to the chg_cycle path.
     */
    private String fgStateKey;
    private PeriodicMonitor fgMonitor;
    private String fgFccKey;
    private BatteryMonitor.SocDropMonitor socDropMonitor;
    private String fgDevKey;
    private SharedPreferences prefs;
    private String fgRmKey;
    private BatteryMonitor batteryMonitor;
    private String chgCycleKey;
    private AudioManager audioManager;
    private SQLiteDatabase database;
    private SensorManager sensorManager;
    /**
     * True from onCreate until the first battery broadcast, which only seeds the stored readings;
     * onBatteryChanged also checks it before recording suspend points.
     */
    private boolean initialBattery;
    /**
     * Shown battery percentage from the last battery broadcast; it is 0 until the first one
     * arrives, and both periodic monitors skip their samples while it is 0.
     */
    private int lastBatteryLevel;
    private int batteryStatus;
    private int plugged;
    private int engine;
    private int temperature;
    private int voltage;
    private int health;
    private int lastModeFlag;
    /**
     * 0 is off, 1 on and 2 unlocked (after the user-present broadcast); ScreenStats counts 1 and 2
     * alike as on.
     */
    private int screenState;
    /**
     * Persisted counters loaded in onCreate and saved on every change: level rises, level drops
     * and plug insertions; disChgCumulate / 100 serves as the derived cycle count.
     */
    private int chgCumulate;
    private int disChgCumulate;
    private int insertCumulate;
    /**
     * Date string passed to reporter.uploadVlogFiles after each non-record event and stored only
     * when that call returns a different one.
     */
    private String dateCumulate;
    /**
     * Time of the last plug-in transition; with unplugTime it bounds the charge report and decides
     * whether a session lasted longer than 6000 ms.
     */
    private long plugTime;
    /**
     * Starts true and afterwards follows only the GPS provider state from the providers-changed
     * broadcast; isNavigating returns it when a navigation app is in front.
     */
    private boolean locateEnabled = true;

    /*-------------------------------------*/
    /* Broadcast intent receive entrance   */
    /*-------------------------------------*/
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // Runs for every registered broadcast but forwards only while FuelMonitor is running, so
        // broadcasts that arrive after the monitor stops are dropped.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (fuelMonitor.getRunning()) {
                fuelMonitor.onBroadcast(intent);
            }
        }
    };

    /**
     * Created with the Looper of the thread that constructs the service; the settings observer
     * delivers its changes on it.
     */
    private Handler handler = new Handler();

    /**
     * Registered in onStartCommand only when SummaryUtils.isChargeVersionSupported, for the
     * flash.battery.SocDecimal setting; each change makes SummaryUtils re-read the setting through
     * the application context.
     */
    private ContentObserver settingsObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            SummaryUtils.setSocDecimal(context);
        }
    };

    /**
     * Static, so a listener can register before the service exists; it gets events from
     * dispatchAction through the shared dispatcher.
     */
    public static void addListener(MessageListener listener) {
        dispatcher.registerObserver(listener);
    }

    public static void removeListener(MessageListener listener) {
        dispatcher.unregisterObserver(listener);
    }

    /**
     * Returns every per-session field to its start value; onCreate calls it after BatteryMonitor
     * is built, and onBatteryChanged logs a fatal error instead of working if the buffers it
     * creates are missing.
     */
    private void resetState() {
        plugTime = 0;
        unplugTime = 0;
        charging = false;
        lastPlugged = 0;
        lastStatus = 1;
        besNotified = 0;
        chargeStartLog = new StringBuffer();
        chargeDetails = new StringBuffer();
        chargeStartInfo = new StringBuffer();
        chargeDetailsInfo = new StringBuffer();
        chargeDelayedInfo = new StringBuffer();
        dischargeStartLog = new StringBuffer();
        dischargeDetails = new StringBuffer();
        chargeFullDetails = new StringBuffer();
        suspendDetails = new StringBuffer();
        ralsaNoDetails = new StringBuffer();
        levelSnapshot = new StringBuffer();
        termSnapshot = new StringBuffer();
        // Both levels use -100 as "nothing recorded yet", well outside the 0 to 100 percentage
        // range, so no real level can match lastLevel + 1 or dropLevel - 1 before a first
        // snapshot.
        lastLevel = -100;
        dropLevel = -100;
        eventParams = new HashMap<>();
        // Three temperature slots start at 0, so the first reading that differs by 20 or more from
        // 0 is recorded in each series.
        snapshotCurrents = new int[3];
    }

    /**
     * Turns one intent into zero or more action events: the battery broadcast updates the stored
     * readings and compares them with the previous ones, every other action maps to a single
     * event, and record tells dispatchAction whether to skip the summary save and FIFO report.
     */
    private void dispatchBroadcast(Intent intent) {
        String action = intent.getAction();
        // Defaults for an intent that no branch claims: a single action.non event, which is never
        // dispatched, with record true.
        boolean record = true;
        String event = "action.non";
        int targetCount = 1;
        if (SummaryUtils.debugEnabled)
            TalveBexLog.logDebug("TalveBexService", "broadcast Receive : " + action);

        // Every extra below is read through the SecureIntent wrapper, and the same wrapper is what
        // collectOnAction and the listeners receive.
        Intent safeIntent = new SecureIntent(intent);
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int level = safeIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = safeIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Scales the raw level to a percentage with float math before truncating: level 150 on
            // a scale of 200 gives 150 * 100.0 / 200 = 75, and a missing scale extra falls back to
            // 100 and leaves the level unchanged.
            level = (int) ((level * 100.0f) / scale); //compute actual capacity
            int status = safeIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int plug = safeIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int engineStatus = safeIntent.getIntExtra("engine", 0);
            // Missing extras fall back to out-of-range markers (-1000 for temperature, -1 for
            // voltage and health) rather than 0, and these values are stored as they are.
            int temp = safeIntent.getIntExtra("temperature", -1000);
            int volt = safeIntent.getIntExtra("voltage", -1);
            int hlth = safeIntent.getIntExtra("health", -1);
            int modeFlag = safeIntent.getIntExtra("last_mode_flag", 0);

            // The first battery broadcast after onCreate goes to the else branch: it only seeds
            // the stored readings and fires a single action.soc, and the counters are not touched
            // because lastBatteryLevel still holds the 0 from onCreate.
            if (!initialBattery) {
                // Each broadcast whose level differs from the previous one adds exactly one,
                // however many percent the level moved, and the total is committed to preferences
                // at once.
                if (level > lastBatteryLevel) {
                    chgCumulate++;
                    putIntPref("chg_cumulate", chgCumulate);
                } else if (level < lastBatteryLevel) {
                    disChgCumulate++;
                    putIntPref("dis_chg_cumulate", disChgCumulate);
                }
                // Counts each broadcast where the plug value becomes a different non-zero value,
                // so a direct switch between two non-zero plug types counts as an insertion as
                // well as a fresh plug-in.
                if (plug != plugged && plug != 0) {
                    insertCumulate++;
                    putIntPref("insert_cumulate", insertCumulate);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 20 * 1000);
                }
                // Unchanged level, status, plug and engine leave a lone action.non, which the
                // final step does not dispatch; record stays true.
                if (level == lastBatteryLevel && status == batteryStatus && plug == plugged
                        && engineStatus == engine) {
                    targetCount = 1;
                    event = "action.non";
                    record = true;
                } else {
                    // When anything changed, event starts with the placeholder action.non and
                    // targetCount counts it plus the real events, so the split loop can skip index
                    // 0; a level change plus a plug-in gives action.non,action.soc,action.plug
                    // with targetCount 3.
                    if (level != lastBatteryLevel) {
                        event = "action.non" + ",action.soc";
                        targetCount = 2;
                    } else {
                        event = "action.non";
                        targetCount = 1;
                    }
                    // a plug-in or plug-out covers status and engine changes
                    if (plug != 0 && plugged == 0 || plug == 0 && plugged != 0) {
                        targetCount++;
                        event += ",action.plug";
                    } else {
                        if (status != batteryStatus) {
                            targetCount++;
                            event += ",action.bstatus";
                        }
                        if (engineStatus != engine) {
                            targetCount++;
                            event += ",action.engine";
                        }
                    }
                    // Any real battery change is dispatched with record false, which makes
                    // dispatchAction save a summary, report the FIFO collector and check the
                    // cumulative date.
                    record = false;
                }
            } else {
                initialBattery = false;
                targetCount = 1;
                event = "action.soc";
                record = false;
            }
            // The readings are stored only after all comparisons above, which compare the new
            // values against these fields; onBatteryChanged then reads the fields just written, so
            // it must stay after them.
            lastBatteryLevel = level;
            batteryStatus = status;
            plugged = plug;
            engine = engineStatus;
            lastModeFlag = modeFlag;
            temperature = temp;
            voltage = volt;
            health = hlth;
            batteryMonitor.onBatteryChanged();
        } else {
            // Every other action resets targetCount to 1 below, so exactly one event name is
            // produced for it.
            if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                event = "action.date";
                record = false;
            } else if (Intent.ACTION_SHUTDOWN.equals(action) || Intent.ACTION_REBOOT.equals(action)) {
                record = false;
                event = "action.stop";
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                // Unlock is a non-record event, so each unlock writes a summary line and reports
                // the FIFO collector.
                screenState = 2;
                event = "action.screen";
                record = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // A screen-off that follows an unlock is dispatched with record false and so saves
                // a summary; one that follows a plain screen-on (state 1) or another screen-off
                // keeps record true.
                if (2 != screenState) {
                    record = true;
                } else {
                    record = false;
                }
                screenState = 0;
                event = "action.screen";
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenState = 1;
                event = "action.screen";
                record = true;
            } else if ("action.topinfo".equals(action)) {
                // topInfo is held until the next saveSummary, which appends it once and clears it;
                // a later top-info broadcast before that replaces it.
                Bundle extras = safeIntent.getExtras();
                if (extras != null) {
                    topInfo = extras.getString("topinfo");
                }
                event = "action.top";
                record = false;
            } else if ("android.location.GPS_ENABLED_CHANGE".equals(action)) {
                gpsEnabled = safeIntent.getBooleanExtra("enabled", false);
                event = "action.gps";
                record = true;
            } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                // Reads the GPS provider state directly from LocationManager at the time of the
                // broadcast, rather than from an extra on the intent.
                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locateEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                TalveBexLog.logDebug("TalveBexService", "mLocate = " + locateEnabled);
                event = "action.locate";
                record = true;
            } else if ((BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
                    || (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))) {
                // -1 defaults count as neither connected nor disconnected, so an intent lacking
                // both state extras ends in the last branch and becomes action.non.
                int oldState = safeIntent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
                int newState = safeIntent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                event = "action.bt";
                // A transition into connected from any other state records the device name that
                // collectOnAction later copies into btStatus.
                if ((oldState != BluetoothProfile.STATE_CONNECTED)
                        && (newState == BluetoothProfile.STATE_CONNECTED)) {
                    BluetoothDevice thiz = safeIntent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (thiz != null) {
                        btDeviceName = thiz.getName();
                    } else {
                        // A connection intent without a device is downgraded to action.non, so
                        // btDeviceName keeps its previous value and nothing is dispatched.
                        event = "action.non";
                    }
                } else if ((oldState != BluetoothProfile.STATE_DISCONNECTED)
                        && (newState == BluetoothProfile.STATE_DISCONNECTED)) {
                    // Clearing the name lets the action.bt case in collectOnAction blank btStatus
                    // when the phone is unplugged, while a plugged session keeps the name it
                    // already saw.
                    btDeviceName = null;
                } else {
                    // Transitions such as connecting or disconnecting states are not dispatched.
                    event = "action.non";
                }
                record = true;
            } else if ("com.vivo.intent.action.logsystem.USER_BEHAVIOR_SWITCH_CHANGE".equals(action)) {
                TalveBexLog.logDebug("TalveBexService", "COLLECT_CONTROL_ACTION: ");
                // A change of the collection switch only marks the reporter dirty; the action.non
                // event is not dispatched.
                reporter.markDirty();
                event = "action.non";
                record = true;
            } else if ("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_TalveBex".equals(action)) {
                TalveBexLog.logDebug("TalveBexService", "UNIFIEDCONFIG_CHANGE: ");
                reporter.scheduleConfigLoad();
                event = "action.non";
                record = true;
            } else if ("com.vivo.talvebex.SDA_AGING_CLEAR".equals(action)) {
                TalveBexLog.logDebug("TalveBexService", "ACTION_SDA_AGING_CHANGE: " + chgCumulate + "," + disChgCumulate);
                // The counters are cleared only when the uspace_cycle parameter is 1; either way
                // the event stays action.non, so nothing is dispatched for this broadcast.
                if (1 == reporter.getParam("uspace_cycle")) {
                    //reset aging count.
                    chgCumulate = 0;
                    disChgCumulate = 0;
                    insertCumulate = 0;
                    // cycleCountBase is zeroed with the counters so the next action.soc compares
                    // the rebuilt disChgCumulate / 100 against 0 rather than the old base.
                    batteryMonitor.cycleCountBase = 0;
                    putIntPref("chg_cumulate", 0);
                    putIntPref("dis_chg_cumulate", 0);
                    putIntPref("insert_cumulate", 0);
                    SummaryUtils.increaseCycleCount();
                    SummaryUtils.setAgingCycle(0);
                    // Writes 0 to the chg_cycle node path through the reporter's shell command
                    // prefix, the same path that onStartCommand and action.soc write
                    // disChgCumulate / 100 to.
                    reporter.runShell(reporter.cmdPrefix + " 0 > " + chgCycleKey);
                }
                event = "action.non";
                record = false;
            } else if ("mediatek.intent.action.CHARGER_AND_BATTERY_BAD".equals(action)) {
                record = false;
                event = "action.non";
                // The status code is read by taking its hexadecimal digits as a decimal number:
                // 0x123 (291) becomes "123" and then 123; a code whose hex form has a letter
                // throws NumberFormatException, which the catch logs, so no report is queued.
                int statusCode = safeIntent.getIntExtra("statusCode", 0);
                if (0 != statusCode) {
                    try {
                        String HexString = Integer.toHexString(statusCode);
                        int errorCode = Integer.parseInt(HexString);
                        batteryMonitor.collectCloud(3, 1, null, errorCode);
                    } catch (Exception e) {
                        TalveBexLog.logDebug("TalveBexService", e.getMessage());
                    }
                }
            } else {
                event = "action.non";
                record = false;
            }
            // Only the battery branch can produce more than one event, so every other action is
            // dispatched through the single-event path.
            targetCount = 1;
        }
        // A single event is dispatched unless it is the action.non placeholder, which covers both
        // unchanged battery broadcasts and unclaimed actions.
        if (targetCount == 1) {
            if (!event.equals("action.non"))
                dispatchAction(record, event, safeIntent);
        } else {
            // Starting at index 1 skips the leading action.non; each remaining event goes out in
            // order with the same record flag and intent, so for action.non,action.soc,action.plug
            // the soc handling runs before the plug handling.
            String[] events = event.split(",");
            for (int i = 1; i < events.length; i++) {
                dispatchAction(record, events[i], safeIntent);
            }
        }
    }

    /**
     * Reflects the static flag, so it reads true from the first start command until onDestroy.
     */
    public static boolean isRunning() {
        return serviceRunning;
    }

    /**
     * Builds one comma-joined line of level, status, plug, screen state, the two cumulative
     * counters, the battery-percentage and brightness settings and every behavior node dump, and
     * writes it through reporter.writeCollectFile with index 0; FuelMonitor.scheduleTick is called
     * first.
     */
    public void saveSummary() {
        fuelMonitor.scheduleTick();
        StringBuffer snap = new StringBuffer();
        for (IoSummary.Node item : behaviorItems) {
            item.dump(snap);
        }
        String value = lastBatteryLevel + "," + batteryStatus + "," + plugged + "," + screenState + "," + chgCumulate
                + "," + disChgCumulate + "," + SummaryUtils.getShowBatteryPercentage(context) + ","
                + SummaryUtils.getScreenBrightness(context) + "," + snap.toString();
        // topInfo is appended right after the node dumps without a separator and then cleared, so
        // one top-info broadcast appears in at most one summary line.
        if (topInfo != null) {
            value += topInfo;
            topInfo = null;
        }
        reporter.writeCollectFile(0, value);
    }

    @Override
    public IBinder onBind(Intent intent) {
        TalveBexLog.logDebug("TalveBexService", "onBind .");
        // Each bind returns a new LocalBinder, which declares nothing of its own.
        return new LocalBinder();
    }

    /**
     * Order matters: reporter, screenState and the persisted counters must be set before new
     * BatteryMonitor(), because its field initializers call reporter.findNode with context and its
     * constructor reads screenState, batteryStatus and disChgCumulate; resetState runs after it to
     * create the buffers that onBatteryChanged checks.
     */
    @Override
    public void onCreate() {
        TalveBexLog.logDebug("TalveBexService", "onCreate ." + CommonUtils.getAppVersionName(this));
        context = getApplicationContext();
        reporter = IoSummary.getInstance(context);
        collector = FexFifoReader.getInstance(context);

        fuelMonitor = new FuelMonitor(context, "fuel");
        behaviorItems = new ArrayList<>();

        // Private preferences file holding the three cumulative counters, the cumulative date and
        // the battery_aging time used by the loss-table check.
        prefs = getSharedPreferences("share.fuel", Context.MODE_PRIVATE);
        chgCumulate = prefs.getInt("chg_cumulate", 0);
        disChgCumulate = prefs.getInt("dis_chg_cumulate", 0);
        insertCumulate = prefs.getInt("insert_cumulate", 0);
        // The default date applies only when nothing has been stored yet; updateDateCumulate
        // replaces it once uploadVlogFiles returns a different date.
        dateCumulate = prefs.getString("date_cumulate", "1970-01-01");

        topInfo = null;
        // The screen is assumed unlocked (2) until a screen broadcast arrives, so a first
        // screen-off after start saves a summary.
        screenState = 2;
        lastBatteryLevel = 0;
        batteryStatus = 0;
        plugged = 0;
        engine = 0;
        gpsEnabled = false;
        btDeviceName = null;

        // Paths are looked up once here; collectCloud reads the fuel-gauge files on demand and
        // tolerates a null line from the state file.
        fgStateKey = reporter.getNodePath("fg_state");
        fgFccKey = reporter.getNodePath("fg_fcc");
        fgDevKey = reporter.getNodePath("fg_dev");
        fgRmKey = reporter.getNodePath("fg_rm");
        chgCycleKey = reporter.getNodePath("chg_cycle");

        batteryMonitor = new BatteryMonitor();
        // FgMonitor and SocDropMonitor are inner classes of BatteryMonitor and read its fields
        // through BatteryMonitor.this, so they are created from this instance.
        fgMonitor = batteryMonitor.new FgMonitor(context, "fg");
        socDropMonitor = batteryMonitor.new SocDropMonitor(context, "socdrop");
        initialBattery = true;
        resetState();
        TalveBexLog.logDebug("TalveBexService", "mChgCumulate = " + chgCumulate + ", mDisChgCumulate = " + disChgCumulate);
        super.onCreate();
    }

    /**
     * Undoes onStartCommand: the receiver and settings observer are unregistered and the
     * orientation listener removed before the three monitors stop, then the database is closed and
     * isRunning starts reporting false.
     */
    @Override
    public void onDestroy() {
        TalveBexLog.logDebug("TalveBexService", "onDestroy .");

        context.unregisterReceiver(receiver);
        context.getContentResolver().unregisterContentObserver(settingsObserver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(batteryMonitor.orientationListener);
        }

        fuelMonitor.stop();
        fgMonitor.stop();
        socDropMonitor.stop();
        database.close();
        serviceRunning = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TalveBexLog.logDebug("TalveBexService", "onStartCommand .");

        // FuelMonitor's running flag guards the whole setup, so repeated start commands do not
        // reopen the database, restart the monitors or register the receiver a second time.
        if (!fuelMonitor.getRunning()) {

            FgDbHelper mDbHelper = new FgDbHelper(context);
            database = mDbHelper.getWritableDatabase();
            // When DbUtils reports that last mode was entered and its queried duration is under 60
            // * 1000 ms, collectCloud queues module 4 type 1 with condition code 1, posted 15
            // seconds later under the daily limit.
            if (DbUtils.isEnterLastMode(mDbHelper) &&
                    (DbUtils.queryLastModeDuration(mDbHelper) < 60 * 1000)) {
                batteryMonitor.collectCloud(4, 1, null, 1);
            }
            // The monitors start before the receiver is registered, so the first broadcast
            // delivered to it finds FuelMonitor running and is forwarded rather than dropped.
            fuelMonitor.start();
            fgMonitor.start();
            socDropMonitor.start();
            serviceRunning = true;
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mFilter.addAction(Intent.ACTION_DATE_CHANGED);
            mFilter.addAction(Intent.ACTION_SHUTDOWN);
            mFilter.addAction(Intent.ACTION_REBOOT);
            mFilter.addAction(Intent.ACTION_SCREEN_ON);
            mFilter.addAction(Intent.ACTION_USER_PRESENT);
            mFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mFilter.addAction("action.topinfo");
            mFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            mFilter.addAction("android.location.GPS_ENABLED_CHANGE");
            mFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            mFilter.addAction("com.vivo.intent.action.logsystem.USER_BEHAVIOR_SWITCH_CHANGE");
            mFilter.addAction("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_TalveBex");
            mFilter.addAction("com.vivo.talvebex.SDA_AGING_CLEAR");
            mFilter.addAction("mediatek.intent.action.CHARGER_AND_BATTERY_BAD");
            // The battery broadcast is sticky, so registering delivers the current battery state
            // right away, and dispatchBroadcast takes it as the initialBattery seed.
            context.registerReceiver((receiver), mFilter, CommonUtils.getSdkFlag());

            if (SummaryUtils.isChargeVersionSupported()) {
                context.getContentResolver().registerContentObserver(Settings.System.getUriFor("flash.battery.SocDecimal"),
                        true, settingsObserver);
            }

            batteryMonitor.reportBootInfo();
            // With uspace_cycle at 1 the aging cycle is restored from the persisted discharge
            // counter at start: 250 counted drops give 250 / 100 = 2, which goes to
            // SummaryUtils.setAgingCycle and is written to the chg_cycle path.
            if (1 == reporter.getParam("uspace_cycle")) {
                TalveBexLog.logDebug("TalveBexService", "uspace_cycle boot:" + disChgCumulate / 100);
                SummaryUtils.setAgingCycle((disChgCumulate / 100));
                reporter.runShell(reporter.cmdPrefix + (disChgCumulate / 100) + " > " + chgCycleKey);
            }
            // Only when the fuel key equals auto_load_local_uc and the local XML file exists is
            // that file parsed as custom configuration, after which the fixed value is appended to
            // the fex_custom node.
            if (SummaryUtils.getFuelKey().equals("auto_load_local_uc")
                    && reporter.fileExists("/sdcard/talvebex_uc.xml")) {
                String fex_custom = reporter.getNodePath("fex_custom");
                TalveBexLog.logDebug("TalveBexService", "talvebex_uc local load");
                reporter.parseCustomConfig(null, "/sdcard/talvebex_uc.xml");
                reporter.appendToFile(fex_custom, "7083");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The three put helpers commit synchronously on the calling thread, so each counter update is
     * written to the preferences file before dispatchBroadcast goes on.
     */
    public void putIntPref(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putLongPref(String key, Long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void putStringPref(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Sole path from events to consumers: collectOnAction runs first, only while reporter has
     * event 1908 open, then non-record events trigger a summary line, a FIFO report and a date
     * check, and listeners are notified last, so they see state that collectOnAction has already
     * updated.
     */
    public void dispatchAction(boolean record, String event, Intent intent) {
        if (SummaryUtils.debugEnabled)
            TalveBexLog.logDebug("TalveBexService", "[receive]: " + event);

        if (reporter.isEventOpen("1908")) {
            batteryMonitor.collectOnAction(record, event);
        }

        // Record events skip the summary, so only plug, level, status, engine, date, stop, unlock,
        // top-info, timeout and some screen-off events write summary lines.
        if (!record) {
            saveSummary();
            collector.reportFifo();
            batteryMonitor.updateDateCumulate();
        }
        dispatcher.dispatch(event, intent);
    }

    /**
     * Declares no members, so a bound client gets only what Binder itself provides.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Holds charge-session, discharge and temperature state: onBatteryChanged builds snapshots per
     * level step, collectOnAction turns action events into reports, and collectCloud rate-limits
     * cloud reports. Its field initializers read the outer reporter and context, so the outer
     * onCreate sets those before constructing it.
     */
    public final class BatteryMonitor {
        /**
         * One-level drops recorded in dischargeDetails since the last unplug.
         */
        private int dropCount;
        /**
         * One-level rises in the current charge; reset at plug-in and read by checkChargeException
         * and by the orientation snapshot in onBatteryChanged.
         */
        private int riseCount;
        private int icSoh;
        private int icSohCapacity;
        private int lowVbatThreshold;
        private int rawSoc;
        private int filteredSoc;
        private int trueSoc;
        private int battCurrent;
        /**
         * Reset to 0 at every plug-in along with the other per-charge counters.
         */
        private int fastChgCount;
        private int slowChgCount;
        private int trickleCount;
        /**
         * Estimated charge current from the latest checkChargeException call.
         */
        private int chgCurrentEstimate;
        private int exCount;
        /**
         * Sum and count of IBAT samples taken by checkChargeException while a charge that began
         * below 40 passes through levels 40 to 79; both reset at plug-in.
         */
        private int avgIbatSum;
        private int avgIbatSamples;
        private boolean warmChargeDetected;
        /**
         * Set to 1 during a charge once the high-temperature stop setting is seen, cleared at
         * plug-in, and written as the SMART_CHARGE field of the charge-term line.
         */
        private int ralsaNoFlag;
        private int orientation;
        /**
         * -2 at plug-in means no orientation has been captured; the charge report adds "o" only
         * when it holds something else.
         */
        private int orientationSnapshot;
        /**
         * Highest engine value seen in the current charge, seeded with the engine at plug-in and
         * sent as "e" in the charge report.
         */
        private int maxEngine;
        /**
         * Highest ID_BYTE__ADPT_POWER seen in the current charge; reset to 0 at plug-in.
         */
        private int adapterPowerMax;
        /**
         * Raw SOC parsed at the last unplug.
         */
        public int lastRawSoc;
        /**
         * Set at the unplug transition and consumed by FgMonitor.resetCoulombIfUnplugged, which
         * zeroes its coulomb integral and clears the flag.
         */
        public boolean unplugged;
        /**
         * Latch for the current charge: once checkChargeException clears it, it stays false until
         * the next plug-in sets it back.
         */
        private boolean fastChargeEnabled = true;

        private final SensorEventListener orientationListener =
                new SensorEventListener() {
                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }

                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // Keeps only the first sensor value, truncated to int; onBatteryChanged
                        // copies it into orientationSnapshot during the first rise of a wireless
                        // charge.
                        orientation = (int) event.values[0];
                        if (SummaryUtils.debugEnabled)
                            TalveBexLog.logDebug("TalveBexService", "onSensorChanged:mOrientation=" + orientation);
                    }
                };

        /**
         * Field initializers run before the constructor body, so these lookups need reporter and
         * context from the outer onCreate; node names come from string resources.
         */
        public IoSummary.Node battVoltage = reporter.findNode(context.getResources().getString(R.string.batt_voltage));
        public IoSummary.Node ibus = reporter.findNode(context.getResources().getString(R.string.ibus));
        public IoSummary.Node battTemp = reporter.findNode(context.getResources().getString(R.string.batt_temperature));
        public IoSummary.Node battCurrentItem = reporter.findNode(context.getResources().getString(R.string.batt_current));
        public IoSummary.Node passedCharge = reporter.findNode(context.getResources().getString(R.string.fg_passed_charge));
        public IoSummary.Node regInfo = reporter.findNode(context.getResources().getString(R.string.fg_reg_info));
        /**
         * Current node used in most reports: the roll_current node when it exists, otherwise the
         * batt_current node.
         */
        public IoSummary.Node rollCurrent;
        public IoSummary.Node boardTempItem;
        public IoSummary.Node healthItem;
        public IoSummary.Node chgTypeItem;
        public IoSummary.Node vchgItem;
        public IoSummary.Node batIdItem;
        public IoSummary.Node coulombItem;
        public IoSummary.Node cycleItem;
        public IoSummary.Node agingItem;
        public IoSummary.Node agingCountItem;
        public IoSummary.Node engineItem;
        public IoSummary.Node ibatItem;
        public IoSummary.Node battEmptyNotify;
        public IoSummary.Node rawSocItem;
        private IoSummary.Node rawTrueSocItem;
        private final IoSummary.Node rawFilteredSocItem;
        private final IoSummary.Node sohFromIcItem;
        private final IoSummary.Node capacityFromSohItem;
        private final IoSummary.Node chargeFullItem;
        private final IoSummary.Node chargeCounterItem;
        private final IoSummary.Node chgTermVoltItem;  //Charge termination voltage
        private final IoSummary.Node sysShutdownVoltItem;  //System shutdown voltage
        private final IoSummary.Node lossTableItem;        //Voltage based loss table
        private final IoSummary.Node platformSiItem;
        private final IoSummary.Node pmosBigdataItem;
        public IoSummary.Node socInfoItem;
        public IoSummary.Node batteryHealthInfoItem;
        public IoSummary.Node ispBigdataItem;
        public IoSummary.Node batteryRBigdataItem;
        public IoSummary.Node dualBatteryRBigdataItem;
        public IoSummary.Node fgBigdataItem;
        public IoSummary.Node itemItem;
        public IoSummary.Node dataItem;
        public IoSummary.Node itemExItem;
        public IoSummary.Node dataExItem;
        /**
         * Item names split from the item node; an empty array when item data is unavailable, which
         * every itemNames.length > 1 check relies on.
         */
        private final String[] itemNames;
        private String[] dataNames;
        /**
         * Every timestamp starts at construction time, so elapsed-time checks such as the plug
         * interval and the board-thermal spacing measure from service start until the first real
         * event.
         */
        public long lastScreenChange;
        public long lastBoardThermalTime;
        public long lastBattTempTime;
        public long lastBoardTempTime;
        public long plugEndTime;
        public long plugStartTime;
        public long pwStandbyStart;
        public long fullPullTime;
        public long lowDropStart;
        public long lastSocTime;
        public long lastGpsTime;
        public int plugEndLevel;
        /**
         * Levels start from the capacity file read in the constructor and later follow
         * lastBatteryLevel at plug, standby and drop events.
         */
        public int plugStartLevel;
        public int pwStandbyLevel;
        public int lowDropLevel;
        public int socLastLevel;
        public int lastBatteryStatus;
        /**
         * Last cycle count derived from disChgCumulate / 100 that action.soc reported; used only
         * while the cycle node reads "0".
         */
        public int cycleCountBase;
        public String cycleStr;
        public String agingStr;
        /**
         * Running temperature statistics for the battery and the board, updated on every action
         * and restarted at every plug change.
         */
        public TempTracker batteryTemp;
        public TempTracker boardTemp;
        public ScreenStats screenStats;
        /**
         * True while the screen is off and the phone unplugged; arms the standby-drop check in
         * action.soc.
         */
        public boolean standbyCandidate;
        /**
         * Armed at an unplug at 100 after a long enough charge and consumed at the next action.soc
         * at 99.
         */
        public boolean fullPullPending;
        /**
         * Starts armed; cleared when a low-drop report is sent and re-armed by a plugged
         * action.soc at level 60 or more.
         */
        public boolean lowDropArmed;
        /**
         * Allows one full-status report per charge; resetChargeInfo sets it again at every unplug.
         */
        public boolean statusPending;
        public int lowDropCount;
        public String coulombSnapshot;
        public String fullPullCoulomb;
        public String lowDropCoulomb;
        public String engineStr;
        public String healthStr;
        public String chgTypeStr;
        public String vchgStr;
        public String btStatus;
        public String gpsStatus;
        public String fullSpeakerStatus;
        public boolean tempAbnormal;
        /**
         * Last report time per module * 100 + type key, used by collectCloud for its daily limit.
         */
        private HashMap<Integer, Long> cloudReportTimes;
        /**
         * pmos node values joined with '#', one per level step of the charge or discharge,
         * attached as "pm" to the next plug report and then cleared.
         */
        private final StringBuffer plugPmBuffer;
        private final StringBuffer dischargePmBuffer;

        public BatteryMonitor() {
            // Falls back to the batt_current node when roll_current does not resolve, so
            // rollCurrent is set whenever either node exists.
            IoSummary.Node rollNode = reporter.findNode(context.getResources().getString(R.string.roll_current));
            if (rollNode != null) {
                rollCurrent = rollNode;
            } else {
                rollCurrent = reporter.findNode(context.getResources().getString(R.string.batt_current));
            }
            boardTempItem = reporter.findNode("tboard");
            healthItem = reporter.findNode("health");
            chgTypeItem = reporter.findNode("chg_type");
            vchgItem = reporter.findNode("vchg");
            batIdItem = reporter.findNode("batid");
            coulombItem = reporter.findNode("coulomb");
            cycleItem = reporter.findNode("cycle");
            agingItem = reporter.findNode("aging_soh");
            agingCountItem = reporter.findNode("aging_count");
            engineItem = reporter.findNode("engine");
            ibatItem = reporter.findNode("ibat");
            battEmptyNotify = reporter.findNode("batt_empty_notify");
            rawSocItem = reporter.findNode("fg_raw_soc");
            rawTrueSocItem = reporter.findNode(context.getResources().getString(R.string.fg_raw_true_soc));
            rawFilteredSocItem = reporter.findNode(context.getResources().getString(R.string.fg_raw_filtered_soc));
            sohFromIcItem = reporter.findNode(context.getResources().getString(R.string.soh_from_ic));
            capacityFromSohItem = reporter.findNode(context.getResources().getString(R.string.capacity_mah_from_soh));
            chargeFullItem = reporter.findNode(context.getResources().getString(R.string.charge_full));
            chargeCounterItem = reporter.findNode(context.getResources().getString(R.string.charge_counter));
            chgTermVoltItem = reporter.findNode(context.getResources().getString(R.string.chg_term_volt));
            sysShutdownVoltItem = reporter.findNode(context.getResources().getString(R.string.sys_shutdown_volt));
            lossTableItem = reporter.findNode(context.getResources().getString(R.string.loss_table));
            platformSiItem = reporter.findNode(context.getResources().getString(R.string.platform_si_info));
            pmosBigdataItem = reporter.findNode(context.getResources().getString(R.string.pmos_bigdata_info));
            socInfoItem = reporter.findNode("soc_info");
            batteryHealthInfoItem = reporter.findNode("battery_health_info");
            ispBigdataItem = reporter.findNode("isp_bigdata_info");
            batteryRBigdataItem = reporter.findNode("battery_r_bigdata_info");
            dualBatteryRBigdataItem = reporter.findNode("dual_battery_r_bigdata_info");
            fgBigdataItem = reporter.findNode("fg_bigdata_info");
            itemItem = reporter.findNode(context.getResources().getString(R.string.item));
            dataItem = reporter.findNode(context.getResources().getString(R.string.data));
            // Item and data strings are each extended by their _ex nodes when those exist; if
            // either combined string is exactly "0" no item data is used and itemNames stays
            // empty.
            String itemStr = reporter.getValueOf(itemItem);
            String dataStr = reporter.getValueOf(dataItem);
            itemExItem = reporter.findNode(context.getResources().getString(R.string.item_ex));
            dataExItem = reporter.findNode(context.getResources().getString(R.string.data_ex));
            if (itemExItem != null) {
                itemStr = itemStr + reporter.getValueOf(itemExItem);
            }
            if (dataExItem != null) {
                dataStr = dataStr + reporter.getValueOf(dataExItem);
            }
            if (!itemStr.equals("0") && !dataStr.equals("0")) {
                // Item names are split on comma plus space but data on a bare comma; saveItemData
                // pairs them for later getItemData lookups, and the charge item lists are loaded
                // only in this branch.
                itemNames = itemStr.split(", ");
                dataNames = dataStr.split(",");
                reporter.saveItemData(itemNames, dataNames);
                chgItemNames = context.getResources().getStringArray(R.array.chg_item);
                chgTermItemNames = context.getResources().getStringArray(R.array.chg_term_item);
            } else {
                itemNames = new String[0];
                dataNames = new String[0];
            }
            long now = System.currentTimeMillis();
            lastScreenChange = now;
            lastBoardThermalTime = now;
            lastBattTempTime = now;
            lastBoardTempTime = now;
            plugEndTime = now;
            plugStartTime = now;
            pwStandbyStart = now;
            fullPullTime = now;
            lowDropStart = now;
            lastSocTime = now;
            lastGpsTime = now;
            // One read of the capacity file seeds all five level baselines, so the first plug or
            // drop report after start measures from the level at construction.
            int capacity = reporter.readIntFromFile("/sys/class/power_supply/battery/capacity");
            plugEndLevel = capacity;
            plugStartLevel = capacity;
            pwStandbyLevel = capacity;
            lowDropLevel = capacity;
            socLastLevel = capacity;
            // batteryStatus is still 0 from onCreate, so the first full status is seen as a
            // change.
            lastBatteryStatus = batteryStatus;
            // Seeds the cycle base from the persisted counter, so action.soc reports a cycle
            // change only after disChgCumulate / 100 passes its value at start.
            cycleCountBase = disChgCumulate / 100;
            cycleStr = reporter.getValueOf(cycleItem);
            agingStr = reporter.getValueOf(agingItem);
            batteryTemp = new TempTracker(reporter.getValueOf(battTemp));
            boardTemp = new TempTracker(reporter.getValueOf(boardTempItem));
            // screenState is 2 at this point because onCreate sets it before constructing
            // BatteryMonitor.
            screenStats = new ScreenStats(screenState);
            standbyCandidate = false;
            fullPullPending = false;
            // Low-drop tracking starts armed and the full-status report starts allowed, so both
            // can fire in the first session after start.
            lowDropArmed = true;
            statusPending = true;
            lowDropCount = 0;
            // One coulomb reading seeds the standby, full-pull and low-drop baselines.
            String coulomb = reporter.getValueOf(coulombItem);
            coulombSnapshot = coulomb;
            fullPullCoulomb = coulomb;
            lowDropCoulomb = coulomb;
            engineStr = "0";
            healthStr = "0";
            chgTypeStr = reporter.getValueOf(chgTypeItem);
            vchgStr = "0";
            btStatus = "";
            gpsStatus = "N";
            fullSpeakerStatus = "0";
            tempAbnormal = false;
            // Starts empty, so every module/type pair can report once right after start.
            cloudReportTimes = new HashMap<>();
            plugPmBuffer = new StringBuffer();
            dischargePmBuffer = new StringBuffer();
        }

        /**
         * Works on item data the caller has just saved: updates the fast-charge latch, the
         * warm-charge flag, the abnormal fast-charge exit count and the average-current check.
         * Each field it parses must be numeric, since a non-numeric value throws
         * NumberFormatException out of the calling method.
         */
        private void checkChargeException() {
            int adapterIbus = Integer.parseInt(reporter.getItemData("ID_INT__ADPT_IBUS"));
            Integer.parseInt(reporter.getItemData("ID_INT__ADPT_VBUS"));
            int chgIbus = Integer.parseInt(reporter.getItemData("ID_INT__CHG_IBUS"));
            int vchg = Integer.parseInt(reporter.getItemData("ID_BOTH__VCHG"));
            int vbat = Integer.parseInt(reporter.getItemData("ID_BOTH__VBAT"));
            int ibat = Integer.parseInt(reporter.getItemData("ID_COMB__IBAT"));
            int apExReason = Integer.parseInt(reporter.getItemData("ID_INT__VFCS_AP_EX_REASON"));
            int apExReasonH = Integer.parseInt(reporter.getItemData("ID_INT__VFCS_AP_EX_REASON_H"));
            int tbat = Integer.parseInt(reporter.getItemData("ID_COMB__TBAT"));
            // Reason codes are read as hex digits in decimal, e.g. 0x14 (20) becomes 14, so the
            // comparisons with 0 and 4 below work on those digits.
            int apExCode = hexDigitsAsDecimal(apExReason);
            int apExCodeH = hexDigitsAsDecimal(apExReasonH);
            String fchgEn = reporter.getItemData("ID_BYTE__FCHG_EN");
            String fchgMode = reporter.getItemData("ID_BYTE__FCHG_MODE");
            // Re-evaluated only while true, so one sample with the screen on or fast charge off
            // clears it for the rest of the charge.
            if (fastChargeEnabled) {
                fastChargeEnabled = screenState == 0 && !reporter.getItemData("ID_BYTE__FCHG_EN").equals("0");
            }
            // Flags a warm charge when a sample taken while exactly two one-level rises have been
            // seen has TBAT in [20, 35); the flag is reset at plug-in.
            if (riseCount == 2 && tbat >= 20 && tbat < 35) {
                warmChargeDetected = true;
            }
            // exCount advances only on samples with an abnormal code (a low code other than 0 or
            // 4, or any non-zero high code), because ++ sits after &&; the fourth such sample
            // reports module 3 type 2 with the high code if non-zero, else the low code, and
            // restarts the count. The samples need not be consecutive.
            if ((apExCode != 0 && apExCode != 4 || apExCodeH != 0) && ++exCount > 3) {
                TalveBexLog.logDebug("TalveBexService",
                        "checkChargeException:trigger ABNORMAL_FCHG_EXIT,apExCode=" + apExCode + ",apExCodeH="
                        + apExCodeH);
                batteryMonitor.collectCloud(3, 2, null, apExCodeH == 0 ? apExCode : apExCodeH);
                exCount = 0;
            }
            // Samples IBAT only for charges that began below 40, while the level is in [40, 80),
            // the screen is off and fast charge is on.
            if (plugStartLevel < 40 && inRange(lastBatteryLevel, 40, 80) && screenState == 0 && !fchgEn.equals("0")) {
                avgIbatSum += ibat;
                avgIbatSamples++;
            }
            // Without fast charge the estimate scales vchg * chgIbus by 0.98 and divides by vbat,
            // e.g. 9000 * 1000 * 0.98 / 4000 = 2205, plus ibat; fast-charge mode 1 adds twice the
            // adapter current and mode 2 adds it once, and any other mode gives 0.
            if (fchgEn.equals("0") && vbat > 0) {
                chgCurrentEstimate = (int) (vchg * chgIbus * 0.98 / vbat + ibat);
            } else if (fchgMode.equals("1")) {
                chgCurrentEstimate = adapterIbus * 2 + ibat;
            } else if (fchgMode.equals("2")) {
                chgCurrentEstimate = adapterIbus + ibat;
            } else {
                chgCurrentEstimate = 0;
            }
            // Checked only at exactly the 40th sample: a sum of -72000 gives an average of -1800,
            // which is above -2000 and reports module 3 type 3; later samples keep counting but
            // never equal 40 again until plug-in resets the count.
            int samples = avgIbatSamples;
            if (samples == 40) {
                int avgIbat = avgIbatSum / samples;
                if (avgIbat > -2000) {
                    TalveBexLog.logDebug("TalveBexService", "chargingInfoCollect:trigger CHG_SLOW_40_70,avgIbat=" + avgIbat);
                    batteryMonitor.collectCloud(3, 3, null, 0);
                }
            }
        }

        /**
         * Adds the charge-termination voltage as "tv" when the node is not "0" and both of its
         * first two comma fields are positive; any parse error or missing field is caught and
         * logged and params stays unchanged.
         */
        private void checkTermVolt(HashMap<String, String> params) {
            try {
                if (!reporter.getValueOf(chgTermVoltItem).equals("0")) {
                    String[] volts = reporter.getValueOf(chgTermVoltItem).split(",");
                    // Values of 5500 or more are halved: "8800,8900" gives a first value of 4400
                    // and tv 4450, while "4400,4450" is used as it is.
                    int firstVolt = Integer.parseInt(volts[0]) < 5500 ? Integer.parseInt(volts[0]) : Integer.parseInt(volts[0]) / 2;
                    int termVolt;
                    if (Integer.parseInt(volts[1]) < 5500) {
                        termVolt = Integer.parseInt(volts[1]);
                    } else {
                        termVolt = Integer.parseInt(volts[1]) / 2;
                    }
                    if (firstVolt > 0 && termVolt > 0) {
                        params.put("tv", Integer.toString(termVolt));
                    }
                }
            } catch (Exception e) {
                TalveBexLog.logDebug("TalveBexService", "checkTermVolt error:" + e.getMessage());
            }
        }

        /**
         * Builds the '#'-prefixed charge-term line for the 10017 report in the order of
         * chgTermItemNames; it stays empty when itemNames has fewer than two entries.
         */
        private StringBuffer collectChargeTermInfo() {
            StringBuffer buffer = new StringBuffer();
            if (itemNames.length > 1) {
                buffer.delete(0, buffer.length());
                for (String name : chgTermItemNames) {
                    // Names containing AP_EX or CP_EX go out in hex, e.g. item data "255" becomes
                    // "ff"; a non-numeric value for them throws NumberFormatException.
                    if (!name.contains("AP_EX") && !name.contains("CP_EX")) {
                        // The named fields are filled from this class's own state rather than from
                        // item data: the ralsaNoFlag, the full time, the battery-health capacity
                        // node and the highest adapter power of the charge.
                        if (name.equals("SMART_CHARGE")) {
                            buffer.append('#');
                            buffer.append(ralsaNoFlag);
                        } else if (name.equals("FINAl_TERM")) {
                            buffer.append('#');
                            buffer.append(chargeFullTime);
                        } else if (name.equals("CAPACITY_MAH_FROM_BATTERY_HEALTH")) {
                            buffer.append('#');
                            buffer.append(reporter.getValueOf(reporter.findNode("capacity_mah_from_battery_health")));
                        } else if (name.equals("ID_BYTE__ADPT_POWER")) {
                            buffer.append('#');
                            buffer.append(adapterPowerMax);
                        } else {
                            buffer.append('#');
                            buffer.append(reporter.getItemData(name));
                        }
                    } else {
                        buffer.append('#');
                        buffer.append(Integer.toHexString(Integer.parseInt(reporter.getItemData(name))));
                    }
                }
            }
            return buffer;
        }

        /**
         * Refreshes item data from the data node, runs checkChargeException on it, and returns a
         * '#'-joined line of time, level, screen state and one field per charge item; each call
         * repeats the refresh and the checks, so callers that call it several times advance those
         * counters each time.
         */
        private StringBuffer collectChargingInfo() {
            StringBuffer buffer = new StringBuffer();
            long now = System.currentTimeMillis();
            if (itemNames.length > 1) {
                dataNames = reporter.getValueOf(dataItem).split(",");
                reporter.saveItemData(itemNames, dataNames);
                checkChargeException();
                buffer.append(now);
                buffer.append('#');
                buffer.append(lastBatteryLevel);
                buffer.append('#');
                buffer.append(screenState);
                for (String name : chgItemNames) {
                    String value = reporter.getItemData(name);
                    // Voter values longer than three characters are shortened to their first three
                    // characters plus the first letter of each later underscore part:
                    // "USB_ICL_THERMAL" becomes "USB" + "I" + "T" = "USBIT".
                    if (name.endsWith("_VOTER") && value.length() > 3) {
                        buffer.append('#');
                        buffer.append(value, 0, 3);
                        if (value.contains("_")) {
                            // keep the first letter of every voter part
                            String[] parts = value.split("_");
                            for (int i = 1; i < parts.length; i++) {
                                buffer.append(parts[i].charAt(0));
                            }
                        }
                    } else if (name.equals("NAVIGATION_MARK")) {
                        // The navigation mark is 1 only when a listed navigation app is in front
                        // and locateEnabled is true.
                        if (isNavigating()) {
                            buffer.append('#');
                            buffer.append('1');
                        } else {
                            buffer.append('#');
                            buffer.append('0');
                        }
                    } else if (name.equals("LEVEL_ISYS")) {
                        buffer.append('#');
                    } else {
                        buffer.append('#');
                        buffer.append(value);
                    }
                }
                // Tracks the highest adapter power seen this charge; a non-numeric value is caught
                // and logged and leaves the maximum as it was.
                try {
                    if (adapterPowerMax < Integer.parseInt(reporter.getItemData("ID_BYTE__ADPT_POWER"))) {
                        adapterPowerMax = Integer.parseInt(reporter.getItemData("ID_BYTE__ADPT_POWER"));
                        TalveBexLog.logDebug("TalveBexService", "collectChargingInfo mAdapterPowerMax = " + adapterPowerMax);
                    }
                } catch (Exception e) {
                    TalveBexLog.logDebug("TalveBexService", "collectChargingInfo mAdapterPowerMax error " + e.getMessage());
                }
            }
            return buffer;
        }

        /**
         * Values of 5500 or more are halved first, the same rule as the termination voltage, so
         * 7000 is compared as 3500.
         */
        private void checkLowBatteryDrop(int vbat) {
            if (vbat >= 5500) {
                vbat /= 2;
            }
            // The shutdown-voltage threshold is read from its node until a positive value is
            // stored, then reused; a non-numeric node throws NumberFormatException to the caller.
            if (lowVbatThreshold <= 0) {
                lowVbatThreshold = Integer.parseInt(reporter.getValueOf(sysShutdownVoltItem));
            }
            // Queues module 0 type 6 when the shown level is 2 or more yet the voltage is already
            // below the shutdown threshold.
            if (lastBatteryLevel >= 2 && vbat < lowVbatThreshold) {
                TalveBexLog.logDebug("TalveBexService",
                        "FG_EX_LOW_BATTERY_DROP trigger:mLevel = " + lastBatteryLevel + ", vbat =" + vbat);
                batteryMonitor.collectCloud(0, 6, null, 0);
            }
        }

        /**
         * Called after every action with force true only for action.stop; each of its reports
         * reuses one map, cleared before each fill.
         */
        private void checkTempEvents(boolean force, long now) {
            HashMap<String, String> params = new HashMap<>();
            // tempAbnormal is set once and stays set, so this path sends 1908_4 at most once per
            // service instance.
            if (!tempAbnormal) {
                int current = batteryTemp.current;
                // The abnormal case needs a battery reading of exactly -6 and a board reading that
                // differs from it by more than 16.
                if (current == -6 && Math.abs(current - boardTemp.current) > 16) {
                    tempAbnormal = true;
                    params.clear();
                    params.put("vbat", reporter.getValueOf(battVoltage));
                    params.put("ibat", reporter.getValueOf(rollCurrent));
                    params.put("tbat", batteryTemp.describe());
                    params.put("tboard", boardTemp.describe());
                    params.put("ctype", reporter.getValueOf(chgTypeItem));
                    params.put("vchg", reporter.getValueOf(vchgItem));
                    params.put("engine", reporter.getValueOf(engineItem));
                    reporter.reportSingleEvent("1908_4", now, now, params);
                }
            }
            // An upward board-threshold crossing sends module 2 type 1 straight to sendCloudData,
            // bypassing the daily limit of collectCloud, but at most once per 30000 ms.
            if (boardTemp.crossedThreshold() && now - lastBoardThermalTime > 30000L) {
                params.clear();
                String reasonHead = lastBatteryLevel + "," + SummaryUtils.getScreenBrightness(context) + ","
                        + reporter.getValueOf(chgTypeItem) + "," + reporter.getValueOf(vchgItem) + ","
                        + reporter.getValueOf(rollCurrent) + ",";
                params.put("tboard", boardTemp.describe());
                params.put("plug", "" + plugged);
                params.put("screen", "" + screenState);
                params.put("fbon", "" + screenStats.onCount);
                params.put("fboff", "" + screenStats.offCount);
                // With three or more ktop fields the first two become rate and top and the third
                // ends the reason; otherwise rate and top are empty and the first field ends the
                // reason.
                String[] rates = reporter.readKtopFields(6);
                if (rates.length >= 3) {
                    String reason = reasonHead + rates[2];
                    params.put("rate", rates[0]);
                    params.put("top", rates[1]);
                    params.put("reason", reason);
                } else {
                    String reason = reasonHead + rates[0];
                    params.put("rate", "");
                    params.put("top", "");
                    params.put("reason", reason);
                }
                reporter.sendCloudData(2, 1, params, 1);
                lastBoardThermalTime = now;
            }
            // && binds tighter than ||, so force alone sends both range reports; otherwise the
            // board report needs a range change and more than 60000 ms since the last one, and the
            // battery report below follows the same rule with its own timestamp.
            if (force || boardTemp.rangeChanged && now - lastBoardTempTime > 60000L) {
                params.clear();
                params.put("batl", "" + lastBatteryLevel);
                params.put("vbat", reporter.getValueOf(battVoltage));
                params.put("ibat", reporter.getValueOf(rollCurrent));
                params.put("tbat", batteryTemp.describe());
                params.put("tboard", boardTemp.describe());
                params.put("coulomb", reporter.getValueOf(coulombItem));
                params.put("screen", screenStats.format());
                params.put("plug", "" + plugged);
                params.put("ctype", chgTypeStr);
                params.put("vchg", vchgStr);
                params.put("tempRange", boardTemp.range);
                reporter.reportSingleEvent("1908_3_", lastBoardTempTime, now, params);
                lastBoardTempTime = now;
            }
            if (force || batteryTemp.rangeChanged && now - lastBattTempTime > 60000L) {
                params.clear();
                params.put("batl", "" + lastBatteryLevel);
                params.put("vbat", reporter.getValueOf(battVoltage));
                params.put("ibat", reporter.getValueOf(rollCurrent));
                params.put("tbat", batteryTemp.describe());
                params.put("tboard", boardTemp.describe());
                params.put("coulomb", reporter.getValueOf(coulombItem));
                params.put("screen", screenStats.format());
                params.put("plug", "" + plugged);
                params.put("ctype", chgTypeStr);
                params.put("vchg", vchgStr);
                params.put("tempRange", batteryTemp.range);
                reporter.reportSingleEvent("1908_3", lastBattTempTime, now, params);
                lastBattTempTime = now;
            }
        }

        /**
         * Checks brightness first and only then looks up the audio service, caching it in the
         * outer audioManager field; true needs brightness 255, active music on the speaker and
         * music volume at its maximum.
         */
        private boolean isMaxBrightnessSpeaker() {
            if (SummaryUtils.getScreenBrightness(context) == 255) {
                if (audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                if (audioManager != null && audioManager.isMusicActive()
                        && SummaryUtils.isSpeakerOpen(audioManager)
                        && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Half-open: inRange(level, 40, 80) holds for 40 to 79.
         */
        private boolean inRange(int value, int low, int high) {
            return value >= low && value < high;
        }

        /**
         * Reads the hex digits as decimal. A value whose hex form has letters is returned as is.
         */
        private int hexDigitsAsDecimal(int value) {
            try {
                return Integer.parseInt(Integer.toHexString(value));
            } catch (NumberFormatException e) {
                TalveBexLog.logDebug("TalveBexService", "hexDigitsAsDecimal error:" + e.getMessage());
                return value;
            }
        }

        /**
         * Only an exact package match counts, and then the result is locateEnabled, so a
         * navigation app in front with GPS off still yields false; a null foreground package
         * yields false.
         */
        private boolean isNavigating() {
            String[] navigationApps = context.getResources().getStringArray(R.array.navigation_app);
            String topPackage = SummaryUtils.getForegroundPackage(context);
            TalveBexLog.logDebug("TalveBexService", "name=" + topPackage + ",mLocate=" + locateEnabled);
            if (topPackage != null) {
                for (String app : navigationApps) {
                    if (topPackage.equals(app)) {
                        return locateEnabled;
                    }
                }
            }
            return false;
        }

        /**
         * Both overloads forward to reporter.sendCloudData and are the targets of the delayed
         * posts in collectCloud.
         */
        private void postCloud(int module, int type, HashMap<String, String> params, int conditionCode) {
            reporter.sendCloudData(module, type, params, conditionCode);
        }

        private void postCloud(int module, int type, int conditionCode) {
            reporter.sendCloudData(module, type, null, conditionCode);
        }

        /**
         * Overwrites levelSnapshot with
         * time_level_plug_status_engine_temp_volt_ibat_tboard_health_screen_vchg_ibus_trueSoc;
         * note plug comes before status although the parameters list status first.
         */
        private void snapshotLevel(long time, int level, int status, int plug, int engineState, int temp, int volt,
                                   int healthState) {
            if (levelSnapshot != null) {
                levelSnapshot.delete(0, levelSnapshot.length());
                levelSnapshot.append(Long.toString(time));
                levelSnapshot.append("_" + Integer.toString(level));
                levelSnapshot.append("_" + Integer.toString(plug));
                levelSnapshot.append("_" + Integer.toString(status));
                levelSnapshot.append("_" + Integer.toString(engineState));
                levelSnapshot.append("_" + Integer.toString(temp));
                levelSnapshot.append("_" + Integer.toString(volt));
                levelSnapshot.append("_" + reporter.getValueOf(ibatItem));
                levelSnapshot.append("_" + reporter.getValueOf(boardTempItem));
                levelSnapshot.append("_" + Integer.toString(healthState));
                levelSnapshot.append("_" + Integer.toString(screenState));
                levelSnapshot.append("_" + reporter.getValueOf(vchgItem));
                levelSnapshot.append("_" + reporter.getValueOf(ibus));
                levelSnapshot.append("_" + Integer.toString(trueSoc));
            }
        }

        /**
         * Overwrites termSnapshot with time_level_temp_ibat; the caller appends it to one of the
         * temperature-point buffers.
         */
        private void snapshotTemp(long time, int level, int temp) {
            if (termSnapshot != null) {
                termSnapshot.delete(0, termSnapshot.length());
                termSnapshot.append(time);
                termSnapshot.append('_').append(level);
                termSnapshot.append('_').append(temp);
                termSnapshot.append('_').append(reporter.getValueOf(ibatItem));
            }
        }

        /**
         * Sends one 1908_8 event at start with board version and id (empty when their paths are
         * null), capacity, temperatures, voltage, charge type, vchg, engine and boot reason, with
         * start and end both set to now.
         */
        public void reportBootInfo() {
            long now = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<>();
            String boardVerPath = reporter.getNodePath("board_ver");
            String boardIdPath = reporter.getNodePath("board_id");
            if (boardVerPath != null) {
                params.put("board_version", reporter.readFirstLine(boardVerPath));
            } else {
                params.put("board_version", "");
            }
            if (boardIdPath != null) {
                params.put("board_id", reporter.readFirstLine(boardIdPath));
            } else {
                params.put("board_id", "");
            }
            params.put("batl", reporter.readFirstLine("/sys/class/power_supply/battery/capacity"));
            params.put("tbat", reporter.getValueOf(battTemp));
            params.put("tboard", reporter.getValueOf(boardTempItem));
            params.put("vbat", reporter.getValueOf(battVoltage));
            params.put("ctype", reporter.getValueOf(chgTypeItem));
            params.put("vchg", reporter.getValueOf(vchgItem));
            params.put("engine", reporter.getValueOf(engineItem));
            params.put("bootreason", reporter.getBootReason());
            reporter.reportSingleEvent("1908_8", now, now, params);
            if (SummaryUtils.debugEnabled) {
                TalveBexLog.logDebug("TalveBexService", "boot collect");
            }
        }

        /**
         * Rate-limits and queues a cloud report for a module/type pair: modules 1 to 4 post after
         * 15 seconds, module 0 gathers fuel-gauge parameters depending on type, and the report
         * time is recorded for the daily limit.
         */
        public void collectCloud(int module, int type, HashMap<String, String> params, int conditionCode) {
            long now = System.currentTimeMillis();
            if (SummaryUtils.debugEnabled) {
                TalveBexLog.logDebug("TalveBexService", "fuelCollectCloud:module=" + module + ",type=" + type
                        + ",conditionCode=" + conditionCode);
            }
            // each module/type pair is reported at most once a day
            int key = module * 100 + type;
            // The key joins module and type, e.g. module 3 type 2 gives 302; it stays unique only
            // while type is below 100.
            Long lastTime = cloudReportTimes.getOrDefault(key, 0L);
            // A repeat within 86400000 ms of the stored time returns early, and so does every call
            // while SummaryUtils.debugEnabled is set.
            if (lastTime != null && (cloudReportTimes.containsKey(key) && now - lastTime < 86400000L
                    || SummaryUtils.debugEnabled)) {
                return;
            }
            if (module != 0) {
                if (module == 1 || module == 2 || module == 3 || module == 4) {
                    // The post goes to a new Handler created on the calling thread, so that thread
                    // needs a Looper.
                    new Handler().postDelayed(() -> postCloud(module, type, conditionCode), 15000L);
                }
            } else {
                HashMap<String, String> cloudParams = new HashMap<>();
                String fgState = reporter.readFirstLine(fgStateKey);
                if (SummaryUtils.debugEnabled) {
                    TalveBexLog.logDebug("TalveBexService", "FgCheck: " + fgState);
                }
                // For types up to 3 the first space-separated token of the fg_state line decides
                // what is gathered: an error state records the clock and data line flags plus the
                // whole line as reason, a normal state compares fcc with the fcc_too_low
                // parameter.
                if (type <= 3) {
                    if (fgState != null) {
                        String[] states = fgState.split(" ");
                        int tbat = 0;
                        if (states[0].contains("FG=error")) {
                            if (fgState.contains("FG_clk:1")) {
                                cloudParams.put("fg_clk", "1");
                            } else {
                                cloudParams.put("fg_clk", "0");
                            }
                            if (fgState.contains("FG_sda:1")) {
                                cloudParams.put("fg_sda", "1");
                            } else {
                                cloudParams.put("fg_sda", "0");
                            }
                            cloudParams.put("reason", fgState);
                        } else if (states[0].contains("FG=normal")) {
                            int fcc = reporter.getParam("fcc_too_low");
                            String fccStr = reporter.readFirstLine(fgFccKey);
                            if (fccStr != null) {
                                try {
                                    tbat = batteryTemp.current;
                                    fcc = Integer.parseInt(fccStr);
                                } catch (NumberFormatException e) {
                                    TalveBexLog.logError("TalveBexService", "stringToint error");
                                }
                            }
                            // tbat stays 0 unless the fcc line was read, and fcc stays equal to
                            // fcc_too_low if it did not parse, so the low-fcc parameters are
                            // filled only when the file parsed, the battery temperature is above
                            // 10 and fcc is below that parameter.
                            if (tbat > 10 && fcc < reporter.getParam("fcc_too_low")) {
                                String reason = lastBatteryLevel + "," + reporter.getValueOf(battVoltage) + ","
                                        + batteryTemp.current + "," + boardTemp.current + "," + reporter.getValueOf(rollCurrent) + ",";
                                cloudParams.clear();
                                cloudParams.put("fgid", reporter.readFirstLine(fgDevKey));
                                cloudParams.put("rm", reporter.readFirstLine(fgRmKey));
                                cloudParams.put("fcc", fccStr);
                                cloudParams.put("reason", reason);
                            }
                        }
                    }
                } else {
                    // Types above 3 build a fixed snapshot of level, current, voltage, coulomb,
                    // cycle, fcc and SOC values now and send it 15 seconds later.
                    cloudParams.put("batl", String.valueOf(lastBatteryLevel));
                    cloudParams.put("ibat", reporter.getValueOf(rollCurrent));
                    cloudParams.put("vbat", reporter.getValueOf(battVoltage));
                    cloudParams.put("coulomb", reporter.getValueOf(coulombItem));
                    cloudParams.put("cycle", cycleStr);
                    cloudParams.put("fcc", reporter.readFirstLine(fgFccKey));
                    cloudParams.put("raw_soc", reporter.getValueOf(rawSocItem));
                    cloudParams.put("filtered_soc", reporter.getValueOf(rawFilteredSocItem));
                    new Handler().postDelayed(() -> postCloud(module, type, cloudParams, conditionCode), 15000L);
                }
            }
            // Stored for every call that gets past the early return, which starts the one-day
            // window for this key.
            cloudReportTimes.put(key, now);
        }

        /**
         * Updates temperature and screen statistics, then handles one event: status and plug
         * changes produce charge and discharge reports, soc changes run the cycle, standby,
         * full-pull and low-drop checks, and other events refresh the strings used in those
         * reports; checkTempEvents runs last for every event.
         */
        public void collectOnAction(boolean record, String event) {
            long now = System.currentTimeMillis();
            HashMap<String, String> params = new HashMap<>();
            String battTempStr = reporter.getValueOf(battTemp);
            String boardTempStr = reporter.getValueOf(boardTempItem);
            // Trackers and screen counts are updated on every action before the switch, so
            // averages and on/off counts cover all actions since the last plug change.
            batteryTemp.update(battTempStr);
            boardTemp.update(boardTempStr);
            screenStats.update(screenState);
            // While plugged, full and screen on, a max-brightness speaker session latches
            // fullSpeakerStatus to "1" until resetChargeInfo at unplug.
            if (plugged != 0 && batteryStatus == 5 && screenState != 0
                    && !"1".equals(fullSpeakerStatus) && isMaxBrightnessSpeaker()) {
                fullSpeakerStatus = "1";
                TalveBexLog.logDebug("TalveBexService", "charging_full MaxBrightnessSpeaker trigger");
            }
            boolean stopped;
            switch (event) {
                case "action.bstatus":
                    // Status 5 is BatteryManager.BATTERY_STATUS_FULL; the first change to full in
                    // a charge reports 1908_2 from plugStartTime with ft 0, and statusPending
                    // blocks repeats until resetChargeInfo re-arms it at unplug.
                    if (batteryStatus != lastBatteryStatus && batteryStatus == 5) {
                        if (statusPending) {
                            statusPending = false;
                            params.clear();
                            params.put("batl_s", "" + plugStartLevel);
                            params.put("batl_e", "" + lastBatteryLevel);
                            params.put("vbat", reporter.getValueOf(battVoltage));
                            params.put("ibat", reporter.getValueOf(rollCurrent));
                            params.put("tbat", batteryTemp.describe());
                            params.put("tboard", boardTemp.describe());
                            params.put("coulomb", reporter.getValueOf(coulombItem));
                            params.put("screen", screenStats.format());
                            params.put("plug", "" + plugged);
                            params.put("status", "" + batteryStatus);
                            params.put("engine", engineStr);
                            params.put("health", healthStr);
                            params.put("ctype", chgTypeStr);
                            params.put("vchg", vchgStr);
                            params.put("bt", btStatus);
                            params.put("gps", gpsStatus);
                            params.put("max_full_speaker", fullSpeakerStatus);
                            params.put("ft", "0");
                            reporter.reportSingleEvent("1908_2", plugStartTime, now, params);
                        }
                    } else if (plugged != 0 && batteryStatus != 2) {
                        String healthValue = reporter.getValueOf(healthItem);
                        if (!healthValue.equals(healthStr) && !healthValue.equals("0")) {
                            healthStr = healthValue;
                            params.clear();
                            params.put("batl_s", "" + plugStartLevel);
                            params.put("batl_e", "" + lastBatteryLevel);
                            params.put("vbat", reporter.getValueOf(battVoltage));
                            params.put("ibat", reporter.getValueOf(rollCurrent));
                            params.put("tbat", batteryTemp.describe());
                            params.put("tboard", boardTemp.describe());
                            params.put("coulomb", reporter.getValueOf(coulombItem));
                            params.put("screen", screenStats.format());
                            params.put("plug", "" + plugged);
                            params.put("status", "" + batteryStatus);
                            params.put("engine", engineStr);
                            params.put("health", healthStr);
                            params.put("ctype", chgTypeStr);
                            params.put("vchg", vchgStr);
                            params.put("bt", btStatus);
                            params.put("gps", gpsStatus);
                            params.put("max_full_speaker", fullSpeakerStatus);
                            params.put("ft", "0");
                            reporter.reportSingleEvent("1908_2", plugStartTime, now, params);
                        }
                    } else if (plugged != 0) {
                        chgTypeStr = reporter.getValueOf(chgTypeItem);
                        vchgStr = reporter.getValueOf(vchgItem);
                        if (engine != 0) {
                            engineStr = "" + engine;
                        }
                        if (btDeviceName != null) {
                            btStatus = btDeviceName;
                        }
                        if (gpsEnabled) {
                            gpsStatus = "Y";
                        }
                    }
                    // Stored after the comparison so the next action.bstatus detects the next
                    // change.
                    lastBatteryStatus = batteryStatus;
                    if (SummaryUtils.debugEnabled) {
                        TalveBexLog.logDebug("TalveBexService",
                                "BSTATUS_ACTION: status=" + batteryStatus + ", health=" + healthStr);
                    }
                    stopped = false;
                    break;
                case "action.bt":
                    // btStatus keeps the last connected name while plugged, so a charge session
                    // still shows a device that disconnected during it.
                    if (btDeviceName != null) {
                        btStatus = btDeviceName;
                    } else if (plugged == 0) {
                        btStatus = "";
                    }
                    stopped = false;
                    break;
                case "action.engine":
                    // An engine of 0 leaves the previous engine, charge type and vchg strings in
                    // place.
                    if (engine != 0) {
                        engineStr = "" + engine;
                        chgTypeStr = reporter.getValueOf(chgTypeItem);
                        vchgStr = reporter.getValueOf(vchgItem);
                    }
                    if (SummaryUtils.debugEnabled) {
                        TalveBexLog.logDebug("TalveBexService",
                                "ENGINE_ACTION: engine" + engine + ", chgType=" + chgTypeStr + ", vchg=" + vchgStr);
                    }
                    stopped = false;
                    break;
                case "action.screen":
                    if (SummaryUtils.debugEnabled) {
                        TalveBexLog.logDebug("TalveBexService",
                                "SCREEN_ACTION: screen=" + screenState + ", screentime=" + (now - lastScreenChange));
                    }
                    // Screen-off while unplugged starts a standby window from the current coulomb,
                    // level and time; any other screen change ends it.
                    if (screenState == 0 && plugged == 0) {
                        standbyCandidate = true;
                        coulombSnapshot = reporter.getValueOf(coulombItem);
                        pwStandbyLevel = lastBatteryLevel;
                        pwStandbyStart = now;
                    } else {
                        standbyCandidate = false;
                    }
                    // lastScreenChange moves only on a real state change dispatched with record
                    // false, such as an unlock or a screen-off after an unlock.
                    if (screenStats.changed && !record) {
                        lastScreenChange = now;
                    }
                    stopped = false;
                    break;
                case "action.date": {
                    // Same abnormal-temperature test as checkTempEvents but not gated on
                    // tempAbnormal, so each date change can send 1908_4 again.
                    int current = batteryTemp.current;
                    if (current == -6 && Math.abs(current - boardTemp.current) > 16) {
                        tempAbnormal = true;
                        params.clear();
                        params.put("vbat", reporter.getValueOf(battVoltage));
                        params.put("ibat", reporter.getValueOf(rollCurrent));
                        params.put("tbat", batteryTemp.describe());
                        params.put("tboard", boardTemp.describe());
                        params.put("ctype", reporter.getValueOf(chgTypeItem));
                        params.put("vchg", reporter.getValueOf(vchgItem));
                        params.put("engine", reporter.getValueOf(engineItem));
                        reporter.reportSingleEvent("1908_4", now, now, params);
                    }
                    stopped = false;
                    break;
                }
                case "action.plug":
                    TalveBexLog.logDebug("TalveBexService",
                            "fuelCollectDatabase:PLUG_ACTION mPlugged=" + plugged + ",mLevel=" + lastBatteryLevel);
                    // Plug-in: the previous discharge is closed from plugEndTime and plugEndLevel,
                    // and the standby and full-pull checks are disarmed while charging.
                    if (plugged != 0) {
                        plugStartTime = now;
                        plugStartLevel = lastBatteryLevel;
                        // A discharge longer than plug_interval_seconds reports 1908_1 from
                        // plugEndTime to plugStartTime with the levels at unplug and now; the
                        // discharge pm buffer is attached and cleared only when the pmos node is
                        // not "0".
                        if (plugStartTime - plugEndTime > reporter.getParam("plug_interval_seconds") * 1000) {
                            params.clear();
                            params.put("batl_s", "" + plugEndLevel);
                            params.put("batl_e", "" + plugStartLevel);
                            params.put("vbat", reporter.getValueOf(battVoltage));
                            params.put("ibat", reporter.getValueOf(rollCurrent));
                            params.put("plug", Integer.toString(plugged));
                            params.put("status", Integer.toString(batteryStatus));
                            params.put("tbat", batteryTemp.describe());
                            params.put("tboard", boardTemp.describe());
                            params.put("coulomb", reporter.getValueOf(coulombItem));
                            params.put("screen", screenStats.format());
                            if (!reporter.getValueOf(pmosBigdataItem).equals("0") && !dischargePmBuffer.toString().isEmpty()) {
                                params.put("pm", dischargePmBuffer.toString());
                                dischargePmBuffer.delete(0, dischargePmBuffer.length());
                            }
                            reporter.reportSingleEvent("1908_1", plugEndTime, plugStartTime, params);
                        }
                        standbyCandidate = false;
                        fullPullPending = false;
                    } else {
                        // Unplug: the charge is closed from plugStartTime and plugStartLevel with
                        // the per-session strings gathered by the bstatus, engine, bt, gps and
                        // timeout cases.
                        plugEndTime = now;
                        plugEndLevel = lastBatteryLevel;
                        if (plugEndTime - plugStartTime > reporter.getParam("plug_interval_seconds") * 1000) {
                            params.clear();
                            params.put("batl_s", "" + plugStartLevel);
                            params.put("batl_e", "" + plugEndLevel);
                            params.put("vbat", reporter.getValueOf(battVoltage));
                            params.put("ibat", reporter.getValueOf(rollCurrent));
                            params.put("tbat", batteryTemp.describe());
                            params.put("tboard", boardTemp.describe());
                            params.put("coulomb", reporter.getValueOf(coulombItem));
                            params.put("screen", screenStats.format());
                            params.put("plug", "" + plugged);
                            params.put("status", "" + batteryStatus);
                            params.put("engine", engineStr);
                            params.put("health", healthStr);
                            params.put("ctype", chgTypeStr);
                            params.put("vchg", vchgStr);
                            params.put("bt", btStatus);
                            params.put("gps", gpsStatus);
                            params.put("max_full_speaker", fullSpeakerStatus);
                            params.put("ft", Long.toString(chargeFullTime));
                            // The loss table is attached at most once per 345600000 ms, tracked by
                            // the battery_aging preference, and only when the node holds a
                            // non-empty value other than "0".
                            if (Math.abs(now - prefs.getLong("battery_aging", 0L)) > 345600000L) {
                                String lossTable = reporter.getValueOf(lossTableItem);
                                if (!lossTable.equals("0") && !lossTable.isEmpty()) {
                                    putLongPref("battery_aging", now);
                                    TalveBexLog.logDebug("TalveBexService", "lossTableLine=" + lossTable);
                                    params.put("lt", lossTable);
                                }
                            }
                            if (!reporter.getValueOf(platformSiItem).equals("0")) {
                                params.put("si", reporter.getValueOf(platformSiItem));
                            }
                            if (!reporter.getValueOf(pmosBigdataItem).equals("0") && !plugPmBuffer.toString().isEmpty()) {
                                params.put("pm", plugPmBuffer.toString());
                                plugPmBuffer.delete(0, plugPmBuffer.length());
                            }
                            if (!reporter.getValueOf(dualBatteryRBigdataItem).equals("0")) {
                                params.put("db", reporter.getValueOf(dualBatteryRBigdataItem));
                                TalveBexLog.logDebug("TalveBexService", "db:" + reporter.getValueOf(dualBatteryRBigdataItem));
                            }
                            if (!reporter.getValueOf(fgBigdataItem).equals("0")) {
                                params.put("fb", reporter.getValueOf(fgBigdataItem));
                                TalveBexLog.logDebug("TalveBexService", "fb:" + reporter.getValueOf(fgBigdataItem));
                            }
                            reporter.reportSingleEvent("1908_2", plugStartTime, plugEndTime, params);
                            // A reported charge that ends at 100, with the previous action.soc
                            // also at 100, arms the full-pull check that the next action.soc at 99
                            // evaluates.
                            if (lastBatteryLevel == 100 && socLastLevel == 100) {
                                fullPullPending = true;
                                fullPullTime = now;
                                fullPullCoulomb = reporter.getValueOf(coulombItem);
                            }
                        }
                        // Runs on every unplug, whether or not the charge was long enough to
                        // report.
                        resetChargeInfo();
                    }
                    // After either plug change the temperature trackers restart from their current
                    // reading and the screen counts restart, so the next report covers only the
                    // new phase.
                    batteryTemp.reset();
                    boardTemp.reset();
                    screenStats.resetCounts();
                    stopped = false;
                    break;
                case "action.stop":
                    // A shutdown or reboot only forces checkTempEvents to send both range reports.
                    stopped = true;
                    break;
                case "action.timeout":
                    // Periodic timeouts refresh the charge-session strings while plugged, so a
                    // charge without status changes still has a current charge type, vchg,
                    // Bluetooth name and GPS flag at unplug.
                    if (plugged != 0) {
                        chgTypeStr = reporter.getValueOf(chgTypeItem);
                        vchgStr = reporter.getValueOf(vchgItem);
                        if (btDeviceName != null) {
                            btStatus = btDeviceName;
                        }
                        if (gpsEnabled) {
                            gpsStatus = "Y";
                        }
                    }
                    if (SummaryUtils.debugEnabled) {
                        TalveBexLog.logDebug("TalveBexService",
                                "TIMEOUT_ACTION: plugged=" + plugged + ", bt=" + btStatus + ", gps=" + gpsStatus);
                    }
                    stopped = false;
                    break;
                case "action.gps":
                    if (gpsEnabled) {
                        gpsStatus = "Y";
                        lastGpsTime = now;
                    } else if (plugged != 0) {
                        // GPS turned off while plugged sets N only within 180000 ms of plug-in or
                        // of the last GPS-on; later it stays Y, so a charge session keeps showing
                        // GPS use seen earlier.
                        if (now - plugStartTime < 180000L || now - lastGpsTime < 180000L) {
                            gpsStatus = "N";
                        }
                    } else {
                        gpsStatus = "N";
                    }
                    stopped = false;
                    break;
                // Runs for each level change: checks cycle and aging changes, and while unplugged
                // the standby drop, full-pull drop and low-drop runs; socLastLevel and lastSocTime
                // are updated at the end for the next call.
                case "action.soc": {
                    TalveBexLog.logDebug("TalveBexService",
                            "SOC_ACTION:mLevel=" + lastBatteryLevel + ",mLastLevel=" + socLastLevel + ",mPlugged=" + plugged);
                    String cycleValue = reporter.getValueOf(cycleItem);
                    String agingValue = reporter.getValueOf(agingItem);
                    boolean cycleChanged;
                    // A cycle node reading "0" means the count comes from the persisted counter:
                    // 1234 drops give 12, reported only when above cycleCountBase; otherwise any
                    // change in the node's text counts.
                    if ("0".equals(cycleValue)) {
                        int cycles = disChgCumulate / 100;
                        if (cycles > cycleCountBase) {
                            cycleCountBase = cycles;
                            cycleChanged = true;
                        } else {
                            cycleChanged = false;
                        }
                    } else {
                        cycleChanged = !cycleValue.equals(cycleStr);
                        cycleStr = cycleValue;
                    }
                    // An aging value other than "0" that differs from the stored one also counts
                    // as a change, so 1908_5 covers both cycle and aging updates.
                    if (!"0".equals(agingValue)) {
                        if (!agingValue.equals(agingStr)) {
                            cycleChanged = true;
                        }
                        agingStr = agingValue;
                    }
                    if (cycleChanged) {
                        params.clear();
                        params.put("batl", "" + lastBatteryLevel);
                        params.put("batid", reporter.getValueOf(batIdItem));
                        params.put("cycle", cycleStr);
                        params.put("aging", agingStr);
                        params.put("ia", reporter.getValueOf(sohFromIcItem));
                        params.put("chgAmt", "" + chgCumulate);
                        params.put("dischgAmt", "" + disChgCumulate);
                        params.put("insertAmt", "" + insertCumulate);
                        params.put("agingCnt", reporter.getValueOf(agingCountItem));
                        reporter.reportSingleEvent("1908_5", now, now, params);
                        // With uspace_cycle at 1 each reported change also pushes disChgCumulate /
                        // 100 to SummaryUtils and to the chg_cycle path.
                        if (reporter.getParam("uspace_cycle") == 1) {
                            TalveBexLog.logDebug("TalveBexService", "uspace_cycle trigger:" + disChgCumulate / 100);
                            SummaryUtils.setAgingCycle(disChgCumulate / 100);
                            reporter.runShell(reporter.cmdPrefix + disChgCumulate / 100 + " > " + chgCycleKey);
                        }
                    }
                    if (plugged == 0) {
                        String reason;
                        // Example: the screen went off at level 80 and the level is now 74 within
                        // pw_standby_seconds; with pw_standby_capacity at 5, 80 - 74 = 6 > 5
                        // reports module 1 type 1 and restarts the window at 74.
                        if (standbyCandidate && screenState == 0
                                && pwStandbyLevel - lastBatteryLevel > reporter.getParam("pw_standby_capacity")
                                && now - pwStandbyStart < reporter.getParam("pw_standby_seconds") * 1000) {
                            params.clear();
                            String reasonHead = pwStandbyLevel + "," + lastBatteryLevel + "," + (now - pwStandbyStart) / 1000L + ","
                                    + reporter.getValueOf(battVoltage) + "," + battTempStr + "," + boardTempStr + ","
                                    + coulombSnapshot + "," + reporter.getValueOf(coulombItem) + "," + reporter.getValueOf(battTemp) + ",";
                            String[] rates = reporter.readKtopFields(6);
                            if (rates.length >= 3) {
                                reason = reasonHead + rates[2];
                                params.put("rate", rates[0]);
                                params.put("top", rates[1]);
                                params.put("reason", reason);
                            } else {
                                reason = reasonHead + rates[0];
                                params.put("rate", "");
                                params.put("top", "");
                                params.put("reason", reason);
                            }
                            // Sent straight through sendCloudData, so collectCloud's daily limit
                            // does not apply; the baseline then restarts from the current coulomb,
                            // level and time.
                            reporter.sendCloudData(1, 1, params, 1);
                            coulombSnapshot = reporter.getValueOf(coulombItem);
                            pwStandbyLevel = lastBatteryLevel;
                            pwStandbyStart = now;
                        } else {
                            // An empty reason here means the full-pull report's reason holds only
                            // the ktop field.
                            reason = "";
                        }
                        // Checked at the first 99 after arming. The flag clears even when the time
                        // limit has passed, and this report goes straight to sendCloudData without
                        // the daily limit.
                        if (fullPullPending && lastBatteryLevel == 99) {
                            fullPullPending = false;
                            // full_drop_seconds bounds the time from the unplug at 100 to this
                            // first 99.
                            if (now - fullPullTime <= reporter.getParam("full_drop_seconds") * 1000) {
                                params.clear();
                                params.put("batl", String.valueOf(lastBatteryLevel));
                                params.put("ibat", reporter.getValueOf(rollCurrent));
                                params.put("vbat", reporter.getValueOf(battVoltage));
                                params.put("coulomb", reporter.getValueOf(coulombItem));
                                params.put("cycle", cycleStr);
                                params.put("fcc", reporter.readFirstLine(fgFccKey));
                                params.put("tbat", battTempStr);
                                params.put("tboard", boardTempStr);
                                params.put("fullPullCoulomb", fullPullCoulomb);
                                String[] rates = reporter.readKtopFields(6);
                                if (rates.length >= 3) {
                                    String fullReason = reason + rates[2];
                                    params.put("rate", rates[0]);
                                    params.put("top", rates[1]);
                                    params.put("reason", fullReason);
                                } else {
                                    String fullReason = reason + rates[0];
                                    params.put("rate", "");
                                    params.put("top", "");
                                    params.put("reason", fullReason);
                                }
                                TalveBexLog.logDebug("TalveBexService", "PW_FULL_PULL_CLOUD trigger: fullPullTime=" + fullPullTime);
                                reporter.sendCloudData(1, 2, params, 1);
                            }
                        }
                        // Falls back to the sf_shutdown_vbat parameter when the voltage node is
                        // null or not numeric, and the value is used by both the low-drop run and
                        // checkLowBatteryDrop.
                        int vbat = reporter.getParam("sf_shutdown_vbat");
                        String vbatStr = reporter.getValueOf(battVoltage);
                        if (vbatStr != null) {
                            try {
                                vbat = Integer.parseInt(vbatStr);
                            } catch (NumberFormatException e) {
                                TalveBexLog.logError("TalveBexService", "vbatStr stringToint error:" + e.getMessage());
                            }
                        }
                        // Example: levels 20, 19, 18, 17, each within low_drop_seconds of the
                        // previous action.soc, give lowDropCount 1, 2, 3 with lowDropLevel 20; a
                        // step that is not exactly one level or comes too late resets the count to
                        // 0.
                        if (lowDropArmed) {
                            if (lastBatteryLevel == socLastLevel - 1
                                    && now - lastSocTime <= reporter.getParam("low_drop_seconds") * 1000) {
                                if (lowDropCount == 0) {
                                    lowDropCount = 1;
                                    lowDropLevel = socLastLevel;
                                    lowDropStart = now;
                                    lowDropCoulomb = reporter.getValueOf(coulombItem);
                                } else {
                                    lowDropCount = lowDropCount + 1;
                                }
                            } else {
                                lowDropCount = 0;
                            }
                            // Reports when the run reaches pw_drop_levels, or at any length once
                            // the voltage is at or below hw_shutdown_vbat; the report disarms
                            // tracking until a plugged action.soc sees level 60 or more.
                            if (lowDropCount >= reporter.getParam("pw_drop_levels")
                                    || lowDropCount > 0 && vbat <= reporter.getParam("hw_shutdown_vbat")) {
                                lowDropArmed = false;
                                params.clear();
                                String reasonHead = lowDropLevel + "," + lastBatteryLevel + "," + (now - lowDropStart) / 1000L + ","
                                        + vbatStr + "," + battTempStr + "," + boardTempStr + "," + lowDropCoulomb + ","
                                        + reporter.getValueOf(coulombItem) + "," + reporter.getValueOf(rollCurrent) + ",";
                                String[] rates = reporter.readKtopFields(6);
                                if (rates.length >= 3) {
                                    String dropReason = reasonHead + rates[2];
                                    params.put("rate", rates[0]);
                                    params.put("top", rates[1]);
                                    params.put("reason", dropReason);
                                } else {
                                    String dropReason = reasonHead + rates[0];
                                    params.put("rate", "");
                                    params.put("top", "");
                                    params.put("reason", dropReason);
                                }
                                reporter.sendCloudData(1, 3, params, 1);
                            }
                        }
                        // Runs on every unplugged level change, after the drop checks, with the
                        // same voltage value.
                        checkLowBatteryDrop(vbat);
                    } else {
                        // While plugged the run count is cleared each time, and tracking re-arms
                        // only once the level reaches 60.
                        if (!lowDropArmed && lastBatteryLevel >= 60) {
                            lowDropArmed = true;
                        }
                        lowDropCount = 0;
                    }
                    // Stored for every soc event, plugged or not, so a drop right after unplugging
                    // is measured from the last plugged level.
                    socLastLevel = lastBatteryLevel;
                    lastSocTime = now;
                    stopped = false;
                    break;
                }
                default:
                    stopped = false;
                    break;
            }
            // Only action.stop forces the temperature reports; every other event relies on the
            // range and time checks inside.
            checkTempEvents(stopped, now);
        }

        /**
         * The date is persisted only when uploadVlogFiles returns a different one.
         */
        public void updateDateCumulate() {
            // Called after every non-record event, so the date check runs with each summary line.
            String date = reporter.uploadVlogFiles(dateCumulate);
            if (dateCumulate != null && !dateCumulate.equals(date)) {
                dateCumulate = date;
                putStringPref("date_cumulate", dateCumulate);
            }
        }

        /**
         * Returns the per-charge report strings to their idle values and carries over the current
         * Bluetooth name and GPS state, so the next charge starts from what is true at unplug.
         */
        public void resetChargeInfo() {
            engineStr = "0";
            healthStr = "0";
            chgTypeStr = "0";
            vchgStr = "0";
            if (btDeviceName != null) {
                btStatus = btDeviceName;
            } else {
                btStatus = "";
            }
            if (gpsEnabled) {
                gpsStatus = "Y";
            } else {
                gpsStatus = "N";
            }
            fullSpeakerStatus = "0";
            statusPending = true;
        }

        /**
         * Builds per-level snapshots and detects charge-session boundaries from the fields that
         * dispatchBroadcast has just stored: while charging it records rises and temperature
         * points, while discharging it records drops, and at unplug or plug-in it sends the
         * session report and resets the buffers for the next one.
         */
        public void onBatteryChanged() {
            long now = System.currentTimeMillis();
            if (SummaryUtils.debugEnabled) {
                TalveBexLog.logDebug("TalveBexService",
                        "batteryChangeReceive\uff1amIsPluggedAndCharging=" + charging + ",mPlugged=" + plugged
                        + ",mLastPlug=" + lastPlugged);
            }
            // The buffers come from resetState; if any is missing nothing is recorded and only the
            // fatal-error line is logged.
            if (levelSnapshot != null && chargeStartLog != null && chargeDetails != null
                    && dischargeStartLog != null && dischargeDetails != null && eventParams != null) {
                // Plug value 4 is BatteryManager.BATTERY_PLUGGED_WIRELESS; while exactly one rise
                // has been seen each broadcast copies the orientation, so the snapshot holds the
                // last reading before the second rise.
                if (riseCount == 1 && plugged == 4) {
                    orientationSnapshot = orientation;
                }
                if (charging) {
                    if (maxEngine < engine) {
                        maxEngine = engine;
                    }
                    // lastStatus is 2 from plug-in, so only the first charging-to-full change
                    // stamps chargeFullTime; later full broadcasts see lastStatus 5.
                    if (batteryStatus == 5 && lastStatus == 2) {
                        lastStatus = batteryStatus;
                        chargeFullTime = now;
                    }
                    // Only a step of exactly one from the previous broadcast's level counts;
                    // lastLevel still follows bigger jumps, so 50 to 52 records nothing and 52 to
                    // 53 records 53.
                    if (lastBatteryLevel == lastLevel + 1) {
                        TalveBexLog.logDebug("TalveBexService",
                                "batteryChangeReceive:soc rise mLevel=" + lastBatteryLevel);
                        riseCount++;
                        snapshotLevel(now, lastBatteryLevel, batteryStatus, plugged, engine, temperature, voltage, health);
                        chargeDetails.append(levelSnapshot.toString()).append(',');
                        chargeDetailsInfo.append(collectChargingInfo().toString()).append(',');
                        if (!reporter.getValueOf(pmosBigdataItem).equals("0")) {
                            plugPmBuffer.append(reporter.getValueOf(pmosBigdataItem)).append("#");
                        }
                    }
                    // A one-level drop while charging adds a charging-info line to the delayed
                    // buffer.
                    if (lastBatteryLevel == lastLevel - 1) {
                        chargeDelayedInfo.append(collectChargingInfo().toString()).append(',');
                    }
                    // While the high-temperature stop setting is on, a new temperature point is
                    // added each time the temperature has moved 20 or more since the last one in
                    // slot 0, and ralsaNoFlag is set for the charge-term line.
                    if (BatteryChargeUtils.isHighTempStopAt80Enabled()) {
                        TalveBexLog.logDebug("TalveBexService",
                                "batteryChangeReceive:smartStopCharging mLevel=" + lastBatteryLevel);
                        if (Math.abs(temperature - snapshotCurrents[0]) >= 20) {
                            snapshotTemp(now, lastBatteryLevel, temperature);
                            ralsaNoDetails.append(termSnapshot.toString()).append(',');
                            snapshotCurrents[0] = temperature;
                        }
                        ralsaNoFlag = 1;
                    }
                    // Same rule for the full state with a step of 10 and slot 1.
                    if (batteryStatus == 5 && Math.abs(temperature - snapshotCurrents[1]) >= 10) {
                        snapshotTemp(now, lastBatteryLevel, temperature);
                        chargeFullDetails.append(termSnapshot.toString()).append(',');
                        snapshotCurrents[1] = temperature;
                    }
                    // Updated on every charging broadcast so the next rise compares with this
                    // level.
                    lastLevel = lastBatteryLevel;
                } else {
                    // A one-level drop, or the first discharging broadcast after resetState,
                    // records a snapshot and moves dropLevel to this level.
                    if (lastBatteryLevel == dropLevel - 1 || dropLevel == -100) {
                        TalveBexLog.logDebug("TalveBexService",
                                "batteryChangeReceive:soc drop mLevel=" + lastBatteryLevel);
                        dropLevel = lastBatteryLevel;
                        dropCount++;
                        snapshotLevel(now, lastBatteryLevel, batteryStatus, plugged, engine, temperature, voltage, health);
                        dischargeDetails.append(levelSnapshot.toString()).append(',');
                        if (!reporter.getValueOf(pmosBigdataItem).equals("0")) {
                            dischargePmBuffer.append(reporter.getValueOf(pmosBigdataItem)).append("#");
                        }
                    }
                    // Sends 10013 once per discharge when the level reaches 1 and the empty-notify
                    // node reads "1"; the report carries the current snapshot and all discharge
                    // details so far.
                    if (lastBatteryLevel == 1 && besNotified == 0 && "1".equals(reporter.getValueOf(battEmptyNotify))) {
                        besNotified = 1;
                        snapshotLevel(now, lastBatteryLevel, batteryStatus, plugged, engine, temperature, voltage, health);
                        eventParams.clear();
                        eventParams.put("bes", "1");
                        eventParams.put("d", levelSnapshot.toString());
                        eventParams.put("dd", dischargeDetails.toString());
                        reporter.reportSingleEvent("A499|10013", now, now, eventParams);
                    }
                    // Suspend points are taken while the level sits at the last recorded drop
                    // level and the temperature has moved 20 or more since the last point.
                    if (!initialBattery && lastBatteryLevel == dropLevel
                            && Math.abs(temperature - snapshotCurrents[2]) >= 20) {
                        snapshotTemp(now, lastBatteryLevel, temperature);
                        suspendDetails.append(termSnapshot.toString()).append(',');
                        snapshotCurrents[2] = temperature;
                    }
                }
                // Unplug transition: starts the discharge log from this level, clears the
                // discharge buffers and sensor registration, and reports the charge that just
                // ended.
                if (plugged == 0 && lastPlugged != 0) {
                    TalveBexLog.logDebug("TalveBexService",
                            "batteryChangeReceive:mPlugged out mLevel=" + lastBatteryLevel);
                    lastPlugged = plugged;
                    unplugTime = now;
                    charging = false;
                    unplugged = true;
                    // The raw SOC node is parsed at unplug; a non-numeric value throws
                    // NumberFormatException out of this method.
                    lastRawSoc = Integer.parseInt(reporter.getValueOf(rawSocItem));
                    dropLevel = lastBatteryLevel;
                    snapshotLevel(now, lastBatteryLevel, batteryStatus, plugged, engine, temperature, voltage, health);
                    dischargeStartLog.delete(0, dischargeStartLog.length());
                    dischargeStartLog.append(levelSnapshot.toString());
                    dischargeDetails.delete(0, dischargeDetails.length());
                    suspendDetails.delete(0, suspendDetails.length());
                    dischargePmBuffer.delete(0, dischargePmBuffer.length());
                    Arrays.fill(snapshotCurrents, 0);
                    dropCount = 0;
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(orientationListener);
                    }
                    // Only charges longer than 6000 ms send 10012 from plugTime to unplugTime; ft
                    // is 0 when full was never reached in that charge.
                    if (unplugTime - plugTime > 6000L) {
                        TalveBexLog.logDebug("TalveBexService",
                                "mChargingStart.toString()=" + chargeStartLog.toString() + ",mSb.toString()="
                                + levelSnapshot.toString() + ",mChargingDetails.toString()="
                                + chargeDetails.toString());
                        eventParams.clear();
                        eventParams.put("cs", chargeStartLog.toString());
                        eventParams.put("ce", levelSnapshot.toString());
                        eventParams.put("cd", chargeDetails.toString());
                        eventParams.put("ft", Long.toString(chargeFullTime));
                        eventParams.put("e", Integer.toString(maxEngine));
                        eventParams.put("bh", reporter.getValueOf(batteryHealthInfoItem));
                        eventParams.put("isp", reporter.getValueOf(ispBigdataItem));
                        eventParams.put("br", reporter.getValueOf(batteryRBigdataItem));
                        eventParams.put("fd", chargeFullDetails.toString());
                        eventParams.put("scd", ralsaNoDetails.toString());
                        eventParams.put("cy", cycleStr);
                        if (orientationSnapshot != -2) {
                            eventParams.put("o", Integer.toString(orientationSnapshot));
                        }
                        checkTermVolt(eventParams);
                        reporter.reportSingleEvent("A499|10012", plugTime, unplugTime, eventParams);
                        // collectChargingInfo returns an empty buffer when itemNames has fewer
                        // than two entries, so 10017 needs item data; each call here also re-reads
                        // item data and runs checkChargeException.
                        if (!collectChargingInfo().toString().isEmpty()) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("cs", chargeStartInfo.toString());
                            params.put("cd", chargeDetailsInfo.toString());
                            params.put("cdd", chargeDelayedInfo.toString());
                            params.put("ce", collectChargingInfo().toString());
                            params.put("ct", collectChargeTermInfo().toString());
                            reporter.reportSingleEvent("A499|10017", plugTime, unplugTime, params);
                            chargeDetailsInfo.delete(0, chargeDetailsInfo.length());
                            chargeDelayedInfo.delete(0, chargeDelayedInfo.length());
                        }
                    }
                } else if (plugged != 0 && lastPlugged == 0 && batteryStatus == 2) {
                    TalveBexLog.logDebug("TalveBexService", "batteryChangeReceive:mPluggedin mLevel=" + lastBatteryLevel);
                    lastPlugged = plugged;
                    plugTime = now;
                    charging = true;
                    lastLevel = lastBatteryLevel;
                    lastStatus = batteryStatus;
                    chargeFullTime = 0L;
                    besNotified = 0;
                    maxEngine = engine;
                    adapterPowerMax = 0;
                    snapshotLevel(now, lastBatteryLevel, batteryStatus, plugged, engine, temperature, voltage, health);
                    chargeStartLog.delete(0, chargeStartLog.length());
                    chargeStartLog.append(levelSnapshot.toString());
                    chargeStartInfo.delete(0, chargeStartInfo.length());
                    chargeStartInfo.append(collectChargingInfo());
                    chargeDetails.delete(0, chargeDetails.length());
                    chargeFullDetails.delete(0, chargeFullDetails.length());
                    ralsaNoDetails.delete(0, ralsaNoDetails.length());
                    plugPmBuffer.delete(0, plugPmBuffer.length());
                    fastChgCount = 0;
                    slowChgCount = 0;
                    trickleCount = 0;
                    riseCount = 0;
                    exCount = 0;
                    avgIbatSum = 0;
                    avgIbatSamples = 0;
                    fastChargeEnabled = true;
                    warmChargeDetected = false;
                    Arrays.fill(snapshotCurrents, 0);
                    orientationSnapshot = -2;
                    ralsaNoFlag = 0;
                    // The orientation listener is registered at every plug-in and stays until the
                    // next unplug or onDestroy.
                    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    if (sensorManager != null) {
                        sensorManager.registerListener(orientationListener,
                                sensorManager.getDefaultSensor(66537), 1);
                    }
                    // The discharge that just ended is reported as 10011 only when it lasted more
                    // than 6000 ms.
                    if (plugTime - unplugTime > 6000L) {
                        eventParams.clear();
                        eventParams.put("ds", dischargeStartLog.toString());
                        eventParams.put("de", levelSnapshot.toString());
                        eventParams.put("dd", dischargeDetails.toString());
                        eventParams.put("sd", suspendDetails.toString());
                        reporter.reportSingleEvent("A499|10011", unplugTime, plugTime, eventParams);
                    }
                }
                return;
            }
            TalveBexLog.logDebug("TalveBexService", "fatal error: null point");
        }

        /**
         * Samples fuel-gauge nodes on each data call, keeping one text line per sample for a
         * batched 10015 report and one database row per sample, and checks for level jumps, a
         * charge that does not raise the level and the charge integrated while the level stays the
         * same.
         */
        public class FgMonitor extends PeriodicMonitor {
            /**
             * Charge integrated from current samples while the shown level stays the same; starts
             * at -1.0 in start and returns to 0 on a level change or after an unplug.
             */
            private double socCoulomb;
            private StringBuffer fgCommonInfo;
            private StringBuffer fgCommonInfos;
            private HashMap<String, String> reportParams;
            private long sampleTime;
            private int passedChargeValue;
            private int battTempValue;
            private int battVoltageValue;
            private int sleepMode;
            private int chargeFullValue;
            private int chargeCounterValue;
            private String regInfoValue;
            private int lastCurrent;
            private int lastUiLevel;
            private long lastSampleTime;
            /**
             * Consecutive samples that meet the not-charging condition; cleared by any sample that
             * does not.
             */
            private int notChargeCount;

            public FgMonitor(Context context, String name, int defInterval, long timeout) {
                super(context, name, defInterval, timeout);
            }

            /**
             * One underscore-separated line per sample. Lines accumulate with '#' until
             * onThreshold clears them.
             */
            private void appendCommonInfo() {
                // The scratch line is rebuilt from this sample and then appended with '#'; start
                // must have run first because it creates both buffers.
                fgCommonInfo.delete(0, fgCommonInfo.length());
                fgCommonInfo.append(sampleTime);
                fgCommonInfo.append('_').append(TalveBexService.this.lastBatteryLevel);
                fgCommonInfo.append('_').append(BatteryMonitor.this.rawSoc);
                fgCommonInfo.append('_').append(BatteryMonitor.this.filteredSoc);
                fgCommonInfo.append('_').append(BatteryMonitor.this.trueSoc);
                fgCommonInfo.append('_').append(passedChargeValue);
                fgCommonInfo.append('_').append(String.format("%.2f", socCoulomb));
                fgCommonInfo.append('_').append(battTempValue);
                fgCommonInfo.append('_').append(battVoltageValue);
                fgCommonInfo.append('_').append(BatteryMonitor.this.battCurrent);
                fgCommonInfo.append('_').append(TalveBexService.this.screenState);
                fgCommonInfo.append('_').append(sleepMode);
                fgCommonInfo.append('_').append(BatteryMonitor.this.icSoh);
                fgCommonInfo.append('_').append(BatteryMonitor.this.icSohCapacity);
                fgCommonInfo.append('_').append(chargeFullValue);
                fgCommonInfo.append('_').append(chargeCounterValue);
                fgCommonInfo.append('_').append(regInfoValue);
                fgCommonInfo.append('_').append(TalveBexService.this.plugged);
                fgCommonInfo.append('_').append(BatteryMonitor.this.cycleStr);
                fgCommonInfos.append(fgCommonInfo.toString()).append('#');
            }

            /**
             * Runs only when the previous sample is at most 20000 ms old, and compares this
             * sample's values with lastUiLevel, lastCurrent and lastSampleTime from the previous
             * one.
             */
            private void checkFgException() {
                if (BatteryMonitor.this.rawSoc > 0) {
                    if (!TalveBexService.this.charging) {
                        // While discharging, a shown level that fell by more than one between
                        // samples, e.g. 40 to 38, queues module 0 type 7 under the daily limit.
                        if (lastUiLevel - TalveBexService.this.lastBatteryLevel > 1) {
                            TalveBexLog.logDebug("FgMonitor",
                                    "FG_EX_UI_JUMP trigger:mLastLevel = " + lastUiLevel + ", mLevel = "
                                    + TalveBexService.this.lastBatteryLevel);
                            TalveBexService.this.batteryMonitor.collectCloud(0, 7, null, 1);
                        }
                    } else if (TalveBexService.this.chargeFullTime != 0L
                            && sampleTime - TalveBexService.this.chargeFullTime > 1800000L
                            && BatteryMonitor.this.battCurrent <= 10 && BatteryMonitor.this.rawSoc < 100) {
                        // Charging for more than 1800000 ms after full with current at or below 10
                        // and raw SOC under 100 is only logged.
                        TalveBexLog.logDebug("FgMonitor",
                                "FG_EX_RAW_NOT_FULLY_CHARGE:mChargingStatusFullTime=" + TalveBexService.this.chargeFullTime
                                + ",mRawLevel=" + BatteryMonitor.this.rawSoc);
                    }
                }
                // While charging with the screen off, fast charge enabled, FCHG_FCC above 2000,
                // IBAT above 100 and the level unchanged, the count grows per sample; from the
                // 120th on each sample calls collectCloud with module 3 type 4, whose daily limit
                // keeps reports apart.
                if (TalveBexService.this.charging) {
                    int fchgFcc = Integer.parseInt(TalveBexService.this.reporter.getItemData("ID_INT__FCHG_FCC"));
                    int ibat = Integer.parseInt(TalveBexService.this.reporter.getItemData("ID_COMB__IBAT"));
                    if (TalveBexService.this.screenState == 0
                            && !TalveBexService.this.reporter.getItemData("ID_BYTE__FCHG_EN").equals("0")
                            && fchgFcc > 2000 && ibat > 100 && TalveBexService.this.lastBatteryLevel == lastUiLevel) {
                        if (++notChargeCount >= 120) {
                            TalveBexLog.logDebug("FgMonitor",
                                    "chargingInfoCollect:trigger NOT_CHARGE,mLevel=" + TalveBexService.this.lastBatteryLevel);
                            TalveBexService.this.batteryMonitor.collectCloud(3, 4, null, 0);
                        }
                    } else {
                        notChargeCount = 0;
                    }
                } else {
                    notChargeCount = 0;
                }
                // integrate the average current while the UI level stays the same
                if (lastUiLevel == TalveBexService.this.lastBatteryLevel) {
                    long lastTime = lastSampleTime;
                    if (lastTime > 0L) {
                        // seconds comes from long division and the mean current from int division:
                        // 19800 ms gives 19 s, currents 301 and 300 give 300, so 300 * 19 / 3600,
                        // about 1.58, is added.
                        float seconds = (sampleTime - lastTime) / 1000L;
                        float charge = (BatteryMonitor.this.battCurrent + lastCurrent) / 2 * seconds;
                        socCoulomb += (double) (charge / 3600.0F);
                    }
                } else {
                    socCoulomb = 0.0;
                }
            }

            /**
             * Consumes the unplugged flag set by onBatteryChanged, so the integral restarts once
             * per unplug.
             */
            private void resetCoulombIfUnplugged() {
                if (BatteryMonitor.this.unplugged) {
                    socCoulomb = 0.0;
                    BatteryMonitor.this.unplugged = false;
                }
            }

            /**
             * Every numeric node is parsed with Integer.parseInt, so one non-numeric value throws
             * before the sample is stored; regInfo is kept as text.
             */
            private void readFgData() {
                sampleTime = System.currentTimeMillis();
                IoSummary summary = TalveBexService.this.reporter;
                BatteryMonitor.this.battCurrent = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.battCurrentItem));
                BatteryMonitor.this.rawSoc = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.rawSocItem));
                BatteryMonitor.this.trueSoc = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.rawTrueSocItem));
                BatteryMonitor.this.icSoh = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.sohFromIcItem));
                BatteryMonitor.this.icSohCapacity = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.capacityFromSohItem));
                BatteryMonitor.this.filteredSoc = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.rawFilteredSocItem));
                passedChargeValue = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.passedCharge));
                chargeFullValue = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.chargeFullItem));
                chargeCounterValue = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.chargeCounterItem));
                battTempValue = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.battTemp));
                battVoltageValue = Integer.parseInt(summary.getValueOf(BatteryMonitor.this.battVoltage));
                regInfoValue = summary.getValueOf(BatteryMonitor.this.regInfo);
                sleepMode = SummaryUtils.getPemInSleepMode(TalveBexService.this.context);
            }

            private void saveToDatabase() {
                SQLiteDatabase db = TalveBexService.this.database;
                // keep the database small: drop rows older than three days
                if (new File(db.getPath()).length() > 5242880L) {
                    db.delete("fg_soc", "time < ?", new String[]{String.valueOf(sampleTime - 259200000L)});
                }
                // Each sample becomes one fg_soc row with the same values as the common info line
                // plus formatted time and last_mode_flag; soc_coulomb is stored as text with two
                // decimals.
                ContentValues values = new ContentValues();
                values.put("time", sampleTime);
                values.put("formatted_time", SummaryUtils.formatTime(sampleTime));
                values.put("ui_soc", TalveBexService.this.lastBatteryLevel);
                values.put("raw_soc", BatteryMonitor.this.rawSoc);
                values.put("filtered_soc", BatteryMonitor.this.filteredSoc);
                values.put("true_soc", BatteryMonitor.this.trueSoc);
                values.put("passed_charge", passedChargeValue);
                values.put("soc_coulomb", String.format("%.2f", socCoulomb));
                values.put("batt_temp", battTempValue);
                values.put("batt_voltage", battVoltageValue);
                values.put("batt_ibat", BatteryMonitor.this.battCurrent);
                values.put("screen", TalveBexService.this.screenState);
                values.put("sleep_mode", sleepMode);
                values.put("ic_soh", BatteryMonitor.this.icSoh);
                values.put("ic_soh_capacity", BatteryMonitor.this.icSohCapacity);
                values.put("charge_full", chargeFullValue);
                values.put("charge_counter", chargeCounterValue);
                values.put("fg_reg_info", regInfoValue);
                values.put("plugged", TalveBexService.this.plugged);
                values.put("cycle", BatteryMonitor.this.cycleStr);
                values.put("last_mode_flag", TalveBexService.this.lastModeFlag);
                db.insert("fg_soc", null, values);
            }

            /**
             * Runs after the checks so they compare with the previous sample; while charging it
             * also refreshes item data so the next sample's getItemData calls see values from this
             * one.
             */
            private void updateLastSample() {
                lastSampleTime = sampleTime;
                lastCurrent = BatteryMonitor.this.battCurrent;
                lastUiLevel = TalveBexService.this.lastBatteryLevel;
                if (BatteryMonitor.this.itemNames.length > 1 && TalveBexService.this.charging) {
                    String data = TalveBexService.this.reporter.getValueOf(BatteryMonitor.this.dataItem);
                    BatteryMonitor.this.dataNames = data.split(",");
                    TalveBexService.this.reporter.saveItemData(BatteryMonitor.this.itemNames, BatteryMonitor.this.dataNames);
                }
            }

            /**
             * Sends every line gathered since the last threshold as 10015 for a window ending at
             * the latest sample time and starting 200000 ms earlier, clears them, and only then
             * calls super.
             */
            @Override
            public void onThreshold() {
                if (SummaryUtils.debugEnabled) {
                    TalveBexLog.logDebug("FgMonitor", "mFgCommonInfo =" + fgCommonInfo + ",mFgCommonInfos =" + fgCommonInfos);
                }
                reportParams.put("info", fgCommonInfos.toString());
                long time = sampleTime;
                TalveBexService.this.reporter.reportSingleEvent("A499|10015", time - 200000L, time, reportParams);
                fgCommonInfos.delete(0, fgCommonInfos.length());
                super.onThreshold();
            }

            /**
             * Creates the buffers and map before super.start, since samples use them from the
             * first data call.
             */
            @Override
            public void start() {
                TalveBexLog.logDebug("FgMonitor", "onSummaryStart .");
                fgCommonInfo = new StringBuffer();
                fgCommonInfos = new StringBuffer();
                reportParams = new HashMap<>();
                socCoulomb = -1.0;
                super.start();
            }

            @Override
            public void stop() {
                TalveBexLog.logDebug("FgMonitor", "onSummaryStop .");
                super.stop();
            }

            @Override
            public void onData(Object obj) {
                if (getRunning()) {
                    // Skips samples until the first battery broadcast has set the level.
                    if (TalveBexService.this.lastBatteryLevel == 0) {
                        return;
                    }
                    readFgData();
                    appendCommonInfo();
                    saveToDatabase();
                    // A gap of more than 20000 ms skips the checks, so no coulomb is integrated
                    // across it; the first sample after start has lastSampleTime 0 and skips them
                    // too.
                    if (sampleTime - lastSampleTime <= 20000L) {
                        checkFgException();
                    }
                    resetCoulombIfUnplugged();
                    updateLastSample();
                }
            }

            /**
             * Two-argument form used by the outer onCreate, passing 20 and 10000L to the
             * PeriodicMonitor constructor.
             */
            public FgMonitor(Context context, String name) {
                this(context, name, 20, 10000L);
            }
        }

        /**
         * Compares the shown level between successive data calls and reports a fall of more than 7
         * levels within 310000 ms.
         */
        private class SocDropMonitor extends PeriodicMonitor {
            private int lastDropLevel;
            private long lastUpdateTime;

            public SocDropMonitor(Context context, String name, int defInterval, long timeout) {
                super(context, name, defInterval, timeout);
            }

            @Override
            public void start() {
                super.start();
                TalveBexLog.logDebug("SocDropMonitor", "onSummaryStart:mLastLevel=" + lastDropLevel + ",mLevel="
                        + TalveBexService.this.lastBatteryLevel);
                // Seeded after super.start from the level at that moment.
                lastDropLevel = TalveBexService.this.lastBatteryLevel;
            }

            @Override
            public void onData(Object obj) {
                if (getRunning()) {
                    if (TalveBexService.this.lastBatteryLevel == 0) {
                        return;
                    }
                    TalveBexLog.logDebug("SocDropMonitor",
                            "onSummaryUpdate:mLastLevel = " + lastDropLevel + ",mLevel =" + TalveBexService.this.lastBatteryLevel);
                    long now = System.currentTimeMillis();
                    // Example: 60 at the last sample and 52 now, 8 > 7, with the previous sample
                    // under 310000 ms ago, queues module 0 type 5; lastUpdateTime starts at 0, so
                    // the first sample cannot trigger.
                    if (lastDropLevel - TalveBexService.this.lastBatteryLevel > 7 && now - lastUpdateTime < 310000L) {
                        TalveBexLog.logDebug("SocDropMonitor",
                                "onSummaryUpdate:FG_EX_QUICK_DROP_CLOUD trigger: mLastLevel = " + lastDropLevel + ",mLevel = "
                                + TalveBexService.this.lastBatteryLevel);
                        TalveBexService.this.batteryMonitor.collectCloud(0, 5, null, 1);
                    }
                    lastDropLevel = TalveBexService.this.lastBatteryLevel;
                    lastUpdateTime = now;
                }
            }

            /**
             * Two-argument form used by the outer onCreate, passing 1 and 300000L to the
             * PeriodicMonitor constructor.
             */
            public SocDropMonitor(Context context, String name) {
                this(context, name, 1, 300000L);
            }
        }
    }

    /**
     * Counts screen states seen by collectOnAction; plug changes reset the counts, and format
     * gives the text used in the temperature and plug reports.
     */
    final class ScreenStats {
        public int lastState;
        public int state;
        public int offCount;
        public int onCount;
        public boolean changed;

        public ScreenStats(int initialState) {
            lastState = initialState;
            state = initialState;
            offCount = 0;
            onCount = 0;
            changed = false;
        }

        /**
         * Text is state, on count, off count, e.g. "0,12,3".
         */
        public String format() {
            return Integer.toString(state) + "," + onCount + "," + offCount;
        }

        /**
         * Counts every update, not only changes: any non-zero state adds to onCount and 0 to
         * offCount; changed compares with the state before this call, which is also copied into
         * lastState.
         */
        public void update(int newState) {
            int previous = lastState = state;
            state = newState;
            if (newState != 0) {
                onCount++;
            } else {
                offCount++;
            }
            changed = previous != newState;
        }

        public void resetCounts() {
            onCount = 0;
            offCount = 0;
        }
    }

    /**
     * Running statistics for one temperature source, fed a text reading on every action: keeps
     * current, previous, start, average, min and max, and marks when the reading moves into a new
     * range.
     */
    final class TempTracker {
        public int sum;
        public int max;
        public int min;
        public int average;
        public int current;
        public int previous;
        public int start;
        public int count;
        public String range;
        public boolean rangeChanged;

        /**
         * The first reading counts as one sample in sum and average and seeds min, max and start.
         */
        public TempTracker(String value) {
            int temp = parse(value);
            sum = temp;
            max = temp;
            min = temp;
            average = temp;
            current = temp;
            previous = temp;
            start = temp;
            count = 1;
            range = getRange(temp);
            rangeChanged = false;
        }

        /**
         * Text is current, start, average, min and max, e.g. "31,28,30,28,33".
         */
        public String describe() {
            return Integer.toString(current) + "," + start + "," + average + "," + min + "," + max;
        }

        public String getRange(int temp) {
            String[] names = TalveBexService.tempRangeNames;
            String name = names[0];
            if (temp >= -10 && temp <= 50) {
                // Maps -10 to 50 by (temp + 20) / 5, e.g. -10 gives index 2 and 50 gives 14; 255,
                // the value parse returns for unreadable text, keeps the unknow name.
                name = names[(temp + 20) / 5];
            } else if (temp != 255) {
                if (temp < -10) {
                    name = names[1];
                } else if (temp > 50) {
                    name = names[14];
                }
            }
            if (SummaryUtils.debugEnabled) {
                TalveBexLog.logDebug("TalveBexService", "trange=" + name + ", temp=" + temp);
            }
            return name;
        }

        public void update(String value) {
            int temp = parse(value);
            int samples = ++count;
            int last = previous = current;
            current = temp;
            // Integer mean of all readings since construction or reset, e.g. 30, 31 and 35 give 96
            // / 3 = 32.
            average = (sum += temp) / samples;
            if (min > temp) {
                min = temp;
            }
            if (max < temp) {
                max = temp;
            }
            // A new range needs a jump of more than 1 and a different temp / 5: 29 to 31 qualifies
            // (5 against 6), 29 to 30 does not; integer division truncates toward zero, so -4 to 4
            // all fall in bucket 0.
            if (Math.abs(temp - last) > 1 && temp / 5 != previous / 5) {
                range = getRange(temp);
                rangeChanged = true;
            } else {
                rangeChanged = false;
            }
        }

        /**
         * Keeps current as the new baseline with a count of 1; range and rangeChanged stay as they
         * were.
         */
        public void reset() {
            int value = current;
            sum = value;
            max = value;
            min = value;
            average = value;
            previous = value;
            start = value;
            count = 1;
        }

        /**
         * Any parse failure, including null text, yields 255, which getRange treats as unknown.
         */
        public int parse(String value) {
            int temp;
            try {
                temp = Integer.parseInt(value);
            } catch (Exception e) {
                TalveBexLog.logError("TalveBexService", "temp stringToint error:" + e.getMessage());
                temp = 255;
            }
            return temp;
        }

        /**
         * Only upward crossings count: previous below and current at or above one of the three
         * board_thermal_thresholds parameters, e.g. 44 to 46 with a threshold of 45.
         */
        public boolean crossedThreshold() {
            if (previous != current) {
                for (int i = 0; i < 3; i++) {
                    int threshold = reporter.getParam("board_thermal_thresholds" + i);
                    if (previous < threshold && current >= threshold) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Queue between the broadcast receiver and dispatchBroadcast: intents go in through postData
     * and come back in onData, and a null payload becomes an action.timeout event dispatched with
     * record false.
     */
    private class FuelMonitor extends PeriodicMonitor {

        public FuelMonitor(Context context, String name, int defInterval, long timeout) {
            super(context, name, defInterval, timeout);
        }

        @Override
        public void start() {
            TalveBexLog.logDebug("FuelMonitor", "Start .");
            String[] temp = TalveBexService.this.context.getResources().getStringArray(R.array.behavior);
            // Loads the behavior nodes before super.start so saveSummary has them for the first
            // summary line.
            TalveBexService.this.reporter.filterNodes(temp, TalveBexService.this.behaviorItems);
            super.start();
        }

        @Override
        public void stop() {
            TalveBexLog.logDebug("FuelMonitor", "Stop .");
            // Clears the behavior nodes so a later start does not add them twice.
            if (!TalveBexService.this.behaviorItems.isEmpty())
                TalveBexService.this.behaviorItems.clear();
            super.stop();
        }

        @Override
        public void onData(Object obj) {
            if (getRunning()) {
                if (obj != null) {
                    Intent intent = (Intent) obj;
                    TalveBexService.this.dispatchBroadcast(intent);
                } else {
                    // Timeouts are non-record, so each one writes a summary line and reports the
                    // FIFO collector.
                    TalveBexService.this.dispatchAction(false, "action.timeout", null);
                }
            }
        }

        public void onBroadcast(Intent intent) {
            // Drops the intent once the monitor has stopped.
            if (getRunning())
                postData(intent);
        }

        /**
         * Two-argument form used by the outer onCreate, passing 10000 and 300000L to the
         * PeriodicMonitor constructor.
         */
        public FuelMonitor(Context context, String name) {
            this(context, name, 10000, 300000L);
        }
    }
}

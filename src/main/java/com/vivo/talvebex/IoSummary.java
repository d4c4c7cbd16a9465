/*
 * Collects readings from sysfs nodes, shell commands and a ktop file, holds tunable integer
 * parameters, and passes events and log archives on to collection and cloud upload services. A
 * single lazily built instance, from getInstance, builds its Node list at construction from string
 * resources and drops any node whose file cannot be read. It also maps logical names to the first
 * existing path and loads integer parameters from resources, then posts a query for a custom XML
 * config. Parsed config records are either merged into intParams through ParamBuffer.flushBuffer
 * and setParams (type 0), or serialized with a binary header and written to configPath. getParam
 * prefers loaded values and falls back to fixed defaults, while runShell binds the daemon service
 * proxy on first use and caches it in a static field.
 */
package com.vivo.talvebex;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import cloud.CloudDataSender;
import cloud.SignUtils;

import com.vivo.analysis.VivoCollectData;
import com.vivo.common.VivoCollectFile;
import com.vivo.talvebex.test.BigdataTest;
import com.vivo.services.daemon.VivoDmServiceProxy;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import talvebex.FileUtils;
import talvebex.TalveBexLog;

import vivo.util.VLog;

public class IoSummary {
    /**
     * dateFormat produces zero-padded year-month-day strings, so comparing two of them with
     * compareTo orders them by date; uploadVlogFiles depends on that ordering.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Uses dots and an underscore and no colons, so LogFileWriter.open can put its output straight
     * into a file name.
     */
    public static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss");
    public static SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat preciseTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
    /**
     * The '#' before the point drops a zero integer part: a 0.25 s duration prints as ".250" and
     * 2.5 s as "2.500".
     */
    public static DecimalFormat secondsFormat = new DecimalFormat("#.000");
    public static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Volatile so the double-checked locking in getInstance does not hand out a reference to a
     * partly constructed object.
     */
    private static volatile IoSummary instance = null;
    /**
     * Shared by every caller of runShell. It is bound on the first successful lookup of the daemon
     * service and stays null while the service cannot be found, so the lookup is retried on the
     * next call.
     */
    private static VivoDmServiceProxy daemonProxy = null;
    /**
     * Stays null until setHandler is called; reportSingleEvent posts its formatted test text here
     * only while BigdataTest.running is true.
     */
    private Handler handler = null;
    /**
     * Result of collectData.k("1908"), taken in the constructor. isEventOpen returns this cached
     * value and re-reads it only once after each markDirty call.
     */
    private boolean eid1908Open;
    private CloudDataSender eventHelper;
    private VivoCollectData collectData;
    /**
     * Set by markDirty and cleared by isEventOpen when it refreshes eid1908Open.
     */
    private boolean pendingRefresh;
    // 底层调节配置文件接口
    public String configPath;
    /**
     * Resource value that writeCollectFile puts in front of every type-0 record as
     * "v<behVersion>t0:".
     */
    public int behVersion;
    /**
     * Starts from the fex_version resource; loadParams replaces it with the integer read from
     * fexVerPath when that read gives a nonzero number.
     */
    public int fexVersion;
    public String fexVerPath;
    /**
     * Chosen once in the constructor: "echo " when the daemon property is "0", otherwise the
     * stored string shown there.
     */
    public String cmdPrefix;
    private Context context;
    /**
     * Concurrent string store filled by saveItemData and read by getItemData.
     */
    private ConcurrentHashMap<String, String> itemData;
    /**
     * Integer tunables keyed by name. Array parameters are stored one element per key with the
     * index appended to the name, as both loadParams and setParams do.
     */
    private HashMap<String, Integer> intParams;
    /**
     * Readable nodes that filterNodes and findNode search by key, in resource order followed by
     * the otg node.
     */
    private ArrayList<Node> nodes;
    /**
     * Maps each logical name to the first candidate path that existed when loadNodePaths ran.
     */
    private HashMap<String, String> nodePaths;
    private int logMode;
    private PathHolder pathHolder;
    /**
     * Created only when SummaryUtils.getFuelKey() is "2"; null otherwise.
     */
    private LogFileWriter bigdataLog;

    /**
     * The order of steps matters. The node list and nodePaths are built before loadParams, which
     * reads fexVerPath, and collectData is created before eid1908Open is read from it.
     */
    private IoSummary(Context c) {
        this.context = c;
        itemData = new ConcurrentHashMap<>();
        SummaryUtils.checkImeiLimit();
        String prop = SummaryUtils.getVivoDaemonProp();
        // A daemon property of "0" selects the plain "echo " prefix; every other value selects the
        // stored string.
        if (prop.equals("0")) {
            cmdPrefix = "echo ";
        } else {
            String encryptedCmd = "PbB2GLj70O1xhropvltMo5MAfSXmt0PE6hgqd5CDoiQ/5+1TlIA6lWgl1nAWgsJjGNQD55iSmn3gjHor/kSeTxBvr3/i2ZRBQu0US6AFvIjzh9zih6YlxehpUoIYi9lrjxG0Vwo8Jl62hwYLSqLfAsyt/vHqBjcfx/WOQSqOnRE4NfP/nKLlxsVuFjsAlp+l3BXIrpOCI+6Y4FZWWEl+XXbjnrAKvMcmcK5sBDfK+SYe9SWQpQbpE6418lbp+PFVhy177RCCJOtmHRlzVVisgso8WZDYhmxcKQ80I+JTLd0VQbJvY5qCWH88SjAXpEb3vc/vOE64Vnfu9nalHbo7iQ==?";
            cmdPrefix = encryptedCmd;
        }

        nodes = new ArrayList<Node>();
        String[] summarys = this.context.getResources().getStringArray(R.array.summary);
        // buildNodes adds only SysfsNodes whose file exists. The otg node is appended without that
        // check, and the probe loop below tests it like the rest.
        buildNodes(summarys, nodes);
        nodes.add(new SysfsNode(SummaryUtils.getOtgStatePath(), "otg"));
        // Each node is probed once: appendEntry reads its file and returns false when nothing can
        // be read, and such nodes are removed through the iterator. Removing from the list itself
        // inside this loop would throw ConcurrentModificationException. The key:value text
        // collected in buf is discarded afterwards.
        StringBuffer buf = new StringBuffer();
        for (Iterator<Node> it = nodes.iterator(); it.hasNext();) {
            Node node = it.next();
            boolean ret = node.appendEntry(buf);
            if (!ret) {
                it.remove();
            }
        }

        String[] nodes_paths = this.context.getResources().getStringArray(R.array.nodes);
        // Each nodes entry has the form "name,path1,path2,...". The result feeds the two
        // getNodePath calls below, so this call has to run before them.
        loadNodePaths(nodes_paths);
        configPath = getNodePath("config");
        fexVerPath = getNodePath("fex_ver");

        // Only the fuel key "2" opens the bigdata log file; logMode is 0 either way.
        if (SummaryUtils.getFuelKey().equals("2")) {
            logMode = 0;
            bigdataLog = new LogFileWriter("fuel_bigdata", "txt");
        }
        pathHolder = new PathHolder(this.context);
        eventHelper = CloudDataSender.getInstance(this.context);
        collectData = VivoCollectData.l(this.context);
        pendingRefresh = false;
        eid1908Open = collectData.k("1908");
        // Runs last because it reads fexVerPath, resolved above, and posts the custom config
        // query, which needs context in place.
        loadParams();
    }

    /**
     * Double-checked locking: only the first call constructs the instance. The Context passed by
     * later callers is ignored, and the first one is kept for as long as the static instance
     * lives.
     */
    public static IoSummary getInstance(Context c) {
        if (instance == null) {
            synchronized (IoSummary.class) {
                if (instance == null) {
                    instance = new IoSummary(c);
                }
            }
        }
        return instance;
    }

    /**
     * Fills intParams from resources. getParam prefers these values over its built-in defaults,
     * and the custom config loaded later can overwrite them through setParams.
     */
    private void loadParams() {
        intParams = new HashMap<String, Integer>();
        behVersion = this.context.getResources().getInteger(R.integer.beh_version);

        fexVersion = this.context.getResources().getInteger(R.integer.fex_version);
        // readIntFromFile returns 0 for a missing, unreadable or non-numeric file, so 0 means keep
        // the resource value. A file holding "7" makes fexVersion 7, while a file holding "0" or
        // "x" leaves the resource value in place.
        int value = readIntFromFile(fexVerPath);
        if (value != 0) {
            fexVersion = value;
        }
        int param = context.getResources().getInteger(R.integer.pw_standby_capacity);
        intParams.put("pw_standby_capacity", param);
        param = context.getResources().getInteger(R.integer.pw_standby_seconds);
        intParams.put("pw_standby_seconds", param);
        param = context.getResources().getInteger(R.integer.pw_drop_levels);
        intParams.put("pw_drop_levels", param);
        param = context.getResources().getInteger(R.integer.vddmin_seconds);
        intParams.put("vddmin_seconds", param);
        param = context.getResources().getInteger(R.integer.fcc_too_low);
        intParams.put("fcc_too_low", param);
        param = context.getResources().getInteger(R.integer.sf_shutdown_vbat);
        intParams.put("sf_shutdown_vbat", param);
        param = context.getResources().getInteger(R.integer.hw_shutdown_vbat);
        intParams.put("hw_shutdown_vbat", param);
        param = context.getResources().getInteger(R.integer.full_drop_seconds);
        intParams.put("full_drop_seconds", param);
        param = context.getResources().getInteger(R.integer.low_drop_seconds);
        intParams.put("low_drop_seconds", param);
        param = context.getResources().getInteger(R.integer.plug_interval_seconds);
        intParams.put("plug_interval_seconds", param);
        param = context.getResources().getInteger(R.integer.unconditional_report);
        intParams.put("unconditional_report", param);
        param = context.getResources().getInteger(R.integer.uspace_cycle);
        intParams.put("uspace_cycle", param);

        // integer-array
        int i = 0;
        // An array of three values becomes board_thermal_thresholds0, 1 and 2, the same keys for
        // which getParam falls back to 46, 50 and 54 when nothing was loaded.
        int[] thermal = context.getResources().getIntArray(R.array.board_thermal_thresholds);
        for (i = 0; i < thermal.length; i++) {
            intParams.put("board_thermal_thresholds" + i, thermal[i]);
        }

        if (SummaryUtils.debugEnabled) {
            for (String key : intParams.keySet()) {
                VLog.d("IoSummary", key + ":" + intParams.get(key));
            }
        }

        // The query runs later from the posted Runnable, after the constructor has returned;
        // values it parses overwrite these resource values through setParams.
        scheduleConfigLoad();
    }

    /**
     * For "config,/a,/b" with only /b present, config maps to /b. If no candidate exists the name
     * is left out and getNodePath returns null for it. An entry without a path is only logged, and
     * a later entry with the same name replaces an earlier one.
     */
    private void loadNodePaths(String[] nodePath) {
        nodePaths = new HashMap<String, String>();
        for (String NodeString : nodePath) {
            String[] args = NodeString.split(",");
            if (args.length > 1) {
                for (int i = 1; i < args.length; i++) {
                    if (fileExists(args[i])) {
                        nodePaths.put(args[0], args[i]);
                        break;
                    }
                }
            } else {
                VLog.d("IoSummary", "nodes args err : " + NodeString);
            }
        }
    }

    /**
     * Runs through runShell and ignores its result. With SummaryUtils.hasEncryptedCmd() the path
     * is appended to the stored string; otherwise it is appended to a recursive chmod command.
     */
    public void chmodRecursive(String path) {
        if (SummaryUtils.hasEncryptedCmd()) {
            String encryptedCmd = "NV/pfie+0qF0QpSz2znpixt7WeoA0LuTBe3hommqtowrIHcD9j877pu41QgIhkhPfkWRx2B+fWoIiiNJVGbMTiK63YSS67CnBW1x2/aD/yn41lA8QmMv4ZLrgNgIVY0/gH7u3bnLn++cCu0u3K/ub/hXY1krubUOiuVw8pxXX8PfaUDHk+fO109G2yQVZK6pDpGfOmAV8e7Pwbi+jtTw+dDubOp8+Dvh9v1IjGzQm8jon9goykYjP0D8PpGc9dI2ccNtKKO3c0RFjfXVaowtOSc7KBkpFHQr/JCYR/RzieidlptgfXj5TXbU20a6ixwzojfoV0sE9weYfjsOsbhsrw==?";
            runShell(encryptedCmd + path);
        } else {
            runShell("chmod -R 777 " + path);
        }
        return;
    }

    /**
     * Builds one JSON record, packs a log archive and uploads both under module 2800, but only
     * when SummaryUtils.normalImei is set or unconditional_report is 1. The archive is packed and
     * old zip files are trimmed even when nothing is uploaded. The method returns at once when the
     * log directory cannot be ensured, and every exception after that is caught and logged.
     */
    public void sendCloudData(int type, int subType, HashMap<String, String> params, int conditionCode) {
        ArrayList datas = new ArrayList<>();
        String path = FileUtils.ensureLogDir(context);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        TalveBexLog.logDebug("IoSummary", "collectCloud module:" + type + ", eventId:00048|012, type:" + subType
                + ", conditionCode:" + conditionCode);
        try {
            JSONObject jo = new JSONObject();
            // type and subType are merged into one code: type 3 with subType 5 gives 305, so
            // subType has to stay below 100 for codes to stay distinct.
            int extype = (type * 100 + subType);
            jo.put("extype", extype);
            // Caller parameters are copied in before the fixed fields, so a caller key such as
            // moduleid or otime is overwritten by the value put below.
            if (params != null) {
                for (String key : params.keySet()) {
                    jo.put(key, params.get(key));

                    if (SummaryUtils.debugEnabled) {
                        VLog.d("IoSummary", key + "=" + params.get(key));
                    }
                }
            }
            String osVer = SummaryUtils.getSystemPropertyWithDefault("ro.vivo.product.version", "unknown");
            String appVer = SummaryUtils.getVersionName(context);
            jo.put("moduleid", 2800);
            jo.put("otime", System.currentTimeMillis());
            jo.put("times", 1);
            jo.put("osysversion", SummaryUtils.getBbkVersion());
            jo.put("packageversion", appVer);
            jo.put("conditioncode", String.valueOf(conditionCode));

            // The signed text joins model, OS version, package name, version name, extype and
            // conditionCode in that order; changing the order or any field changes the signature.
            String validateSign = SignUtils.sign(SummaryUtils.getProductModel() + osVer + context.getPackageName()
                    + SummaryUtils.getVersionName(context) + extype + conditionCode);
            String archivePath = FileUtils.packLogsToZip(context, osVer, appVer, extype);
            datas.add(CloudDataSender.createData("00048|012", jo, validateSign, archivePath));

            if (SummaryUtils.normalImei || getParam("unconditional_report") == 1) {
                VLog.d("IoSummary", "sendData");
                eventHelper.upload(2800, datas);
            }
            try {
                // Runs after the upload and also when the upload was skipped; a failure here is
                // logged and changes nothing else.
                FileUtils.trimZipFiles(path);
            } catch (Exception e) {
                VLog.e("IoSummary", "deleteSurplusFiles error " + e.toString());
            }
        } catch (Exception e) {
            VLog.d("IoSummary", "sendData fail : " + e.getMessage());
        }
    }

    /**
     * Reports one event on two channels, each with its own gate. The collect channel needs
     * eid1908Open plus the report gate (normalImei or unconditional_report 1); the second channel
     * needs only the gate. globalParams is the caller's own map, and tab_type and uuid are added
     * to it.
     */
    public void reportSingleEvent(String eventId, long startTime, long endTime, HashMap<String, String> globalParams) {
        String vcodeEventId = eventId;
        if (eid1908Open && (SummaryUtils.normalImei || getParam("unconditional_report") == 1)) {
            // The four tab ids and "1908_3_" are folded into event "1908_0", with the original id
            // kept in tab_type. "1908_5" to "1908_8" and unknown ids are sent under their own
            // name.
            switch (eventId) {
            case "1908_1":
            case "1908_2":
            case "1908_3":
            case "1908_4":
            case "1908_3_":
                globalParams.put("tab_type", eventId);
                collectData.s("1908", "1908_0", startTime, endTime, 0, 1, globalParams);
                break;
            default:
                collectData.s("1908", eventId, startTime, endTime, 0, 1, globalParams);
                break;
            }
        }

        if (SummaryUtils.normalImei || getParam("unconditional_report") == 1) {
            // Maps 1908 ids to A499 codes, for example "1908_3_" to "A499|10004". "1908_8" maps to
            // 10010 because 10009 is the code uploadVlogFiles uses, and ids not listed are sent
            // unchanged.
            switch (eventId) {
            case "1908_1":
                vcodeEventId = "A499|10001";
                break;
            case "1908_2":
                vcodeEventId = "A499|10002";
                break;
            case "1908_3":
                vcodeEventId = "A499|10003";
                break;
            case "1908_3_":
                vcodeEventId = "A499|10004";
                break;
            case "1908_4":
                vcodeEventId = "A499|10005";
                break;
            case "1908_5":
                vcodeEventId = "A499|10006";
                break;
            case "1908_6":
                vcodeEventId = "A499|10007";
                break;
            case "1908_7":
                vcodeEventId = "A499|10008";
                break;
            case "1908_8":
                vcodeEventId = "A499|10010";
                break;
            default:
                break;
            }

            VLog.d("IoSummary", "vcode singleEvent : " + vcodeEventId);

            // Test hook. For start 1000 and end 3500 the first line holds the formatted end time,
            // "; " and "2.500". The event code follows, then one key=value line per parameter.
            if (BigdataTest.running && handler != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(logTimeFormat.format(Long.valueOf(endTime)));
                sb.append(";  ");
                sb.append(secondsFormat.format((endTime - startTime) / 1000.0));
                sb.append("\n");
                sb.append(vcodeEventId);
                sb.append('\n');
                for (String key : globalParams.keySet()) {
                    sb.append(key);
                    sb.append('=');
                    sb.append(globalParams.get(key));
                    sb.append("\n");
                }
                Message m = handler.obtainMessage();
                m.obj = sb.toString() + "\n\n";
                VLog.d("IoSummary", sb.toString());
                handler.sendMessage(m);
            }

            // The uuid is added after the test text is built, so it appears in the sent event and
            // the debug log but not in the test message.
            globalParams.put("uuid", UUID.randomUUID().toString());
            if (SummaryUtils.debugEnabled) {
                StringBuilder detail = new StringBuilder();
                detail.append(vcodeEventId);
                detail.append(',');
                for (String key : globalParams.keySet()) {
                    detail.append(key);
                    detail.append(',');
                    detail.append(globalParams.get(key));
                    detail.append(',');
                }
                VLog.d("IoSummary", "vcode detail: " + detail.toString());
            }
            // The duration is passed as endTime - startTime in milliseconds, with endTime as the
            // event time.
            EventTransferProxy.singleEvent("A499", vcodeEventId, endTime, (endTime - startTime), globalParams);
        }
    }

    /**
     * Types 0, 1 and 3 go to sub-events 1501_1, 1501_2 and 1501_3; type 2 and any other value is
     * dropped. Only type 0 gets a prefix, so with behVersion 4 the data "x" is stored as "v4t0:x".
     */
    public void writeCollectFile(int logType, String data) {
        switch (logType) {
        case 0:
            VivoCollectFile.writeData("1501", "1501_1", "v" + behVersion + "t" + logType + ":" + data, true, null);
            break;
        case 1:
            VivoCollectFile.writeData("1501", "1501_2", data, true, null);
            break;
        case 3:
            VivoCollectFile.writeData("1501", "1501_3", data, true, null);
            break;
        default:
            break;
        }
        return;
    }

    /**
     * Entries are split on commas, and the field count picks the format. Two fields give a path
     * and a name, three add an integer divisor, and four describe a directory of thermal zones. A
     * path may list '|'-separated alternatives, and the first existing one is used. A name is
     * claimed only when a node is actually created, so when none of an entry's paths exist, a
     * later entry with the same name can still supply it. Four-field entries skip this check and
     * always use the name tboard.
     */
    public void buildNodes(String[] nodeString, ArrayList<Node> nodes) {
        Node nodeStruct = null;
        ArrayList<String> nodeNames = new ArrayList<>();
        for (String node : nodeString) {
            String[] args = node.split(",");
            int argc = args.length;
            if (2 == argc) {
                // sysfs_path, node_name
                String paths = args[0];
                String name = args[1];
                if (nodeNames.contains(name)) {
                    VLog.d("IoSummary", name + ":already exists, skip");
                    continue;
                }
                if (paths.contains("|")) {
                    String pathsArray[] = paths.split("\\|");
                    int i = 0;
                    for (i = 0; i < pathsArray.length; i++) {
                        if (fileExists(pathsArray[i])) {
                            nodeNames.add(name);
                            nodeStruct = new SysfsNode(pathsArray[i], name);
                            nodes.add(nodeStruct);
                            VLog.d("IoSummary", "2p:" + pathsArray[i] + ",item:" + name);
                            break;
                        }
                    }
                } else {
                    if (fileExists(paths)) {
                        nodeNames.add(name);
                        nodeStruct = new SysfsNode(paths, name);
                        nodes.add(nodeStruct);
                        VLog.d("IoSummary", "2path:" + paths + ",item:" + name);
                    }
                }
            } else if (3 == argc) {
                String path = args[0];
                String name = args[1];
                if (nodeNames.contains(name)) {
                    VLog.d("IoSummary", name + ":already exists, skip");
                    continue;
                }
                // A divisor that fails to parse stays 0, which SysfsNode treats as no division.
                int factor = 0;
                try {
                    factor = Integer.parseInt(args[2]);
                } catch (NumberFormatException PE) {
                    VLog.d("IoSummary", "parseInt:" + PE.getMessage());
                }
                if (path.contains("|")) {
                    String pathsArray[] = path.split("\\|");
                    int i = 0;
                    for (i = 0; i < pathsArray.length; i++) {
                        if (fileExists(pathsArray[i])) {
                            nodeNames.add(name);
                            nodeStruct = new SysfsNode(pathsArray[i], name, factor);
                            nodes.add(nodeStruct);
                            VLog.d("IoSummary", "3p:" + pathsArray[i] + ",item:" + name);
                            break;
                        }
                    }
                } else {
                    if (fileExists(path)) {
                        nodeNames.add(name);
                        nodeStruct = new SysfsNode(path, name, factor);
                        nodes.add(nodeStruct);
                        VLog.d("IoSummary", "3path:" + path + ",item:" + name);
                    }
                }
            } else if (4 == argc) {
                // Four fields: args[0] is a directory of zone subdirectories, args[1] the file to
                // read in the chosen one, args[2] the file holding the zone type, and args[3] a
                // '|'-separated list of accepted types.
                File root = new File(args[0]);
                if (!root.exists() || !root.isDirectory()) {
                    VLog.d("IoSummary", "4 creat NodeStruct args err : " + node);
                    continue;
                }
                String state = args[3];
                String temps[] = state.split("\\|");
                int bestIdx = 0;
                int checkidx = 0;
                File[] files = root.listFiles();
                int dirNum = files.length;
                String ntc_request_name = null;

                // a state listed later takes priority over an earlier one
                for (int i = 0; i < dirNum; i++) {
                    File tmpf = files[i];
                    if (tmpf.isDirectory()) {
                        String path = tmpf.getAbsolutePath() + '/';
                        String ntc_name = readFirstLine(path + args[2]);
                        // A zone qualifies when its value file exists and its type occurs in
                        // args[3]. The exact match is then searched only from bestIdx on, so a
                        // zone whose type sits at or after the best index so far replaces the
                        // pick. With types a|b|c and zones typed b, a and c in listing order, b is
                        // picked first, a is passed over, and c, the last type, is taken and ends
                        // the scan.
                        if (fileExists(path + args[1]) && ntc_name != null && state.contains(ntc_name)) {
                            for (checkidx = bestIdx; checkidx < temps.length; checkidx++) {
                                if (ntc_name.equals(temps[checkidx])) {
                                    ntc_request_name = path + args[1];
                                    break;
                                }
                            }
                            // No exact match was found at or after bestIdx, so the previous index
                            // is kept and checkidx still describes ntc_request_name.
                            if (checkidx >= temps.length) {
                                checkidx = bestIdx;
                            }
                            if (checkidx == temps.length - 1)
                                break;
                            bestIdx = checkidx;
                        }
                    }
                }
                if (ntc_request_name == null || checkidx >= temps.length) {
                    continue;
                }
                // mtktsAP and ap_ntc readings get divisor 1000, so 35000 becomes "35"; any other
                // zone type is read without a divisor.
                if (!"mtktsAP".equals(temps[checkidx]) && !"ap_ntc".equals(temps[checkidx])) {
                    nodes.add(new SysfsNode(ntc_request_name, "tboard"));
                } else {
                    nodes.add(new SysfsNode(ntc_request_name, "tboard", 1000));
                }
                VLog.d("IoSummary", "4p:" + ntc_request_name + ",item:" + temps[checkidx]);
            } else {
                VLog.d("IoSummary", "NodeStruct args err : " + node);
                continue;
            }
        }
    }

    /**
     * Asks the daemon shell for a boot reason. When that gives null or at most one character, for
     * example only a newline, it asks a second source. The result is null when runShell cannot
     * reach the daemon either time.
     */
    public String getBootReason() {
        String reason = null;
        if (SummaryUtils.hasEncryptedCmd()) {
            String encryptedCmd = "VuX0GGvMcZiHBKS+5Yox1pK9juhAlrUxjN+MlhuAflBRpfjFQjnlNdAbsLHKoKVHE72Mt8SLXG924OiqOyXInTHvWWDLKwA812EHPZWjtGoU9e/92VrXqvVcgUdD7Kp06hbCj1dS8OOBkM5ue6LgYLgBiLK1LG7S3HGiHqDRpzMv5gyOXRNAjUYpiGE44qauLJPo1yQlBXH4gofMwD0XEX8cxqzy8OmvxKIeiGbkbOKeM7vh+WRGI5/C2M8UKM3MQoZsfrrjQ0d24lzQJ3HfFvDkmenQyQtoZ5vzzKv26OqQAWUR1iHIYx5T1KZ1qotRXylTHj/4h+ZxzEBKzOzEjw==";
            reason = runShell(encryptedCmd);
        } else {
            reason = runShell("getprop sys.boot.reason");
        }

        if (reason == null || reason.length() <= 1) {
            if (SummaryUtils.hasEncryptedCmd()) {
                String fallbackCmd = "OZBjvDo+K/pMs3MBvgt3YtaKiwAhxiToB/1cVzHVyigJOJb+xIvo8Jc+RUwilhtKuQEEw/adEGTaFhI3QjGgu8p8tbv0UKAg6ewSmD6clCOELo3zztLlH6kRFK2aOwRxNMIWDUXi7aOoMuOOVXv31HWFdTWvMCJjDe1WQoIoy/oYfPNyjKLR15E/mYcGfxOmi+XohGoOtKGe2sJDqyCBLoxm23ITj7yBRoVltKHmJcL5gcfJ61aIJTFkq3FaAdDB3zoXepq/9YYlg5TBOXeQy4eUt34TAuzcJR5hpM9E3KvEanu//4aaxuVspGIHhn9oCTd4lvSAjg8Y6VhnE7hL9g==";
                reason = runShell(fallbackCmd);
            } else {
                reason = runShell("getprop ro.boot.bootreason");
            }
        }
        TalveBexLog.logDebug("IoSummary", "bootReason=" + reason);
        return reason;
    }

    /**
     * When SummaryUtils.sysFlag is set, every event id is reported open. For "1908" the cached
     * value is used and refreshed once after markDirty; any other id queries collectData on each
     * call.
     */
    public boolean isEventOpen(String eventId) {
        if (SummaryUtils.sysFlag) {
            if (SummaryUtils.debugEnabled) {
                VLog.d("IoSummary", "vcode always true");
            }
            return true;
        }

        if ("1908".equals(eventId)) {
            if (pendingRefresh) {
                pendingRefresh = false;
                eid1908Open = collectData.k("1908");
                VLog.d("IoSummary", "CollectControlChange mEid1908IsOpen : " + eid1908Open);
            }
            return eid1908Open;
        } else {
            return collectData.k(eventId);
        }
    }

    /**
     * new Handler() binds to the Looper of the calling thread and throws if that thread has none.
     * The constructor reaches this through loadParams, so getInstance must first run on a thread
     * with a Looper. After a successful load the Runnable only logs the parameters.
     */
    public void scheduleConfigLoad() {
        new Handler().post(new Runnable(){
            @Override
            public void run(){
                String mPath = SummaryUtils.getUnifiedConfigUri(context);
                // The four selector strings give the owner, file version, target version and
                // identifier of the config rows to fetch.
                if (queryCustomConfig(mPath,
                    "TalveBex",
                    "1",
                    "1.0.0",
                    "talvebex_uc") && intParams != null) {
                        Iterator keys = intParams.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            VLog.d("IoSummary", key + "=" + intParams.get(key));
                    }
                }
            }
        });
    }

    /**
     * The selectors go to the provider as selection arguments with a null selection, so the
     * provider decides how to match them. Columns are read by position: 0 is the id, 1 the target
     * identifier, 2 the file version and 3 the config as a UTF-8 blob. An exception in any row
     * ends the scan and is logged, and loaded keeps whatever value it had reached.
     */
    public boolean queryCustomConfig(String uriStr, String fileOwner, String fileVersion, String targetVersion, String targetIdentifier) {
        boolean loaded = false;
        ContentResolver resolver = context.getContentResolver();
        String[] selectors = new String[]{fileOwner, fileVersion, targetVersion, targetIdentifier};
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.parse(uriStr),null,null,selectors,null);
            if(cursor != null){
                cursor.moveToFirst();
                if (cursor.getCount() > 0){
                    while(!cursor.isAfterLast()){
                        int ID = cursor.getInt(0);
                        String targetId = cursor.getString(1);
                        String fileVer = cursor.getString(2);
                        byte[] fileBytes = cursor.getBlob(3);
                        String fileContent = new String(fileBytes, "UTF-8");

                        if (SummaryUtils.debugEnabled) {
                            VLog.d("IoSummary", "id:" + ID + ", targetIdentifier:" + targetId + ", fileVersion:" + fileVer);
                            VLog.d("IoSummary", "fileContent:" + fileContent);
                        }

                        // Only rows for "talvebex_uc" are parsed. The method returns true if at
                        // least one such row was seen, even if later parsing failed.
                        if ("talvebex_uc".equals(targetId)) {
                            loaded = true;
                            parseCustomConfig(fileContent, null);
                        }
                        cursor.moveToNext();
                    }
                }else {
                    VLog.d("IoSummary", "no found CustomConfig data!");
                }
            }else{
                VLog.d("IoSummary", "CustomConfig cursor is null");
            }
        }catch(Exception e){
            VLog.d("IoSummary", "get ContentResolver CustomConfig data err: "+e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return loaded;
    }

    /**
     * Returns "0" for a null or unknown key. Stored values have every '#' removed, so "12#" reads
     * as "12".
     */
    public String getItemData(String key) {
        if (key != null && itemData.containsKey(key)) {
            return itemData.getOrDefault(key, "0").replace("#", "");
        }
        return "0";
    }

    /**
     * Stores pairs only when there are at least two keys and both arrays have the same length, so
     * a single pair is ignored. ConcurrentHashMap rejects nulls, so a null key or value throws;
     * the exception is caught and the pairs stored before it stay in place.
     */
    public void saveItemData(String[] keys, String[] values) {
        if (keys.length > 1 && keys.length == values.length) {
            int i = 0;
            try {
                for (i = 0; i < keys.length; i++) {
                    itemData.put(keys[i], values[i]);
                }
            } catch (Exception e) {
                VLog.d("IoSummary", "saveItemData failed" + e.getMessage());
            }
        }
        return;
    }

    /**
     * res is cleared first. With a null key array every node is copied in list order. Otherwise
     * nodes follow the order of the requested names, taking the first match for each, so a
     * repeated name adds the same node twice and an unknown name is only logged. buf exists only
     * to satisfy the key signature and grows with each name compared.
     */
    public void filterNodes(String[] key, ArrayList<Node> res) {
        StringBuffer buf = new StringBuffer();
        if (!res.isEmpty()) {
            res.clear();
        }
        if (key == null) {
            for (Node node : nodes) {
                res.add(node);
            }
        } else {
            for (String item : key) {
                boolean hit = false;
                for (Node node : nodes) {
                    if (node.key(buf).equals(item)) {
                        hit = true;
                        res.add(node);
                        break;
                    }
                }
                if (hit == false) {
                    VLog.e("IoSummary", "not have node:" + item);
                }
            }
        }
    }

    /**
     * Linear search that returns the first node whose key equals the given one, or null when the
     * key is null or no node matches.
     */
    public Node findNode(String key) {
        StringBuffer buf = new StringBuffer();
        if (key != null) {
            for (Node node : nodes) {
                if (node.key(buf).equals(key)) {
                    return node;
                }
            }
        } else {
            VLog.e("IoSummary", "name is null");
        }
        return null;
    }

    /**
     * Null when loadNodePaths found no existing path for the name.
     */
    public String getNodePath(String key) {
        if (nodePaths != null && nodePaths.containsKey(key)) {
            return nodePaths.get(key);
        }
        return null;
    }

    /**
     * Registers the Handler that reportSingleEvent posts test text to; passing null turns that
     * output off.
     */
    public void setHandler(Handler h) {
        handler = h;
    }

    /**
     * A loaded value always wins; the literals below are used only when intParams lacks the key.
     * Keys not listed, such as board_thermal_thresholds3, give 0, and unconditional_report and
     * uspace_cycle also default to 0.
     */
    public int getParam(String key) {
        if (intParams != null && intParams.containsKey(key)) {
            return intParams.get(key);
        }

        if ("pw_standby_capacity".equals(key)) {
            return 10;
        } else if ("pw_standby_seconds".equals(key)) {
            return 3600;
        } else if ("pw_drop_levels".equals(key)) {
            return 5;
        } else if ("vddmin_seconds".equals(key)) {
            return 3600;
        } else if ("fcc_too_low".equals(key)) {
            return 3200;
        } else if ("sf_shutdown_vbat".equals(key)) {
            return 3400;
        } else if ("hw_shutdown_vbat".equals(key)) {
            return 3000;
        } else if ("full_drop_seconds".equals(key)) {
            return 240;
        } else if ("low_drop_seconds".equals(key)) {
            return 60;
        } else if ("plug_interval_seconds".equals(key)) {
            return 6;
        } else if ("unconditional_report".equals(key)) {
            return 0;
        } else if ("uspace_cycle".equals(key)) {
            return 0;
        } else if ("board_thermal_thresholds0".equals(key)) {
            return 46;
        } else if ("board_thermal_thresholds1".equals(key)) {
            return 50;
        } else if ("board_thermal_thresholds2".equals(key)) {
            return 54;
        }
        return 0;
    }

    /**
     * A single value is stored under the bare key, and longer arrays get one key per element. So
     * "board_thermal_thresholds" with 45, 49 and 53 overwrites keys ending in 0, 1 and 2. A
     * one-element array is therefore stored without an index, and an empty array stores nothing.
     */
    public void setParams(String key, int[] value) {
        if (SummaryUtils.debugEnabled) {
            String log = key + ":";
            for (int i = 0; i < value.length; i++) {
                log += value[i] + " ";
            }
            VLog.d("IoSummary", "setParams --- " + log);
        }

        if (intParams != null) {
            int len = value.length;
            if (len == 1) {
                intParams.put(key, value[0]);
            } else {
                for (int i = 0; i < len; i++) {
                    intParams.put(key + i, value[i]);
                }
            }
        } else {
            VLog.d("IoSummary", "mNorlmalParams is null, setParams skip!");
        }
    }

    /**
     * Makes the next isEventOpen("1908") re-read the flag from collectData.
     */
    public void markDirty() {
        pendingRefresh = true;
    }

    // uploads the vlog files of the given day (or all older ones for "1970-01-01"), returns today's date
    public String uploadVlogFiles(String lastDate) {
        // Dates compare as strings. On a second call on the same day, today equals lastDate and
        // nothing is uploaded.
        String today = dateFormat.format(Long.valueOf(System.currentTimeMillis()));
        if (today.compareTo(lastDate) <= 0) {
            return lastDate;
        }
        File dir = new File("/data/vlog/1501/");
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        long lastModified = file.lastModified();
                        String modifiedDate = dateFormat.format(Long.valueOf(lastModified));
                        // With lastDate "1970-01-01", every file modified before today is sent;
                        // otherwise only files last modified on lastDate are sent. Files modified
                        // on days between lastDate and today match neither test.
                        if ("1970-01-01".equals(lastDate) && modifiedDate.compareTo(today) < 0
                                || modifiedDate.compareTo(lastDate) == 0) {
                            try {
                                // The whole file is read into one buffer sized by available() and
                                // sent as data event A499|10009 under its file name. A failure on
                                // one file is logged, and the loop moves on.
                                FileInputStream inStream = new FileInputStream(file);
                                int size = inStream.available();
                                byte[] buffer = new byte[size];
                                inStream.read(buffer);
                                inStream.close();
                                EventTransferProxy.dataEvent("A499", "A499|10009", file.getName(), buffer, size);
                            } catch (Exception e) {
                                VLog.d("IoSummary", "Exception: " + e.getMessage());
                            }
                        }
                    }
                }
            } else {
                VLog.d("IoSummary", "dir is empty");
            }
        }
        // Returned so the caller can pass it back as lastDate on the next call.
        return today;
    }

    public boolean hasKtop() {
        if (new File("/sys/rsc/ktop").exists()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the daemon service cannot be found, when the call throws, or when the
     * daemon itself returns null. After the first successful lookup the proxy is cached in the
     * static field.
     */
    public String runShell(String cmd) {
        String result = null;
        try {
            if (daemonProxy == null) {
                IBinder service = SummaryUtils.getServiceBinder("vivo_daemon.service");
                if (service != null) {
                    daemonProxy = VivoDmServiceProxy.asInterface(service);
                }
            }
            if (daemonProxy != null) {
                result = daemonProxy.runShellWithResult(cmd);
            }
        } catch (Exception e) {
            VLog.e("IoSummary", "get vivo_daemon.service failed");
        }
        return result;
    }

    /**
     * A null node reads as "0", the same value a SysfsNode gives for an unreadable file.
     */
    public String getValueOf(Node n) {
        if (n == null) {
            return "0";
        }
        return n.value();
    }

    public boolean fileExists(String path) {
        if (path == null) {
            return false;
        }

        return new File(path).exists();
    }

    /**
     * Reads at most 1024 bytes in a single read and returns "" when the file is missing or the
     * read fails. Lines up to and including the one containing TGTASK are skipped. After it, j
     * counts every line, blank or short, and at most rows + 1 lines are taken.
     */
    public String readKtopSummary(int rows, boolean supportGmem) {
        String line = "";
        StringBuilder sb = new StringBuilder("");
        String lines[] = null;
        String cols[] = null;
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream("/sys/rsc/ktop");
        } catch (FileNotFoundException e) {
            VLog.d("IoSummary", "read ktop fail:" + e.getMessage());
            return line;
        }

        try {
            int size = inStream.available();
            size = size > 1024 ? 1024 : size;
            if (size > 0) {
                byte[] buffer = new byte[size];
                inStream.read(buffer);
                line = new String(buffer);
                lines = line.split("\n");
            }
        } catch (IOException e) {
            VLog.d("IoSummary", "read ktop ex :" + e.getMessage());
            return line;
        } finally {
            try {
                inStream.close();
            } catch (Exception e2) {
                VLog.d("IoSummary", "Exception： " + e2.getMessage());
            }
        }

        if (lines != null) {
            // task rows follow the TGTASK header line
            boolean found = true;
            for (int i = 0, j = 0; i < lines.length && j <= rows; i++) {
                if (found) {
                    if (lines[i].contains("TGTASK")) {
                        found = false;
                    }
                } else {
                    if (lines[i].length() > 0) {
                        // Splitting on whitespace leaves an empty first element when a line starts
                        // with spaces, so the column numbers below count from that leading gap. A
                        // row is used only when it has more than 9 fields.
                        cols = lines[i].split("\\s+");
                        if (cols.length > 9) {
                            // With supportGmem the first row is written as "c2=,=c9|c3=,=", using
                            // the markers readKtopFields splits on; every other row is written as
                            // "c2%|c9|c3,". Rows with fields 12, app, 3 and then 5, srv, 1 give
                            // "12=,=app|3=,=5%|srv|1,".
                            if (j == 0 && supportGmem) {
                                sb.append(cols[2]);
                                sb.append("=,=");
                                sb.append(cols[9]);
                                sb.append("|");
                                sb.append(cols[3]);
                                sb.append("=,=");
                            } else {
                                sb.append(cols[2]);
                                sb.append("%|");
                                sb.append(cols[9]);
                                sb.append("|");
                                sb.append(cols[3]);
                                sb.append(",");
                            }
                        }
                    }
                    j++;
                }
            }
        }
        return sb.toString();
    }

    /**
     * For "12=,=app|3=,=5%|srv|1," the split gives 12, app|3 and the remaining rows. With only one
     * row, split drops the trailing empty piece and leaves two pieces, so the result is "", "" and
     * "12". Without any marker, the whole text lands in the third slot.
     */
    public String[] readKtopFields(int rows) {
        String[] items = new String[3];
        String[] allItem = readKtopSummary(rows, true).split("=,=");
        if (allItem.length >= 3) {
            items[0] = allItem[0];
            items[1] = allItem[1];
            items[2] = allItem[2];
        } else {
            items[0] = "";
            items[1] = "";
            items[2] = allItem[0];
        }
        return items;
    }

    /**
     * Opens without append, so the file is truncated even when buffer is null; otherwise the first
     * size bytes are written. flushBuffer uses this to write its record to configPath.
     */
    public void writeBytesToFile(String path, byte[] buffer, int size) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(path);
            if (buffer != null) {
                os.write(buffer, 0, size);
            }
        } catch (IOException e) {
            VLog.d("IoSummary", "write file fail:" + e.getMessage());
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (IOException e) {
                VLog.d("IoSummary", "closeFile error:" + e.getMessage());
            }
        }
    }

    /**
     * Appends data in the platform default charset and creates the file if needed; errors are only
     * logged.
     */
    public void appendToFile(String path, String data) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path, true)));
            bw.write(data);
        } catch (Exception e) {
            VLog.d("IoSummary", "writeFile error:" + e.getMessage());
        } finally {
            try {
                if (bw != null)
                    bw.close();
            } catch (IOException e) {
                e.printStackTrace();
                VLog.d("IoSummary", "closeFile error:" + e.getMessage());
            }
        }
    }

    /**
     * Each line gets a trailing "\n", so a one-line file without a final newline still ends in
     * one. Returns "" for a null path or a missing file, and the text read so far when a read
     * fails.
     */
    public String readFileText(String path) {

        if (path == null) {
            return "";
        }
        String info = "";
        File file = new File(path);
        if (file != null && file.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                String line = "";
                while ((line = br.readLine()) != null) {
                    info += line + "\n";
                }
            } catch (IOException e) {
                VLog.d("IoSummary", "readLine error:" + e.getMessage());
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "br close error:" + e.getMessage());
                }

                try {
                    if (fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "fr close error:" + e.getMessage());
                }
            }
        }
        return info;
    }

    /**
     * The size from available() is capped at 10240. When it reports 0, as many special files do,
     * fixsize is used instead. With available 0 and fixsize 64, a 64-byte buffer is returned, and
     * bytes the read did not fill stay 0. Returns null for a missing file or when both sizes are 0
     * or less.
     */
    public byte[] readFileBytes(String path, int fixsize) {
        byte[] result = null;
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            VLog.d("IoSummary", "read file fail:" + e.getMessage());
            return result;
        }

        try {
            int size = inStream.available();
            VLog.d("IoSummary", "read size:" + size + ", fixsize:" + fixsize);
            size = size > 10240 ? 10240 : (size > 0 ? size : fixsize);
            if (size > 0) {
                result = new byte[size];
                inStream.read(result);
            }
        } catch (IOException e) {
            VLog.d("IoSummary", "read file ex :" + e.getMessage());
        } finally {
            try {
                inStream.close();
            } catch (Exception e2) {
                VLog.d("IoSummary", "Exception: " + e2.getMessage());
            }
        }
        return result;
    }

    /**
     * Works like readFileBytes but has no fallback size: a file reporting 0 available bytes gives
     * null, as does a missing file. At most 10240 bytes are read.
     */
    public String readFileRaw(String path) {
        String line = null;
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(path);
        } catch (FileNotFoundException e) {
            VLog.d("IoSummary", "read file fail:" + e.getMessage());
            return line;
        }

        try {
            int size = inStream.available();
            size = size > 10240 ? 10240 : size;
            if (size > 0) {
                byte[] buffer = new byte[size];
                inStream.read(buffer);
                line = new String(buffer);
            }
        } catch (IOException e) {
            VLog.d("IoSummary", "read file ex :" + e.getMessage());
        } finally {
            try {
                inStream.close();
            } catch (Exception e2) {
                VLog.d("IoSummary", "Exception: " + e2.getMessage());
            }
        }
        return line;
    }

    /**
     * Returns the first line without its terminator, or null for a null path, a missing or empty
     * file, or a read error. SysfsNode and buildNodes rely on null meaning unreadable.
     */
    public String readFirstLine(String path) {
        String line = null;
        if (path == null) {
            return line;
        }
        File file = new File(path);
        if (file != null && file.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                line = br.readLine();
            } catch (IOException e) {
                VLog.d("IoSummary", "readLine error:" + e.getMessage());
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "br close error:" + e.getMessage());
                }

                try {
                    if (fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "fr close error:" + e.getMessage());
                }
            }
        }
        return line;
    }

    /**
     * parseInt does not trim, so "42" gives 42 while "42 " or "abc" give 0, the same as a missing
     * file. Callers cannot tell a real 0 from a failure.
     */
    public int readIntFromFile(String path) {
        int n = 0;
        String value = readFirstLine(path);
        if (value != null) {
            try {
                n = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                VLog.d("IoSummary", path + " stringToint error:" + e.getMessage());
            }
        }
        return n;
    }

    /**
     * Parses a config XML, from xmlPath when that file exists and otherwise from fileContent.
     * Section tags set the type id i: normal_params 0, driver_params 1, charging_params 2,
     * battery_curve 3. A closing section tag resets it to 0, which is also the id for tags outside
     * any section. Each item, byte, hex or integer tag starts a new ParamBuffer record, and
     * integer-array and hex-array tags append rows to the current one. Any exception ends parsing
     * and is logged.
     */
    public void parseCustomConfig(String fileContent, String xmlPath) {
        if (TextUtils.isEmpty(fileContent) && TextUtils.isEmpty(xmlPath)) {
            VLog.d("IoSummary", "CustomConfig is empty");
            return;
        }

        FileInputStream xmlInput = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser mXmlPullParser = factory.newPullParser();

            if (fileExists(xmlPath)) {
                xmlInput = new FileInputStream(xmlPath);
                mXmlPullParser.setInput(xmlInput, "utf-8");
            } else {
                ByteArrayInputStream bais = new ByteArrayInputStream(fileContent.getBytes());
                mXmlPullParser.setInput(bais, "utf-8");
            }

            int eventType = mXmlPullParser.getEventType();

            int CONFIG_VERSION = 0;
            // The installed package's version code is the lowest CONFIG version accepted.
            CONFIG_VERSION = SummaryUtils.getVersionCode(context, "com.vivo.talvebex");

            int i = 0;
            ParamBuffer tmpBuffer = new ParamBuffer();
            int configVersion = CONFIG_VERSION;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String nodeName = mXmlPullParser.getName();
                switch (eventType) {
                // nextText moves the parser onto the element's end tag, so the next() call below
                // continues after that element.
                case XmlPullParser.START_TAG:
                    if ("CONFIG".equals(nodeName)) {
                        configVersion = Integer.parseInt(mXmlPullParser.getAttributeValue(null, "version"));
                        VLog.d("IoSummary", "CONFIG_VERSION: " + configVersion);
                    } else if ("normal_params".equals(nodeName)) {
                        i = 0;
                    } else if ("driver_params".equals(nodeName)) {
                        i = 1;
                    } else if ("charging_params".equals(nodeName)) {
                        i = 2;
                    } else if ("battery_curve".equals(nodeName)) {
                        i = 3;
                    } else if ("item".equals(nodeName)) {
                        // An item carries only dimensions, and its values follow in array tags;
                        // byte and hex store one byte, and integer stores one four-byte value.
                        tmpBuffer.putItem(false, false, (byte) i, mXmlPullParser.getAttributeValue(null, "name"),
                                mXmlPullParser.nextText());
                    } else if ("byte".equals(nodeName) || "hex".equals(nodeName)) {
                        tmpBuffer.putItem(true, true, (byte) i, mXmlPullParser.getAttributeValue(null, "name"),
                                mXmlPullParser.nextText());
                    } else if ("integer".equals(nodeName)) {
                        tmpBuffer.putItem(true, false, (byte) i, mXmlPullParser.getAttributeValue(null, "name"),
                                mXmlPullParser.nextText());
                    } else if ("integer-array".equals(nodeName)) {
                        tmpBuffer.putArray(false, mXmlPullParser.nextText());
                    } else if ("hex-array".equals(nodeName)) {
                        tmpBuffer.putArray(true, mXmlPullParser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("normal_params".equals(nodeName) || "driver_params".equals(nodeName)
                            || "charging_params".equals(nodeName) || "battery_curve".equals(nodeName)) {
                        i = 0;
                    }
                    break;
                }

                // Checked after every event, so a CONFIG version below the package version code
                // stops parsing right after that tag: with version code 300 and CONFIG version
                // 250, nothing after CONFIG is read. Before any CONFIG tag, configVersion equals
                // the minimum and passes.
                if (configVersion < CONFIG_VERSION) {
                    VLog.d("IoSummary", "CP version too old: " + CONFIG_VERSION);
                    break;
                }
                eventType = mXmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            VLog.d("IoSummary", "CustomConfig XmlPullParserException: " + e.getMessage());
        } catch (Exception e) {
            VLog.d("IoSummary", "CustomConfig Exception: " + e.getMessage());
        } finally {
            if (xmlInput != null) {
                try {
                    xmlInput.close();
                } catch (IOException e) {
                    VLog.d("IoSummary", "CustomConfig close error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * In the implementations shown, key appends and returns the name, value gives the current
     * reading, and dump appends one reading. appendEntry appends "key:value" and returns false
     * when the source cannot be read, and release drops held resources.
     */
    public interface Node {
        void dump(StringBuffer buf);

        String value();

        String key(StringBuffer buf);

        boolean appendEntry(StringBuffer buf);

        void release();
    }

    public class PathHolder {
        public String basePath = null;
        public String dataPath = null;
        public String suffix = null;

        public PathHolder(Context c) {
        }
    }

    /**
     * Writes each line to two files with the same timestamped name, one under the log directory
     * and one under /sdcard/fuel_log/. If the main file disappears, the pair is reopened under a
     * new name, up to five opens per writer, after which writing stops for good.
     */
    public class LogFileWriter {
        private boolean enabled;
        private String dir;
        private String fallbackDir;
        private String logPath;
        private String backupPath;
        private OutputStream out;
        private OutputStream backupOut;
        /**
         * Counts calls to open that passed the storage check, including calls whose file creation
         * then failed.
         */
        private int rotateCount;
        private String name;
        private String ext;
        /**
         * When true, the first line passed to write is kept in header and repeated at the top of
         * each reopened file.
         */
        private boolean firstWrite;
        private String header;

        public LogFileWriter(String n, String e) {
            this(n, e, false);
        }

        public LogFileWriter(String n, String e, boolean fw) {
            if (SummaryUtils.debugEnabled) {
                VLog.d("IoSummary", "SaveSummary new");
            }

            rotateCount = 0;
            name = n;
            ext = e;
            firstWrite = fw;
            header = null;
            open();
        }

        public void closeStreams() {
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (backupOut != null) {
                    backupOut.close();
                    backupOut = null;
                }
            } catch (Exception e) {
                VLog.d("IoSummary", name + " close fail!");
            }
        }

        /**
         * Free bytes on external storage, or 0 when StatFs fails, which makes open disable the
         * writer.
         */
        public long availableSpace() {
            long available = 0;
            try {
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                available = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
            } catch (Exception e) {
                VLog.d("IoSummary", "get storage Available size fail!");
            }
            return available;
        }

        /**
         * Closes the current streams, then opens new files only when external storage is mounted
         * with at least 500 MB free. On Android 11 or later the base is /data for "mtk" hardware
         * and /data/syslog otherwise; on earlier versions it is the external storage root. A
         * hardware-specific folder and power_log/ follow. mkdir creates only the last path
         * component, so its parent has to exist.
         */
        public void open() {
            if (SummaryUtils.debugEnabled) {
                VLog.d("IoSummary", name + " init");
            }
            closeStreams();

            long size = availableSpace() / (1024 * 1024);
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED) && size >= 500L) {
                if (SummaryUtils.isAndroid11OrLater()) {
                    if ("mtk".equals(SummaryUtils.getHardwareReal())) {
                        dir = "/data";
                    } else {
                        dir = "/data/syslog";
                    }
                } else {
                    dir = Environment.getExternalStorageDirectory().getPath();
                }
                if ("mtk".equals(SummaryUtils.getHardwareReal())) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        dir += "/debuglogger/";
                    } else {
                        dir += "/mtklog/";
                    }
                } else {
                    dir += "/bbklog/";
                }
                VLog.d("IoSummary", " getExternalStorageDirectory : " + dir);
                File bbkdir = new File(dir);
                if (!bbkdir.exists()) {
                    bbkdir.mkdir();
                }

                dir += "power_log/";
                File fuelLogDir = new File(dir);
                if (!fuelLogDir.exists()) {
                    fuelLogDir.mkdir();
                }

                fallbackDir = "/sdcard/fuel_log/";
                File fuelBakDir = new File(fallbackDir);
                if (!fuelBakDir.exists()) {
                    fuelBakDir.mkdir();
                }

                // For name fuel_bigdata and ext txt, the file is fuel_bigdata_ followed by the
                // fileTimeFormat time and ".txt"; a null ext gives ".csv".
                String time = name + "_" + fileTimeFormat.format(new Date());
                logPath = dir + time;
                backupPath = fallbackDir + time;
                if (ext != null) {
                    logPath += ("." + ext);
                    backupPath += ("." + ext);
                } else {
                    logPath += ".csv";
                    backupPath += ".csv";
                }

                // The first five calls that reach this point enable writing, and the sixth sets
                // enabled to false. Since write reopens only while enabled, the writer stays off
                // from then on.
                if (rotateCount++ < 5) {
                    enabled = true;
                    File file, bakFile;
                    try {
                        file = new File(logPath);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        // FileOutputStream without append truncates the file. The fresh timestamp
                        // makes the name new unless two opens fall in the same second, in which
                        // case the existing file is truncated.
                        out = new FileOutputStream(logPath);
                        bakFile = new File(backupPath);
                        if (!bakFile.exists()) {
                            bakFile.createNewFile();
                        }
                        backupOut = new FileOutputStream(backupPath);
                        if (SummaryUtils.debugEnabled) {
                            VLog.d("IoSummary", name + " create");
                        }
                    } catch (Exception e) {
                        closeStreams();
                        out = null;
                        backupOut = null;
                        VLog.d("IoSummary", name + " create fail! : " + e.getMessage());
                    }
                } else {
                    enabled = false;
                }
            } else {
                enabled = false;
            }
        }

        public void write(String data) {
            // The header is captured even while the writer is disabled.
            if (firstWrite) {
                firstWrite = false;
                header = data;
            }

            if (enabled) {
                String strings = null;
                try {
                    // Only the main file's existence is checked. If it is gone, open starts both
                    // files anew and the header is written first.
                    boolean exist = fileExists(logPath);
                    if (exist) {
                        strings = data + "\n";
                    } else {
                        VLog.d("IoSummary", name + " new creat!");
                        open();
                        strings = (header != null ? header + "\n" : "") + data + "\n";
                    }

                    byte[] bytes = strings.getBytes();
                    // Both streams get the same bytes, and a missing stream is logged without
                    // stopping the write to the other.
                    if (out != null) {
                        out.write(bytes, 0, bytes.length);
                    } else {
                        VLog.d("IoSummary", name + "not open file, save fail!");
                    }

                    if (backupOut != null) {
                        backupOut.write(bytes, 0, bytes.length);
                    } else {
                        VLog.d("IoSummary", name + "not open filebak, save fail!");
                    }
                } catch (Exception e) {
                    VLog.d("IoSummary", name + " save fail!");
                }
            }
        }
    }

    /**
     * Runs its command anew on every dump and appends whatever output is ready. The command is
     * split on whitespace and started without a shell, so quotes, pipes and redirections are
     * passed as plain arguments. value always gives "" and appendEntry always gives false, so the
     * constructor's probe would remove such a node from nodes.
     */
    public class CommandNode implements Node {
        public String command;
        public String[] args;
        public Process process;
        public BufferedReader reader;

        public CommandNode(String al) {
            command = al;
            args = al.split("\\s+");
        }

        @Override
        public void dump(StringBuffer buf) {
            // A process still running from the previous dump is destroyed before the new one
            // starts.
            int useTime = 0;
            try {
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                if (reader != null) {
                    BufferedReader old = reader;
                    reader = null;
                    old.close();
                }
                process = Runtime.getRuntime().exec(args);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }

            boolean bReady = false;
            // Polls every 10 ms for ready output. useTime is compared before it is incremented, so
            // the loop stops after at most 51 sleeps, about half a second. When output is ready at
            // the first check, useTime ends at 1.
            while (true) {
                try {
                    if (reader != null && reader.ready()) {
                        bReady = true;
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "dump IOException !");
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (useTime++ >= 50 || bReady) {
                    break;
                }
            }
            VLog.d("IoSummary", "dump usetime = " + useTime);

            // When nothing became ready in time, the process and reader are left open until the
            // next dump or release.
            if (bReady) {
                try {
                    // ready() turns false once no input is immediately available, so output the
                    // process writes after this loop ends is not read.
                    while (reader != null && reader.ready()) {
                        buf.append(reader.readLine() + "\n");
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "dump IOException !");
                }

                if (process != null) {
                    process.destroy();
                    process = null;
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    reader = null;
                }
            }
        }

        @Override
        public String value() {
            return "";
        }

        @Override
        public String key(StringBuffer buf) {
            buf.append(command);
            return command;
        }

        @Override
        public boolean appendEntry(StringBuffer buf) {
            return false;
        }

        @Override
        public void release() {
            args = null;
            if (process != null) {
                process.destroy();
                process = null;
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                reader = null;
            }
        }
    }

    /**
     * Starts its command once, in the constructor, and each dump reads whatever lines are ready at
     * that moment from the same stream. With column -1 raw lines are appended; otherwise each of
     * the lineCount kept lines becomes one comma-ended field.
     */
    public class MultiLineNode implements Node {
        public String[] cmdParts;
        public String stopStr;
        public String[] lines;
        public int column;
        public int lineCount;
        public String keyStr;
        public Process process;
        public BufferedReader reader;

        public MultiLineNode(String al, String stop, int lineNum, int column) {
            cmdParts = al.split("\\s+");
            stopStr = stop;
            this.column = column;
            lineCount = lineNum;
            // With lineNum 3 and command "top", the key is "top1,top2,top3,". Like the lines kept,
            // the key stops at 16 columns.
            if (lineCount > 1) {
                keyStr = "";
                for (int i = 1; i <= lineCount && i <= 16; i++) {
                    keyStr += cmdParts[0] + i + ",";
                }
            } else {
                keyStr = cmdParts[0] + ",";
            }

            // The line buffer is capped at 16, matching the cap on the key.
            lineCount = lineCount > 16 ? 16 : lineCount;
            lines = new String[lineCount];
            try {
                process = Runtime.getRuntime().exec(cmdParts);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void dump(StringBuffer buf) {
            int idx = 0;
            boolean continueRead = true;
            // idx counts kept lines; the loop stops at lineCount or when no line is ready.
            while (idx < lineCount) {
                try {
                    if (reader != null && reader.ready()) {
                        lines[idx] = reader.readLine();
                        if (lines[idx] != null) {
                            if (-1 == column && !"".equals(lines[idx].trim())) {
                                buf.append(lines[idx] + "\n");
                            }
                            // lines up to and including the stop line are skipped
                            if (continueRead && stopStr != null) {
                                if (lines[idx].contains(stopStr)) {
                                    continueRead = false;
                                }
                                // idx-- cancels the idx++ below, so skipped lines are overwritten
                                // in lines[0]. If stopStr never appears, every line read lands in
                                // lines[0] and nothing is kept after it. With column -1 the
                                // skipped lines have already been appended above.
                                idx--;
                            }
                        }
                        // A null line at end of stream still advances idx, leaving that slot null.
                        idx++;
                    } else {
                        break;
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "read IOException!");
                    break;
                }
            }

            if (-1 == column) {
                return;
            }
            // lines is not cleared between dumps, so slots not refilled this time keep text from
            // an earlier dump; slots never filled give " ... ,".
            for (int i = 0; i < lineCount; i++) {
                if (lines[i] != null && lines[i].length() > 0) {
                    String cols[];
                    cols = lines[i].split("\\s+");
                    // top output is parsed by position. On Android 7 releases the CPU field is 5
                    // or 6, otherwise 3 or 4, whichever of the pair contains '%'. The last field
                    // follows, or the last two when the row is long enough. On a release other
                    // than 7, a row of 10 fields whose field 3 is "12%" gives "12%|" plus the last
                    // two fields joined by '|' and a comma.
                    if (cmdParts[0].equals("top") && cols.length > 6) {
                        if (SummaryUtils.getAndroidRelease().contains("7.")) {
                            if (cols[5].contains("%")) {
                                buf.append(cols[5] + "|");
                                if (cols.length > 11) {
                                    buf.append(cols[cols.length - 2] + "|" + cols[cols.length - 1] + ",");
                                } else {
                                    buf.append(cols[cols.length - 1] + "|,");
                                }
                            } else {
                                buf.append(cols[6] + "|");
                                if (cols.length > 12) {
                                    buf.append(cols[cols.length - 2] + "|" + cols[cols.length - 1] + ",");
                                } else {
                                    buf.append(cols[cols.length - 1] + "|,");
                                }
                            }
                        } else {
                            if (cols[3].contains("%")) {
                                buf.append(cols[3] + "|");
                                if (cols.length > 9) {
                                    buf.append(cols[cols.length - 2] + "|" + cols[cols.length - 1] + ",");
                                } else {
                                    buf.append(cols[cols.length - 1] + "|,");
                                }
                            } else {
                                buf.append(cols[4] + "|");
                                if (cols.length > 10) {
                                    buf.append(cols[cols.length - 2] + "|" + cols[cols.length - 1] + ",");
                                } else {
                                    buf.append(cols[cols.length - 1] + "|,");
                                }
                            }
                        }
                    } else if (column > 0 && column < cols.length) {
                        // For other commands, a positive column within range picks that field;
                        // column 0 or a column past the end appends the whole line.
                        buf.append(cols[column] + ",");
                    } else {
                        buf.append(lines[i] + ",");
                    }
                } else {
                    buf.append(" ... ,");
                }
            }
        }

        @Override
        public String value() {
            return "";
        }

        @Override
        public String key(StringBuffer buf) {
            buf.append(keyStr);
            return keyStr;
        }

        @Override
        public boolean appendEntry(StringBuffer buf) {
            return false;
        }

        @Override
        public void release() {
            cmdParts = null;
            stopStr = null;
            lineCount = 0;
            column = 0;
            keyStr = null;
            lines = null;

            if (process != null) {
                process.destroy();
                process = null;
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                reader = null;
            }
        }
    }

    /**
     * Reads one sysfs file and trims or converts the text by key; value() caches the result for
     * one second.
     */
    public class SysfsNode implements Node {
        public String path;
        public String key;
        /**
         * 0 means no division.
         */
        public int divisor;
        public String cachedValue;
        public long cacheTime;

        public SysfsNode(String p, String k) {
            this(p, k, 0);
        }

        public SysfsNode(String p, String k, int d) {
            divisor = d;
            path = p;
            if (k == null) {
                key = "...";
            } else {
                key = k;
            }
            cachedValue = null;
            cacheTime = 0;
        }

        @Override
        public void dump(StringBuffer buf) {
            String value;
            // The literal is searched for the key, not the other way round. So tbat,
            // primary_board_temp, parallel_thermal, any key that is a substring of that text, and
            // any key containing tboard read the raw first line, uncached. For them the divisor
            // applies in value() and appendEntry but not in dump.
            if (key.contains("tboard") || ("tbat,primary_board_temp,parallel_thermal".contains(key))) {
                value = readFirstLine(path);
            } else {
                value = value();
            }
            if (value != null && !"".equals(value)) {
                buf.append(value + ",");
            } else {
                buf.append(" ... ,");
            }
        }

        @Override
        public String value() {
            String v = null;
            long now = System.currentTimeMillis();
            // A reading within one second of the previous one, in either direction of the clock,
            // reuses the cached text.
            if (Math.abs(now - cacheTime) <= 1000L && cachedValue != null) {
                return cachedValue;
            }
            v = readFirstLine(path);
            if (v != null) {
                // A divisor of 1000 turns "35123" into "35" by integer division; text that does
                // not parse is kept as read.
                if (divisor != 0) {
                    try {
                        v = Integer.toString(Integer.parseInt(v) / divisor);
                    } catch (NumberFormatException PE) {
                        VLog.d("IoSummary", "parseInt:" + PE.getMessage());
                    }
                } else {
                    // Without a divisor, the first matching rule applies. Text is cut before the
                    // first ':' unless the key is loss_table, so "4000:x" gives "4000". otg states
                    // map to 1, 2 or 0, coulomb takes the third comma field, and keys containing
                    // therm lose their last three digits.
                    if (v.contains(":") && !key.equals("loss_table")) {
                        v = v.split(":")[0];
                    } else if (key.equals("otg")) {
                        if (v.contains("host")) {
                            v = "1";
                        } else if (v.contains("peripheral")) {
                            v = "2";
                        } else if (v.contains("none")) {
                            v = "0";
                        }
                    } else if (key.equals("coulomb")) {
                        String coulomb[] = v.split(",");
                        if (coulomb.length >= 3) {
                            v = coulomb[2];
                        }
                    } else if (key.contains("therm")) {
                        // convert millicelsius to celsius
                        int length = v.length();
                        // For "45123" this leaves "45"; values of three digits or fewer are kept
                        // whole.
                        if (length > 3) {
                            v = v.substring(0, length - 3);
                        }
                    }
                }
            } else {
                // An unreadable file reads as "0", and that value is cached like any other.
                v = "0";
            }
            cachedValue = v;
            cacheTime = now;
            return v;
        }

        @Override
        public String key(StringBuffer buf) {
            buf.append(key);
            return key;
        }

        @Override
        public boolean appendEntry(StringBuffer buf) {
            // Reads without the cache and applies only the divisor and therm rules. It returns
            // false for an unreadable file, which tells the constructor to drop the node.
            String value = readFirstLine(path);
            if (value != null) {
                if (divisor != 0) {
                    try {
                        value = Integer.toString(Integer.parseInt(value) / divisor);
                    } catch (NumberFormatException PE) {
                        VLog.d("IoSummary", "parseInt:" + PE.getMessage());
                    }
                } else if (key.contains("therm")) {
                    // convert millicelsius to celsius
                    int length = value.length();
                    if (length > 3) {
                        value = value.substring(0, length - 3);
                    }
                }
            } else {
                return false;
            }
            buf.append(key + ":" + value + "\n");
            return true;
        }

        @Override
        public void release() {
            // After release, key() returns null, so a released node must not stay in nodes.
            path = null;
            key = null;
        }
    }

    /**
     * Assembles one config record in a 20480-byte buffer: a 30-byte header at the front, the name
     * from offset 30, and the data right after the name. putItem starts a record, putArray adds
     * rows, and flushBuffer runs once the data matches the declared dimensions.
     */
    public class ParamBuffer {
        /**
         * Cleared by bad input; once false, further rows are skipped until the next putItem.
         */
        public boolean valid;
        public boolean complete;
        public int headerOffset;
        public int nameLength;
        public int dataStart;
        public int dataLength;
        public byte type;
        /**
         * Byte sum of the type id and every data byte, wrapping at 256.
         */
        public byte checksum;
        /**
         * Declared dimensions, each reset to 1; the record is complete once dim1 * dim2 * dim3
         * entries are stored.
         */
        public int dim1;
        public int dim2;
        public int dim3;
        public ByteBuffer buffer;

        public ParamBuffer() {
            buffer = ByteBuffer.allocate(20480);
        }

        public void reset() {
            valid = true;
            complete = false;
            type = 0;
            checksum = 0;
            dim1 = 1;
            dim2 = 1;
            dim3 = 1;
            headerOffset = 0;
            nameLength = 0;
            dataStart = 0;
            dataLength = 0;
            buffer.clear();
        }

        /**
         * Starts a new record after reset(). A single value is stored and flushed at once;
         * otherwise value holds the dimensions and the data arrives later through putArray.
         * Parentheses are stripped first, so "(5)" reads as 5.
         */
        public void putItem(boolean single, boolean ishex, byte id, String name, String value) {
            if (SummaryUtils.debugEnabled) {
                VLog.d("IoSummary", "CP: single=" + single + ", type=" + id + ", name=" + name + ", content=" + value);
            }

            if (name == null || value == null) {
                valid = false;
                return;
            }

            reset();
            type = id;
            checksum = id;
            byte[] byteName = name.getBytes();
            String cleaned = value.replaceAll("\\(|\\)", "");
            // 30 bytes covers the type and checksum bytes plus seven four-byte ints, exactly what
            // flushBuffer writes at position 0.
            headerOffset = 30;
            nameLength = byteName.length;
            buffer.position(headerOffset);
            buffer.put(byteName);
            dataStart = buffer.position();
            try {
                if (single) {
                    int i = Integer.parseInt(cleaned);
                    if (ishex) {
                        buffer.put((byte) i);
                        dataLength = 1;
                        checksum += (i & 0xFF);
                    } else {
                        buffer.putInt(i);
                        dataLength = 4;
                        // Adds all four bytes: for 300 (0x12C) the bytes 0, 0, 1 and 44 add 45, so
                        // with type 2 the checksum is 47.
                        checksum += ((i & 0xFF) + ((i >> 8) & 0xFF) + ((i >> 16) & 0xFF) + ((i >> 24) & 0xFF));
                    }

                    // For a single value dataLength equals the entry size, which is why it can be
                    // passed as entrySize to flushBuffer.
                    int totalSize = headerOffset + nameLength + dataLength;
                    if (totalSize == buffer.position()) {
                        complete = true;
                        flushBuffer(ishex, totalSize, dataLength);
                    } else {
                        valid = false;
                        VLog.e("IoSummary", "CP size check error : " + value);
                    }
                } else {
                    String[] params = cleaned.split("\\s+");
                    int len = params.length;
                    // Three numbers give dim1, dim2 and dim3; two give dim2 and dim3 and leave
                    // dim1 at 1. "(2 3 4)" expects 24 entries, delivered as six array rows of four
                    // values each.
                    if (len >= 3) {
                        dim1 = Integer.parseInt(params[0]);
                        dim2 = Integer.parseInt(params[1]);
                        dim3 = Integer.parseInt(params[2]);
                    } else if (len == 2) {
                        dim2 = Integer.parseInt(params[0]);
                        dim3 = Integer.parseInt(params[1]);
                    } else {
                        valid = false;
                        VLog.e("IoSummary", "CP format error : " + value);
                    }
                }
            } catch (NumberFormatException e) {
                valid = false;
                VLog.e("IoSummary", "CP format error : " + e.getMessage());
            }
        }

        /**
         * Adds one row of dim3 values; extra tokens are ignored, and too few tokens mark the
         * record invalid. Hex tokens are parsed in base 16, so "ff" is stored as byte 255. When
         * the total reaches dim1 * dim2 * dim3 entries the record is flushed, and later calls, or
         * calls on an invalid record, are skipped.
         */
        public void putArray(boolean ishex, String value) {
            if (SummaryUtils.debugEnabled) {
                VLog.d("IoSummary", "CP put: ishex=" + ishex + ", content=" + value);
            }

            if (!complete && valid && value != null) {
                String[] params = value.replaceAll("\\(|\\)", "").split("\\s+");
                int entrySize = ishex ? 1 : 4;
                // Fails before writing anything when the row is short or would overflow the
                // buffer.
                if (dim3 > params.length || (dim3 * entrySize) > buffer.remaining()) {
                    valid = false;
                    VLog.e("IoSummary", "CP put:" + value + ", is no match column=" + dim3);
                    return;
                }
                int i = 0;
                try {
                    for (i = 0; i < dim3; i++) {
                        if (!ishex) {
                            dataLength += 4;
                            int token = Integer.parseInt(params[i]);
                            buffer.putInt(token);
                            checksum += ((token & 0xFF) + ((token >> 8) & 0xFF) + ((token >> 16) & 0xFF) + ((token >> 24) & 0xFF));
                        } else {
                            dataLength += 1;
                            int token = Integer.parseInt(params[i], 16);
                            buffer.put((byte) token);
                            checksum += (token & 0xFF);
                        }
                    }
                    int totalSize = headerOffset + nameLength + dataLength;
                    if (totalSize == buffer.position() && dataLength == (dim1 * dim2 * dim3 * entrySize)) {
                        complete = true;
                        flushBuffer(ishex, totalSize, entrySize);
                    }

                } catch (Exception e) {
                    valid = false;
                    VLog.e("IoSummary", "CP put format error : " + e.getMessage());
                }
            } else {
                VLog.e("IoSummary", "CP put skip!");
            }
        }

        /**
         * Type 0 records are read back from the buffer and merged into intParams through
         * setParams, with hex entries returned unsigned. For other types the header is written at
         * position 0, with 0x80 set in the type byte for hex. The first bufsize bytes of the
         * backing array then go to configPath.
         */
        public void flushBuffer(boolean ishex, int bufsize, int entrySize) {
            int totalNum = dim1 * dim2 * dim3;
            if (!complete || !valid || dataLength != (totalNum * entrySize)) {
                return;
            }

            if (type == 0) {
                byte[] bytename = new byte[nameLength];
                // The data starts right after the name, so reading on sequentially after the name
                // yields the values.
                buffer.position(headerOffset);
                buffer.get(bytename, 0, nameLength);
                String name = new String(bytename);
                int[] value = new int[totalNum];
                for (int i = 0; i < totalNum; i++) {
                    value[i] = entrySize == 1 ? (buffer.get() & 0xFF) : buffer.getInt();
                }
                setParams(name, value);
            } else {
                buffer.position(0);
                if (ishex) {
                    buffer.put((byte) (type | 0x80));
                } else {
                    buffer.put(type);
                }
                buffer.put(checksum);
                // ByteBuffer is big-endian by default, so these header ints, like the data ints,
                // are written most significant byte first.
                buffer.putInt(dim1);
                buffer.putInt(dim2);
                buffer.putInt(dim3);
                buffer.putInt(headerOffset);
                buffer.putInt(nameLength);
                buffer.putInt(dataStart);
                buffer.putInt(dataLength);

                if (SummaryUtils.debugEnabled) {
                    VLog.d("IoSummary", "CP transfer: total=" + bufsize + ", buffsize=" + dataLength);
                }
                byte[] bytes = buffer.array();
                writeBytesToFile(configPath, bytes, bufsize);
                return;
            }
        }
    }
}

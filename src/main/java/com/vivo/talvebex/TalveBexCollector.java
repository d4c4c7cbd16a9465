/*
 * Gathers battery, thermal, charging and process readings from device files and shell commands,
 * writes them to summary logs, and sends events and zipped log bundles to reporting services. A
 * process-wide instance from getInstance turns resource string arrays into SummaryNode readers and
 * a name-to-path map, then fills a parameter map with resource defaults. parseCustomConfigXml can
 * later override those defaults from provider XML through ConfigParamBuffer. Callers pick nodes by
 * name, use getName for header cells and collectOutput for data cells, and pass finished rows to
 * SummaryLogWriter or the collect-file and event methods. getParam and isEventOpen read the shared
 * parameter map and the cached event switch, and the file helpers cap read sizes and turn I/O
 * errors into log lines.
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

import com.vivo.common.VivoCollectFile;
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

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import vivo.util.VLog;

/**
 * Owns the node list, parameter map, node-path map and report helpers for the process; the
 * constructor is private, so getInstance is the way to obtain it.
 */
public class TalveBexCollector {

    /**
     * volatile, so the double-checked test in getInstance sees a fully built object once another
     * thread has published it.
     */
    private static volatile TalveBexCollector instance = null;
    private Context mContext;
    /**
     * Filled in the constructor from R.array.summary plus the otg node; only nodes whose appendTo
     * returned true at that point stay in the list, and selectNodes and findNode search it.
     */
    private ArrayList<SummaryNode> mNodes;
    /**
     * Keys from resources and from type-0 config items; multi-value entries are stored as key plus
     * index, such as "board_thermal_thresholds0". getParam falls back to fixed defaults for keys
     * that are absent.
     */
    private HashMap<String, Integer> mNorlmalParams;
    /**
     * Taken from the beh_version resource; writeCollectFile puts it in front of mode-0 output as
     * "v<ver>t0:".
     */
    public int mCfgVer;
    private String mProductVersion;
    /**
     * Path registered under "fex_ver" in the node-path map; initParams reads an integer from it
     * and uses it in place of the resource fex version when it is nonzero.
     */
    public String fileEx;

    public int mFxVer;
    /**
     * Used only by reportSingleEvent in test mode to post a text summary of each event; while
     * null, no message is posted.
     */
    private Handler mHandler = null;


    /**
     * Cached answer for event "1908", read once in the constructor and again by isEventOpen after
     * markEid1908Dirty sets the flag below.
     */
    private boolean mEid1908IsOpen;
    private boolean mEid1908DirtyFlag;

    private report.ReportSender mReportSender;
    private report.EventReporter mEventReporter;


    /**
     * yyyy-MM-dd is zero-padded with the largest field first, so cleanOldLogs can order days by
     * plain string comparison.
     */
    public static SimpleDateFormat sDayFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Uses dots and an underscore and no colon, so the result can be part of a log file name.
     */
    public static SimpleDateFormat sFileStampFormat = new SimpleDateFormat(
            "yyyy.MM.dd_HH.mm.ss");
    public static SimpleDateFormat sEventTimeFormat = new SimpleDateFormat(
            "yyyy.MM.dd_HH:mm:ss");

    public static SimpleDateFormat sClockFormat = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat sTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd_HH:mm:ss.SSS");
    /**
     * Prints seconds with three decimals; an interval of 2500 ms becomes 2.5 and prints as
     * "2.500".
     */
    public static DecimalFormat sDbFormat = new DecimalFormat("#.000");

    public String mCmdPreFix;
    /**
     * Shared by runShell; it stays null until a service binder is found and is then reused by
     * later calls.
     */
    private static VivoDmServiceProxy sDaemonProxy = null;


    /**
     * Logical node name mapped to the first candidate path that existed when loadNodePaths ran.
     */
    private HashMap<String, String> mNodePaths;
    /**
     * Created only when the board type is "2"; otherwise it stays null.
     */
    private SummaryLogWriter mIoSummary;


    public class NodePaths {
        public String cmdDmesg = null;
        public String pmuSummary = null;
        public String configKtop = null;
        public NodePaths(Context context) {
        }
    }
    private NodePaths mPaths;

    /**
     * Destination for binary records of config items whose section is not zero (see
     * ConfigParamBuffer.flushItem).
     */
    public String mCfgPath;

    private int mCollectMode;


    /* Node types: SummaryNode, FileNode, CommandNode, StreamNode */

    public interface SummaryNode {
        public boolean appendTo(StringBuffer sb);
        public String getName(StringBuffer sb);
        public String getValue();
        public void collectOutput(StringBuffer sb);
        public void release();
    }

    /**
     * Reads the first line of one file and shapes it by an optional integer divisor or by rules
     * chosen from the node name.
     */
    public class FileNode implements SummaryNode {
        public String mPath;
        public String mName;
        /**
         * Divisor for numeric values; 0 means no division.
         */
        public int mDiv;
        /**
         * Together with mLastTime, a one-second cache used by getValue.
         */
        public String mValue;
        public long mLastTime;

        public FileNode(String path, String name) {
            this(path, name, 0);
        }

        public FileNode(String path, String name, int div) {
            mDiv = div;
            mPath = path;
            // A null name becomes "..." so the name tests in getValue and collectOutput have text
            // to work on.
            if (name == null) {
                mName = "...";
            } else {
                mName = name;
            }
            mValue = null;
            mLastTime = 0;
        }

        public void release() {
            mPath = null;
            mName = null;
        }

        @Override
        public void collectOutput(StringBuffer sb) {
            String value;
            // Names that contain "tboard", or that occur inside the listed text, read the file
            // directly on every call, skipping both the cache and the divisor and trimming rules
            // of getValue.
            if (mName.contains("tboard") || "tbat,primary_board_temp,parallel_thermal".contains(mName)) {
                value = readFirstLine(mPath);
            } else {
                value = getValue();
            }
            // A missing or empty reading becomes the placeholder " ... ," so the data row keeps
            // one cell per header name.
            if (null != value && !"".equals(value)) {
                sb.append(value + ",");
            } else {
                sb.append(" ... ,");
            }
        }

        @Override
        public String getValue() {
            long curTime = System.currentTimeMillis();
            // Rereads when the cached value is older than 1000 ms or was never read; a read at
            // time t is reused for a call at t+600 and refreshed for a call at t+1200.
            if ((curTime - mLastTime) > 1000 || (null == mValue)) {
                String value = readFirstLine(mPath);
                if (null != value) {
                    // Only one rule applies, checked in this order: divisor, colon, then name.
                    // With mDiv 1000 the text "45000" becomes "45"; text that does not parse as an
                    // int is kept raw.
                    if (mDiv != 0) {
                        try {
                            int n = Integer.parseInt(value);
                            n /= mDiv;
                            value = Integer.toString(n);
                        } catch (NumberFormatException e) {
                            VLog.d("IoSummary", "parseInt:" + e.getMessage());
                        }
                    } else if (value.contains(":")) {
                        // Keeps the text before the first colon, so "12:34" becomes "12".
                        String[] args = value.split(":");
                        value = args[0];
                    } else if (mName.equals("otg")) {
                        if (value.contains("host")) {
                            value = "1";
                        } else if (value.contains("peripheral")) {
                            value = "2";
                        } else if (value.contains("none")) {
                            value = "0";
                        }
                    } else if (mName.equals("coulomb")) {
                        // Takes the third comma field, so "a,b,37" becomes "37"; lines with fewer
                        // than three fields are kept whole.
                        String[] args = value.split(",");
                        if (args.length >= 3) {
                            value = args[2];
                        }
                    } else if (mName.contains("therm")) {
                        // Drops the last three characters, so "45123" becomes "45"; text of three
                        // characters or fewer is kept.
                        int len = value.length();
                        if (len > 3) {
                            value = value.substring(0, len - 3);
                        }
                    }
                } else {
                    // An unreadable file yields "", which is cached like any other value, so the
                    // file is tried again at most once per second.
                    value = "";
                }
                mValue = value;
                mLastTime = curTime;
                return value;
            } else {
                return mValue;
            }
        }

        @Override
        public String getName(StringBuffer sb) {
            sb.append(mName);
            return mName;
        }

        @Override
        public boolean appendTo(StringBuffer sb) {
            String value = readFirstLine(mPath);
            if (null == value) {
                return false;
            }
            if (mDiv != 0) {
                try {
                    int n = Integer.parseInt(value);
                    n /= mDiv;
                    value = Integer.toString(n);
                } catch (NumberFormatException e) {
                    VLog.d("IoSummary", "parseInt:" + e.getMessage());
                }
            } else {
                if (mName.contains("therm")) {
                    int len = value.length();
                    if (len > 3) {
                        value = value.substring(0, len - 3);
                    }
                }
            }
            sb.append(mName + ":" + value + "\n");
            return true;
        }
    }

    /**
     * Runs a command on each collectOutput call and keeps the output that becomes readable within
     * about half a second.
     */
    public class CommandNode implements SummaryNode {
        public String mCMD;
        public String[] mCMDs;
        public Process mProcess;
        public BufferedReader mReader;

        public CommandNode(String cmd) {
            mCMD = cmd;
            // Split on whitespace and passed to Runtime.exec as an argument array, so no shell
            // parses it; "cat /proc/x" becomes ["cat", "/proc/x"].
            mCMDs = cmd.split("\\s+");
        }

        @Override
        public void release() {
            mCMDs = null;
            if (null != mProcess) {
                mProcess.destroy();
                mProcess = null;
            }
            if (null != mReader) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mReader = null;
            }
        }

        @Override
        public void collectOutput(StringBuffer sb) {
            // Ends a process and reader left from an earlier call that timed out before a new
            // process is started.
            if (null != mProcess) {
                mProcess.destroy();
                mProcess = null;
            }
            if (null != mReader) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mReader = null;
            }
            try {
                // If exec fails, mProcess and mReader stay null and the wait loop below just runs
                // until it times out.
                mProcess = Runtime.getRuntime().exec(mCMDs);
                mReader = new BufferedReader(
                        new InputStreamReader(mProcess.getInputStream()), 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Polls ready() every 10 ms; the loop condition runs times++ < 50, so a timeout makes
            // 51 passes (about 510 ms) and logs 51, while data on the first pass logs 1. The sleep
            // runs even on the pass that finds data.
            boolean ready = false;
            int times = 0;
            do {
                try {
                    if (null != mReader && mReader.ready()) {
                        ready = true;
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "dump IOException !");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (times++ < 5 * 10 && !ready);
            VLog.d("IoSummary", "dump usetime = " + times);

            // If nothing became ready, the process and reader are left as they are, and release()
            // or the next call closes them.
            if (ready) {
                try {
                    // Reads only while ready() reports buffered data, so lines the command prints
                    // after that are not captured.
                    while (null != mReader && mReader.ready()) {
                        sb.append(mReader.readLine() + "\n");
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "dump IOException !");
                }
                // After a successful read the process is ended, so every call starts a fresh run
                // of the command.
                if (null != mProcess) {
                    mProcess.destroy();
                    mProcess = null;
                }
                if (null != mReader) {
                    try {
                        mReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mReader = null;
                }
            }
        }

        @Override
        public String getValue() {
            // Command output reaches callers only through collectOutput; this returns an empty
            // value.
            return "";
        }

        @Override
        public String getName(StringBuffer sb) {
            sb.append(mCMD);
            return mCMD;
        }

        @Override
        public boolean appendTo(StringBuffer sb) {
            // Returns false, so a CommandNode placed in mNodes before the constructor's filter
            // would be removed by that filter.
            return false;
        }
    }

    /**
     * Keeps one long-running process started in the constructor; each collectOutput reads up to
     * mLimit lines that are ready and writes either raw lines or one cell per line.
     */
    public class StreamNode implements SummaryNode {
        public String[] mCMDs;
        public String mJoinNames;
        public Process mProcess;
        public BufferedReader mReader;
        public int mLimit;  // dump limit
        public String mPattern;
        /**
         * -1 writes raw nonblank lines with no cells; a value from 1 up to the field count picks
         * that whitespace-split field; 0 or a value out of range keeps the whole line; the command
         * "top" uses its own parsing.
         */
        public int mCol;
        public String[] mItems;

        public StreamNode(String cmd, String matcher, int limit, int column) {
            mCMDs = cmd.split("\\s+");
            mPattern = matcher;
            mLimit = limit;
            mCol = column;
            // Header names repeat the command word with a counter: limit 3 with command "top"
            // gives "top1,top2,top3,", and a limit of 1 or less gives "top,". The counter stops at
            // 16 to match the cap on mItems below.
            if (mLimit > 1) {
                mJoinNames = "";
                for (int i = 1; i <= mLimit && i <= 16; i++) {
                    mJoinNames = mJoinNames + mCMDs[0] + i + ",";
                }
            } else {
                mJoinNames = mCMDs[0] + ",";
            }

            // The cap of 16 applies to mItems; mJoinNames above stops at 16 names as well.
            if (mLimit > 16) {
                mLimit = 16;
            }

            // mItems is not cleared between calls, so a slot that a later call does not refill
            // still holds the line from an earlier call.
            mItems = new String[mLimit];
            try {
                // The process is started only here and collectOutput does not restart it; release
                // ends it. If exec fails the reader stays null and collectOutput reads nothing.
                mProcess = Runtime.getRuntime().exec(mCMDs);
                mReader = new BufferedReader(
                        new InputStreamReader(mProcess.getInputStream()), 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void release() {
            mCMDs = null;
            mPattern = null;
            mLimit = 0;
            mCol = 0;
            mItems = null;
            mJoinNames = null;
            if (null != mProcess) {
                mProcess.destroy();
                mProcess = null;
            }
            if (null != mReader) {
                try {
                    mReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mReader = null;
            }
        }

        @Override
        public void collectOutput(StringBuffer sb) {
            boolean hasMatch = true;
            try {
                // Stops at the first moment the reader has nothing buffered, so fewer than mLimit
                // slots may be filled on a call.
                for (int i = 0; i < mLimit; i++) {
                    if (mReader != null && mReader.ready()) {
                        mItems[i] = mReader.readLine();
                        if (mItems[i] != null) {
                            // In raw mode every nonblank line is written as read, including lines
                            // before the pattern line.
                            if (-1 == mCol && !"".equals(mItems[i].trim())) {
                                sb.append(mItems[i] + "\n");
                            }
                            // lines up to and including the first pattern line are overwritten
                            if (hasMatch && mPattern != null) {
                                if (mItems[i].contains(mPattern)) {
                                    hasMatch = false;
                                }
                                i--;
                            }
                        }
                    } else {
                        break;
                    }
                }
            } catch (IOException e) {
                VLog.d("IoSummary", "read IOException!");
            }

            // Raw mode has already written its output during reading.
            if (-1 == mCol) {
                return;
            }
            for (int i = 0; i < mLimit; i++) {
                // Empty or null slots write " ... ," so the row still has one cell per name from
                // getName.
                if (mItems[i] == null || mItems[i].length() <= 0) {
                    sb.append(" ... ,");
                    continue;
                }
                String[] args = mItems[i].split("\\s+");
                int length = args.length;
                // top rows are read by position: on a version string containing "7." the CPU
                // column is field 5 (or 6 when field 5 has no "%"), otherwise field 3 (or 4). The
                // percent is followed by the last field, or the last two when the row is long
                // enough, and the length limit is one higher when the percent sits one column
                // later. The row "123 root 20 3% S 10 5 fg sh" has 9 fields and gives "3%|sh|,".
                if (mCMDs[0].equals("top") && (length > 6)) {
                    if (DeviceInfo.getAndroidVersion().contains("7.")) {
                        int k;
                        if (args[5].contains("%")) {
                            sb.append(args[5] + "|");
                            if (length > 11) {
                                k = length - 2;
                                sb.append(args[k] + "|" + args[k + 1] + ",");
                            } else {
                                k = length - 1;
                                sb.append(args[k] + "|,");
                            }

                        } else {
                            sb.append(args[6] + "|");
                            if (length > 12) {
                                k = length - 2;
                                sb.append(args[k] + "|" + args[k + 1] + ",");
                            } else {
                                k = length - 1;
                                sb.append(args[k] + "|,");
                            }
                        }
                    } else {
                        int k;
                        if (args[3].contains("%")) {
                            sb.append(args[3] + "|");
                            if (length > 9) {
                                k = length - 2;
                                sb.append(args[k] + "|" + args[k + 1] + ",");
                            } else {
                                k = length - 1;
                                sb.append(args[k] + "|,");
                            }
                        } else {
                            sb.append(args[4] + "|");
                            if (length > 10) {
                                k = length - 2;
                                sb.append(args[k] + "|" + args[k + 1] + ",");
                            } else {
                                k = length - 1;
                                sb.append(args[k] + "|,");
                            }
                        }
                    }
                } else if (mCol > 0 && mCol < length) {
                    sb.append(args[mCol] + ",");
                } else {
                    sb.append(mItems[i] + ",");
                }
            }
        }

        @Override
        public String getValue() {
            return "";
        }

        @Override
        public String getName(StringBuffer sb) {
            sb.append(mJoinNames);
            return mJoinNames;
        }

        @Override
        public boolean appendTo(StringBuffer sb) {
            return false;
        }
    }


    /**
     * Builds one config item at a time in a 20 KB buffer: a 30-byte header area, then the item
     * name bytes, then the values. When the item is complete, section-0 items go into the
     * parameter map and other sections are written as a binary record to mCfgPath.
     */
    public class ConfigParamBuffer {
        public boolean valid;
        public boolean complete;
        public byte type;
        /**
         * A byte-sized sum that starts at the type and adds every value byte; compound assignment
         * to a byte keeps only the low 8 bits, so the sum wraps at 256.
         */
        public byte checksum;
        /**
         * columns, rows and cols multiply to the number of values expected; each is 1 unless an
         * array header sets it.
         */
        public int columns;
        public int rows;
        public int cols;
        public int headersize;
        public int namesize;
        public int buffpos;
        public int buffsize;
        public ByteBuffer buffer = ByteBuffer. allocate(20*1024);

        /**
         * Marks the buffer valid and empty; parseItem calls this, so starting a new item discards
         * any unfinished one.
         */
        public void reset() {
            valid = true;
            complete = false;
            type = 0;
            checksum = 0;
            columns = 1;
            rows = 1;
            cols = 1;
            headersize = 0;
            namesize = 0;
            buffpos = 0;
            buffsize = 0;
            buffer.clear();
        }

        /**
         * single=true parses the content as one value and finishes the item at once; single=false
         * reads array dimensions from the content and leaves the values to later putArray calls.
         */
        public void parseItem(boolean single, boolean ishex, byte type, String name, String content) {
            if (DeviceInfo.debug) {
                VLog.d("IoSummary", "CP: single=" + single + ", type=" + type + ", name=" + name + ", content=" + content);
            }
            // A missing name or content makes the buffer invalid without resetting it, so putArray
            // calls that follow are skipped.
            if ((null == name) || (content == null)) {
                valid = false;
                return;
            }
            reset();
            this.type = type;
            checksum = type;

            byte[] byteName = name.getBytes();
            // Strips parentheses, so "(3 4)" becomes "3 4".
            String trims = content.replaceAll("\\(|\\)", "");
            headersize = 30;
            namesize = byteName.length;
            // The name starts at offset 30, leaving room for the header that flushItem writes
            // later.
            buffer.position(headersize);
            buffer.put(byteName);
            buffpos = buffer.position();

            try {
                if (single) {
                    // Parsed in base 10 for every single tag; when ishex is set only the low 8
                    // bits are stored, so 300 is kept as 44.
                    int value = Integer.parseInt(trims);
                    if (ishex) {
                        buffer.put((byte) value);
                        buffsize = 1;
                        checksum += value & 255;
                    } else {
                        buffer.putInt(value);
                        buffsize = 4;
                        // An int adds all four of its bytes to the sum; 258 (0x102) adds 2 + 1 =
                        // 3.
                        checksum += (value & 255) + (value >> 8 & 255) + (value >> 16 & 255) + (value >> 24 & 255);
                    }
                    // The write position must equal 30 + name length + value size before the item
                    // is flushed.
                    if ((headersize + namesize + buffsize) == buffer.position()) {
                        complete = true;
                        flushItem(ishex, headersize + namesize + buffsize, buffsize);
                    } else {
                        valid = false;
                        VLog.e("IoSummary", "CP size check error : " + content);
                    }
                } else {
                    String[] args = trims.split("\\s+");
                    int length = args.length;
                    // Three numbers set columns, rows and cols; two set rows and cols and leave
                    // columns at 1. "(2 3 4)" expects 24 values, delivered as 6 putArray rows of
                    // 4.
                    if (length >= 3) {
                        columns = Integer.parseInt(args[0]);
                        rows = Integer.parseInt(args[1]);
                        cols = Integer.parseInt(args[2]);
                    } else if (length == 2) {
                        rows = Integer.parseInt(args[0]);
                        cols = Integer.parseInt(args[1]);
                    } else {
                        valid = false;
                        VLog.e("IoSummary", "CP format error : " + content);
                    }
                }
            } catch (NumberFormatException e) {
                valid = false;
                VLog.e("IoSummary", "CP format error : " + e.getMessage());
            }
        }

        /**
         * Adds one row of cols values; the item is complete when the value bytes reach
         * columns*rows*cols times the size of one value.
         */
        public void putArray(boolean ishex, String data) {
            if (DeviceInfo.debug) {
                VLog.d("IoSummary", "CP put: ishex=" + ishex + ", content=" + data);
            }
            // After an item is complete or invalid, further array rows are dropped until the next
            // parseItem.
            if (complete || !valid || (null == data)) {
                VLog.e("IoSummary", "CP put skip!");
                return;
            }
            int datenums;
            String[] args = data.replaceAll("\\(|\\)", "").split("\\s+");
            if (ishex) {
                datenums = 1;
            } else {
                datenums = 4;
            }
            // A row with fewer than cols tokens, or too little space left in the buffer,
            // invalidates the whole item; tokens beyond cols are ignored.
            if (cols > args.length || (buffer.remaining() < cols * datenums)) {
                valid = false;
                VLog.e("IoSummary", "CP put:" + data + ", is no match column=" + cols);
                return;
            }
            try {
                for (int i = 0; i < cols; i++) {
                    if (!ishex) {
                        // 4 bytes per int value; the hex branch below adds 1 byte per value.
                        buffsize += datenums;
                        int value = Integer.parseInt(args[i]);
                        buffer.putInt(value);
                        checksum += (value & 255) + (value >> 8 & 255) + (value >> 16 & 255) + (value >> 24 & 255);
                    } else {
                        buffsize++;
                        // Hex rows are base 16, so "ff" is stored as the single byte 255.
                        int value = Integer.parseInt(args[i], 16);
                        buffer.put((byte) value);
                        checksum += value & 255;
                    }
                }
                // With rows 2 and cols 3 as ints, 24 value bytes are needed, so the second row
                // completes the item.
                if ((headersize + namesize + buffsize) == buffer.position()
                        && buffsize == columns * rows * cols * datenums) {
                    complete = true;
                    flushItem(ishex, headersize + namesize + buffsize, datenums);
                }
            } catch (Exception e) {
                valid = false;
                VLog.e("IoSummary", "CP put format error : " + e.getMessage());
            }
        }

        /**
         * Does nothing unless the item is complete, valid and holds exactly columns*rows*cols
         * values of typesize bytes.
         */
        public void flushItem(boolean ishex, int position, int typesize) {
            int size = columns * rows * cols;
            if (!complete || !valid || buffsize != size * typesize) {
                return;
            }
            // Section 0 reads the name back from offset 30 and the values right after it; hex
            // bytes are read unsigned through & 255 before being stored in the map.
            if (this.type == 0) {
                byte[] bytes = new byte[namesize];
                buffer.position(headersize);
                buffer.get(bytes, 0, namesize);
                String parameter = new String(bytes);
                int[] values = new int[size];
                for (int i  = 0; i < size; i++) {
                    values[i] = ishex ? (buffer.get() & 255) : buffer.getInt();
                }
                // One value is stored under the name itself; several are stored as name0, name1
                // and so on.
                setParams(parameter, values);
            } else {
                // The header fills the first 30 bytes exactly: type and checksum bytes plus seven
                // 4-byte ints, matching headersize.
                buffer.position(0);
                if (ishex) {
                    // The high bit marks hex records, so section 2 in hex is written as 0x82.
                    buffer.put((byte)((byte) 0x80 | type));
                } else {
                    buffer.put(type);
                }
                buffer.put(checksum);
                buffer.putInt(columns);
                buffer.putInt(rows);
                buffer.putInt(cols);
                buffer.putInt(headersize);
                buffer.putInt(namesize);
                buffer.putInt(buffpos);
                buffer.putInt(buffsize);
                if (DeviceInfo.debug) {
                    VLog.d("IoSummary", "CP transfer: total=" + position + ", buffsize=" + buffsize);
                }
                byte[] bytes = buffer.array();
                // writeBytesFile opens the file without append, so mCfgPath holds only the last
                // record flushed.
                writeBytesFile(mCfgPath, bytes, position);
            }
        }
    }

    /**
     * Writes each line to a main log and a backup copy that share the name
     * prefix_timestamp.suffix, and creates both files again when the main one disappears, up to
     * five creations in all.
     */
    public class SummaryLogWriter {
        private String name;   // file name prefix
        private String suffix;   // file suffix
        private boolean columnFlag;   // first written line is kept as the column header
        private OutputStream stream;
        private OutputStream fileBak;
        private String path;
        private String folder;
        private String pathBak;
        private String folderBak;
        private boolean isEnabled;
        /**
         * Counts creation attempts made while storage was mounted and had room; creations 1 to 5
         * proceed, and the sixth disables the writer.
         */
        private int crtCount;
        /**
         * Header text kept so it can be written again at the top of a recreated file.
         */
        private String column;

        public SummaryLogWriter(String saveName, String saveType) {
            this(saveName, saveType, false);
        }

        public SummaryLogWriter(String saveName, String saveType, boolean usingCol) {
            if (DeviceInfo.debug) {
                VLog.d("IoSummary", "SaveSummary new");
            }
            crtCount = 0;

            // prefix of name + '_' + date_time
            name = saveName;
            // file type
            suffix = saveType;
            // keep the first line as column header
            columnFlag = usingCol;
            column  = null;
            createFiles();
        }

        /**
         * Closes the current streams before opening new ones; it needs external storage mounted
         * and at least 500 MB free, otherwise the writer is disabled.
         */
        public void createFiles() {
            if (DeviceInfo.debug) {
                VLog.d("IoSummary", name + " init");
            }
            closeStreams();

            // Bytes to whole megabytes by integer division; 524,288,000 free bytes is exactly 500
            // MB and passes the check.
            long availMb = availableSize() / (1024 * 1024);  //1M

            if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && (availMb >= 500)) {
                // Internal storage uses /data on the "mtk" platform and /data/syslog elsewhere;
                // otherwise the external storage root is used.
                if (DeviceInfo.isInternalStorage()) {
                    if ("mtk".equals(DeviceInfo.getPlatform())) {
                        folder = "/data";
                    } else {
                        folder = "/data/syslog";
                    }
                } else {
                    folder = Environment.getExternalStorageDirectory().getPath();
                }

                if ("mtk".equals(DeviceInfo.getPlatform())) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        folder += "/debuglogger/";
                    } else {
                        folder += "/mtklog/";
                    }
                } else {
                    folder += "/bbklog/";
                }
                VLog.d("IoSummary", " getExternalStorageDirectory : " + folder);
                File file = new File(folder);
                // mkdir creates one level only and its result is not checked; a failure shows up
                // as an exception when the files are created below.
                if (!file.exists()) {
                    file.mkdir();
                }
                folder += "power_log/";
                File file2 = new File(folder);
                if (!file2.exists()) {
                    file2.mkdir();
                }

                // The backup folder is fixed and does not depend on the main folder chosen above.
                folderBak = "/sdcard/fuel_log/";
                File file3 = new File(folderBak);
                if (!file3.exists()) {
                    file3.mkdir();
                }

                // Both files get the same base name, so a main log and its backup can be paired.
                String strBaseName = name + "_" + sFileStampFormat.format(new Date());
                path = folder + strBaseName;
                pathBak = folderBak + strBaseName;

                if (suffix != null) {
                    path += "." + suffix;
                    pathBak += "." + suffix;
                } else {
                    path += ".csv";
                    pathBak += ".csv";
                }

                if (crtCount++ < 5) {
                    isEnabled = true;
                    try {
                        file = new File(path);
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                        stream = new FileOutputStream(path);

                        // add log file backup:
                        file3 = new File(pathBak);
                        if (!file3.exists()) {
                            file3.createNewFile();
                        }
                        fileBak = new FileOutputStream(pathBak);
                        if (DeviceInfo.debug) {
                            VLog.d("IoSummary", name + " create");
                        }
                    } catch (Exception e) {
                        closeStreams();
                        stream = null;
                        fileBak = null;
                        VLog.d("IoSummary", name + " create fail! : " + e.getMessage());
                    }
                } else {
                    isEnabled = false;
                }
            } else {
                isEnabled = false;
            }
        }

        public void closeStreams() {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                if (fileBak != null) {
                    // save log backup
                    fileBak.close();
                    fileBak = null;
                }
            } catch (Exception e) {
                VLog.d("IoSummary", name + " close fail!");
            }
        }

        /*
         * Appends a line to the log and its backup; if the log file is gone,
         * the files are created again and the column header is written first.
         */
        public void writeLine(String content) {
            // The first line ever passed in is kept as the header even if the writer is disabled;
            // clearing the flag stops later lines from replacing it.
            if (columnFlag) {
                columnFlag = false;
                column = content;
            }
            if (isEnabled) {
                try {
                    String writes;
                    // Only the main file is checked. If it was deleted, new files are made and the
                    // header goes first, so header "time,vbat," and content "12:00:00,3900," are
                    // written as two lines.
                    if (!fileExists(path)) {
                        VLog.d("IoSummary", name + " new creat!");
                        createFiles();
                        writes = (column != null ? column + "\n" : "") + content + "\n";
                    } else {
                        writes = content + "\n";
                    }
                    if (stream != null) {
                        stream.write(writes.getBytes());
                    } else {
                        VLog.d("IoSummary", name + "not open file, save fail!");
                    }
                    if (fileBak != null) {
                        fileBak.write(writes.getBytes());
                    } else {
                        VLog.d("IoSummary", name + "not open filebak, save fail!");
                    }
                } catch (Exception e) {
                    VLog.d("IoSummary", name + " save fail!");
                }
            }
        }

        /**
         * Free bytes on external storage; any failure returns 0, which makes createFiles disable
         * the writer.
         */
        public long availableSize() {
            long avail;
            try {
                StatFs fs = new StatFs(
                        Environment.getExternalStorageDirectory().getPath());
                long blockSize = fs.getBlockSizeLong();
                long availBlocks = fs.getAvailableBlocksLong();
                avail = blockSize * availBlocks;
            } catch (Exception e) {
                avail = 0;
                VLog.d("IoSummary", "get storage Available size fail!");
            }

            return avail;
        }
    }

    /*
     * Main frame.
     */
    private TalveBexCollector(Context context) {
        // Order matters: DeviceInfo.init runs before the DeviceInfo queries below, nodes are
        // filtered before use, the node-path map is loaded before mCfgPath and fileEx are looked
        // up, and initParams runs last because it reads fileEx.
        mContext = context;
        DeviceInfo.init();
        // Build flag "0" selects a plain "echo " prefix; any other value selects the fixed string
        // below.
        if (DeviceInfo.getBuildFlag().equals("0")) {
            mCmdPreFix = "echo ";
        } else {
            mCmdPreFix =
            "PbB2GLj70O1xhropvltMo5MAfSXmt0PE6hgqd5CDoiQ/5+1TlIA6lWgl1nAWgsJjGNQD55iSmn3gjHor/kSeTxBvr3/i2ZRBQ"
            + "u0US6AFvIjzh9zih6YlxehpUoIYi9lrjxG0Vwo8Jl62hwYLSqLfAsyt/vHqBjcfx/WOQSqOnRE4NfP/nKLlxsVuFjsAlp"
            + "+l3BXIrpOCI+6Y4FZWWEl+XXbjnrAKvMcmcK5sBDfK+SYe9SWQpQbpE6418lbp+PFVhy177RCCJOtmHRlzVVisgso8WZDY"
            + "hmxcKQ80I+JTLd0VQbJvY5qCWH88SjAXpEb3vc/vOE64Vnfu9nalHbo7iQ==?";
        }

        mNodes = new ArrayList<SummaryNode>();
        String[] array;

        array = context.getResources().getStringArray(R.array.summary);
        buildNodes(array, mNodes);
        // The otg node is added whether or not a path exists and then goes through the same
        // filter; readFirstLine returns null for a null path, so a missing path removes it.
        FileNode otgNode = new FileNode(DeviceInfo.getOtgPath(), "otg");
        mNodes.add(otgNode);
        StringBuffer sb = new StringBuffer();
        // appendTo reads each file once; the iterator's remove is used so removal during the loop
        // does not raise ConcurrentModificationException. The text collected in sb is not used.
        for (Iterator<SummaryNode> it = mNodes.iterator(); it.hasNext();) {
            if (!it.next().appendTo(sb)) {
                it.remove();
            }
        }

        // Each entry is "name,path1,path2,..."; see loadNodePaths.
        array = context.getResources().getStringArray(R.array.nodes);
        loadNodePaths(array);

        mCfgPath = getNodePath("config");
        fileEx = getNodePath("fex_ver");

        if (DeviceInfo.getBoardType().equals("2")) {
            mCollectMode = 0;
            mIoSummary = new SummaryLogWriter("fuel_bigdata", "txt");
        }
        mPaths = new NodePaths(context);
        mReportSender = report.ReportSender.getInstance(context);
        mEventReporter = report.EventReporter.getInstance(context);
        mEid1908DirtyFlag = false;
        // The switch is read once here; later changes are picked up only after markEid1908Dirty.
        mEid1908IsOpen = mEventReporter.isEventEnabled("1908");
        initParams();
    }

    /**
     * Declare the parameter items used in the program,
     * first declare the default parameter items in the project,
     * and then get the configuration data from the CP, you can replace the default data.
     */
    private void initParams() {
        // Resource defaults are loaded first, then the fex version file, then provider config
        // later on the handler, so each later source overrides the earlier one.
        mNorlmalParams = new HashMap<String, Integer>();
        int defVal ;
        defVal = mContext.getResources().getInteger(R.integer.beh_version);
        mCfgVer = defVal;
        defVal = mContext.getResources().getInteger(R.integer.fex_version);
        mFxVer = defVal;
        // readIntFromFile returns 0 for a null path, a missing file or non-numeric text, so 0
        // means keep the resource value.
        defVal = readIntFromFile(fileEx);
        if (defVal != 0) {
            mFxVer = defVal;
        }

        defVal = mContext.getResources().getInteger(R.integer.pw_standby_capacity);
        mNorlmalParams.put("pw_standby_capacity", defVal);

        defVal = mContext.getResources().getInteger(R.integer.pw_standby_seconds);
        mNorlmalParams.put("pw_standby_seconds", defVal);

        defVal = mContext.getResources().getInteger(R.integer.pw_drop_levels);
        mNorlmalParams.put("pw_drop_levels", defVal);

        defVal = mContext.getResources().getInteger(R.integer.vddmin_seconds);
        mNorlmalParams.put("vddmin_seconds", defVal);

        defVal = mContext.getResources().getInteger(R.integer.fcc_too_low);
        mNorlmalParams.put("fcc_too_low", defVal);

        defVal = mContext.getResources().getInteger(R.integer.sf_shutdown_vbat);
        mNorlmalParams.put("sf_shutdown_vbat", defVal);

        defVal = mContext.getResources().getInteger(R.integer.hw_shutdown_vbat);
        mNorlmalParams.put("hw_shutdown_vbat", defVal);

        defVal = mContext.getResources().getInteger(R.integer.full_drop_seconds);
        mNorlmalParams.put("full_drop_seconds", defVal);

        defVal = mContext.getResources().getInteger(R.integer.low_drop_seconds);
        mNorlmalParams.put("low_drop_seconds", defVal);

        defVal = mContext.getResources().getInteger(R.integer.plug_interval_seconds);
        mNorlmalParams.put("plug_interval_seconds", defVal);

        defVal = mContext.getResources().getInteger(R.integer.unconditional_report);
        mNorlmalParams.put("unconditional_report", defVal);

        defVal = mContext.getResources().getInteger(R.integer.uspace_cycle);
        mNorlmalParams.put("uspace_cycle", defVal);

        // Array entries become indexed keys; three entries give board_thermal_thresholds0 to
        // board_thermal_thresholds2.
        int[] array = mContext.getResources().getIntArray(R.array.board_thermal_thresholds);
        for (int i = 0; i < array.length; i++) {
            int value = array[i];
            mNorlmalParams.put("board_thermal_thresholds" + i, value);
        }

        if (DeviceInfo.debug) {
            for (String key:mNorlmalParams.keySet()) {
                VLog.d("IoSummary", key + ":" + mNorlmalParams.get(key));
            }
        }
        // The handler is bound to the current thread's Looper, so config overrides arrive after
        // the constructor returns; new Handler() throws if the thread has no Looper.
        loadCustomConfigAsync();
    }

    /**
     * Only the context from the first call is kept; contexts passed later are ignored.
     */
    public static TalveBexCollector getInstance(Context context) {
        if (instance == null) {
            synchronized (TalveBexCollector.class) {
                if (instance == null) {
                    instance = new TalveBexCollector(context);
                }
            }
        }
        return instance;
    }

    /**
     * For "config,/a,/b" where only /b exists, config maps to /b; if no candidate exists the name
     * is left out and getNodePath returns null. A repeated name replaces the earlier mapping.
     */
    private void loadNodePaths(String[] sourceArray) {
        mNodePaths = new HashMap<String, String>();
        for (String item: sourceArray) {
            String[] args = item.split(",");
            if (args.length > 1) {
                for (int i = 1; i < args.length; i++) {
                    if (fileExists(args[i])) {
                        mNodePaths.put(args[0], args[i]);
                        break;
                    }
                }
            } else {
                VLog.d("IoSummary", "nodes args err : " + item);
            }
        }
    }

    /**
     * 0 is returned both for a file that holds 0 and for any failure, so callers cannot tell the
     * two apart.
     */
    public int readIntFromFile(String file) {
        String str = readFirstLine(file);
        if (str != null) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                VLog.d("IoSummary", file + " stringToint error:" + e.getMessage());
            }
        }

        return 0;
    }

    /**
     * Reads at most 1024 bytes; lines up to the one containing TGTASK are skipped, then rows are
     * counted (blank and short rows too) until lines+1 rows have been seen, so lines=2 looks at 3
     * rows. Rows with more than 9 fields give fields 2, 9 and 3.
     */
    public String readKtopData(int lines, boolean hasTitle) {
        // Reads the task rows that follow the TGTASK header line in /sys/rsc/ktop.
        StringBuilder sBuffer = new StringBuilder("");
        int startRead = 1;
        int readCount;

        String[] snap = null;
        try {
            FileInputStream fin = new FileInputStream("/sys/rsc/ktop");
            try {
                int cursize = fin.available();
                // Rows beyond the first 1024 bytes are never seen.
                if (cursize > 1024) {
                    cursize = 1024;
                }
                if (cursize > 0) {
                    byte[] buff = new byte[cursize];
                    fin.read(buff);
                    String strBuf = new String(buff);
                    snap = strBuf.split("\n");
                }
            } catch (IOException e) {
                VLog.d("IoSummary", "read ktop ex :" + e.getMessage());
            } finally {
                try {
                    fin.close();
                } catch (Exception e) {
                    VLog.d("IoSummary", "Exception： " + e.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            VLog.d("IoSummary", "read ktop fail:" + e.getMessage());
        }

        if (null != snap) {
            String[] args;
            readCount = 0;
            int i = 0;
            do {
                if (startRead != 0) {
                    if (snap[i].contains("TGTASK")) {
                        startRead = 0;
                    }
                } else {
                    if (snap[i].length() > 0) {
                        args = snap[i].split("\\s+");
                        if (args.length > 9) {
                            // The title row is written as "12.5=,=cmd|100=,=" so readKtopTriple
                            // can split it; later rows are written as "12.5%|cmd|100,".
                            if (readCount == 0 && hasTitle) {
                                sBuffer.append(args[2]);
                                sBuffer.append("=,=");
                                sBuffer.append(args[9]);
                                sBuffer.append("|");
                                sBuffer.append(args[3]);
                                sBuffer.append("=,=");
                            } else {
                                sBuffer.append(args[2]);
                                sBuffer.append("%|");
                                sBuffer.append(args[9]);
                                sBuffer.append("|");
                                sBuffer.append(args[3]);
                                sBuffer.append(",");
                            }
                        }
                    }
                    readCount++;
                }
            } while (i++ < snap.length - 1 && readCount <= lines);
        }

        return sBuffer.toString();
    }

    /**
     * "12.5=,=cmd|100=,=3.0%|sh|20," splits into "12.5", "cmd|100" and the remaining rows. split
     * drops trailing empty strings, so a title row alone gives two parts and goes to the else
     * branch, which puts the first part in triple[2]; with no title row the whole text goes to
     * triple[2].
     */
    public String[] readKtopTriple(int length) {
        String[] item;
        String[] triple = new String[3];
        item = readKtopData(length, true).split("=,=");
        if (item.length >= 3) {
            triple[0] = item[0];
            triple[1] = item[1];
            triple[2] = item[2];
        } else {
            triple[0] = "";
            triple[1] = "";
            triple[2] = item[0];
        }
        return triple;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * A one-element array is stored under key; a longer one under key0, key1 and so on, matching
     * the indexed keys that initParams and getParam use.
     */
    public void setParams(String key, int[] value) {
        if (DeviceInfo.debug) {
            String params = key + ":";
            for (int i = 0; i < value.length; i++) {
                params += value[i] + " ";
            }
            VLog.d("IoSummary", "setParams --- " + params);
        }

        if (mNorlmalParams != null) {
            int size = value.length;
            if (size == 1) {
                mNorlmalParams.put(key, value[0]);
            } else {
                for (int i = 0; i < size; i++) {
                    mNorlmalParams.put(key + i, value[i]);
                }
            }
        } else {
            VLog.d("IoSummary", "mNorlmalParams is null, setParams skip!");
        }
    }

    /**
     * Makes the next isEventOpen("1908") query the reporter again instead of using the cached
     * answer.
     */
    public void markEid1908Dirty() {
        mEid1908DirtyFlag = true;
    }

    /**
     * Runs at most once per day if the caller passes the returned day back as lastDay: an equal or
     * later lastDay returns at once. With lastDay "1970-01-01" it uploads files from
     * /data/vlog/1501/ modified before today; otherwise it uploads the files modified on lastDay.
     */
    public String cleanOldLogs(String lastDay) {
        // Make sure the daily collection is executed only once
        String nowDay =
        sDayFormat.format(Long.valueOf(System.currentTimeMillis()));
        if (nowDay.compareTo(lastDay) <= 0) {
            return lastDay;
        }

        File clearDir = new File("/data/vlog/1501/");
        if (!clearDir.exists() || !clearDir.isDirectory()) {
            // A missing or empty folder still returns today, so the day counts as done.
            return nowDay;
        }

        int byteRead;
        File[] clearList = clearDir.listFiles();
        if (null == clearList || clearList.length <= 0) {
            VLog.d("IoSummary", "dir is empty");
            return nowDay;
        }
        for (File clearFile : clearList) {
            if (clearFile.isFile()) {
                long modified = clearFile.lastModified();
                String modifyDay =
                sDayFormat.format(Long.valueOf(modified));
                if (("1970-01-01".equals(lastDay) && modifyDay.compareTo(nowDay) < 0)
                || (modifyDay.compareTo(lastDay) == 0)) {
                    try {
                        FileInputStream fin = new FileInputStream(clearFile);
                        // The buffer is sized by available() and filled with one read call; the
                        // bytes and the file name go out as one data event.
                        byteRead = fin.available();
                        byte[] buff = new byte[byteRead];
                        fin.read(buff);
                        fin.close();
                        EventTransferProxy.dataEvent("A499", "A499|10009",
                        clearFile.getName(), buff, byteRead);
                    } catch (Exception e) {
                        VLog.d("IoSummary", "Exception: " + e.getMessage());
                    }
                }
            }
        }

        return nowDay;
    }

    /**
     * Replaces the file contents with the first buffLength bytes; null bytes leave the file empty,
     * since the stream is opened without append.
     */
    public void writeBytesFile(String path, byte[] bytes, int buffLength) {
        OutputStream fs = null;
        try {
            fs = new FileOutputStream(path);
            if (null != bytes) {
                fs.write(bytes, 0, buffLength);
            }
        } catch (IOException e) {
            String msg = "write file fail:" + e.getMessage();
            VLog.d("IoSummary", msg);
        } finally {
            if (null != fs) {
                try {
                    fs.close();
                } catch (IOException e) {
                    VLog.d("IoSummary", "closeFile error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Opens in append mode, so content is added to the end of the file.
     */
    public void writeTextFile(String path, String content) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(path, true)));
            bw.write(content);
        } catch (Exception e) {
            VLog.d("IoSummary", "writeFile error:" + e.getMessage());
        } finally {
            if (null != bw) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    VLog.d("IoSummary", "closeFile error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Both branches go through runShell, so nothing happens when the daemon service is not
     * available; outside secure mode the path gets "chmod -R 777".
     */
    public void chmodRecursive(String command) {
        if (DeviceInfo.isSecureMode()) {
            runShell("NV/pfie+0qF0QpSz2znpixt7WeoA0LuTBe3hommqtowrIHcD9j877pu41QgIhkhPfkWRx2B+fWoIiiNJVGbMTiK63"
            + "YSS67CnBW1x2/aD/yn41lA8QmMv4ZLrgNgIVY0/gH7u3bnLn++cCu0u3K/ub/hXY1krubUOiuVw8pxXX8"
            + "PfaUDHk+fO109G2yQVZK6pDpGfOmAV8e7Pwbi+jtTw+dDubOp8+Dvh9v1IjGzQm8jon9goykYjP0D8PpGc"
            + "9dI2ccNtKKO3c0RFjfXVaowtOSc7KBkpFHQr/JCYR/RzieidlptgfXj5TXbU20a6ixwzojfoV0sE9weYfj"
            + "sOsbhsrw==?" + command);
        } else {
            runShell("chmod -R 777 " + command);
        }
    }

    /**
     * Does nothing when the module log folder cannot be made. extype is major*100 + sub, so 3 and
     * 2 give 302. Entries are added after extype and can replace it, while moduleid, otime, times
     * and osysversion are added after the entries and replace any entry with the same key.
     */
    public void collectCloud(int bMajorID, int bSubID, HashMap<String, String> entries) {
        String fullHash;
        ArrayList<String> extraFiles = new ArrayList<>();
        String appID  = "00048|012";
        String dirSub = app.logfile.FileUtils.createModuleLogDir(mContext);
        if (TextUtils.isEmpty(dirSub)) {
            return;
        }
        if (DeviceInfo.debug) {
            VLog.d("IoSummary", "collectCloud module:" + bMajorID
            + ", eventId:00048|012, type:" + bSubID);
        }

        try {
            JSONObject paramObj = new JSONObject();
            int crtType = bMajorID * 100 + bSubID;
            paramObj.put("extype", crtType);
            if (entries != null) {
                for (String key: entries.keySet()) {
                    paramObj.put(key, entries.get(key));
                    if (DeviceInfo.debug) {
                        VLog.d("IoSummary", key + "=" + entries.get(key));
                    }
                }
            }
            paramObj.put("moduleid", 2800);
            paramObj.put("otime", System.currentTimeMillis());
            paramObj.put("times", 1);
            paramObj.put("osysversion", DeviceInfo.getOsVersion());
            mProductVersion = DeviceInfo.getSystemProperty("ro.vivo.product.version", "unknown");
            fullHash = report.Hasher.hash(DeviceInfo.getBrand()
                       + mProductVersion
                       + mContext.getPackageName()
                       + DeviceInfo.getAppVersion(mContext)
                       + crtType);

            String eventTagPath = app.logfile.FileUtils.collectAndZipLogs(mContext);

            VLog.d("IoSummary", "extype =" + crtType
                    + ",fullhash=" + fullHash
                    + ",logPath =" + eventTagPath);

            // The message is built and old zips are trimmed even when the check below stops the
            // send.
            extraFiles.add(report.ReportSender.buildMessage(appID, paramObj, fullHash, eventTagPath));

            try {
                app.logfile.FileUtils.trimOldZipFiles(dirSub);
            } catch (Exception e) {
                VLog.e("IoSummary", "deleteSurplusFiles error " + e.toString());
            }

            // Sending needs DeviceInfo.enabled or the parameter unconditional_report set to 1.
            if (DeviceInfo.enabled || getParam("unconditional_report") == 1) {
                VLog.d("IoSummary", "sendData");
                mReportSender.send(2800, extraFiles);
            }

        } catch (Exception e) {
            VLog.d("IoSummary", "sendData fail : " + e.getMessage());

        }
    }

    /**
     * Two separate paths: the 1908 reporter when its switch is open, and the single-event
     * transfer, both gated on DeviceInfo.enabled or unconditional_report == 1. The caller's params
     * map is changed: tab_type may be added and uuid is always added.
     */
    public void reportSingleEvent(String eventId, long lastTime, long now,
    HashMap<String, String> params) {
        String reportId = eventId;
        if (mEid1908IsOpen && (
        DeviceInfo.enabled || getParam("unconditional_report") == 1)) {
            // These ids are sent as "1908_0" with the original id in tab_type; tab_type stays in
            // params, so the second path sends it too.
            switch (eventId) {
                case "1908_1":
                case "1908_2":
                case "1908_3_":
                case "1908_3":
                case "1908_4":
                    params.put("tab_type", eventId);
                    mEventReporter.reportEvent("1908",
                    "1908_0", lastTime, now, 0L, 1, params);
                    break;
                default:
                    mEventReporter.reportEvent("1908",
                    eventId, lastTime, now, 0L, 1, params);
            }
        }

        if (DeviceInfo.enabled || getParam("unconditional_report") == 1) {
            // Known 1908 ids are turned into report ids; other ids pass through unchanged.
            reportId = calcReportId(eventId);
            VLog.d("IoSummary", "vcode singleEvent : " + reportId);
            if (BigdataTest.isTestMode && mHandler != null) {
                StringBuffer sb = new StringBuffer();
                sb.append(sEventTimeFormat.format(Long.valueOf(now)) + ";  ");
                // Line layout: event time, then the interval in seconds; 2500 ms prints "2.500".
                sb.append(sDbFormat.format((now - lastTime) / 1000.0) + "\n");
                sb.append(reportId + "\n");
                for (String key:params.keySet()) {
                    sb.append(key + "=" + params.get(key) + ";");
                }
                Message msgDetail = mHandler.obtainMessage();
                msgDetail.obj = sb.toString() + "\n\n";
                VLog.d("IoSummary", sb.toString());
                mHandler.sendMessage(msgDetail);
            }
            // A new random uuid per call replaces any uuid key the caller set.
            params.put("uuid", UUID.randomUUID().toString());
            if (DeviceInfo.debug) {
                StringBuffer sb = new StringBuffer();
                sb.append(reportId + ",");
                for (String key : params.keySet()) {
                    sb.append(key + "," + params.get(key) + ",");
                }
                VLog.d("IoSummary", "vcode detail: " + sb.toString());
            }
            EventTransferProxy.singleEvent("A499",
                    reportId, now, now - lastTime, params);
        }
    }

    /**
     * Mode 0 prefixes the version and mode, so version 5 gives "v5t0:" before the text; modes 1
     * and 3 write the text as given; other modes write nothing.
     */
    public void writeCollectFile(int mode, String fileOut) {
        switch (mode) {
            case 0:
                VivoCollectFile.writeData("1501", "1501_1",
                    "v" + mCfgVer
                    + "t" + mode + ":"
                    + fileOut, true, null);
                break;
            case 1:
                VivoCollectFile.writeData("1501", "1501_2",
                        fileOut, true, null);
                break;
            case 3:
                VivoCollectFile.writeData("1501", "1501_3",
                        fileOut, true, null);
                break;
        }
    }

    /**
     * Entries are chosen by comma count: 2 is path,name; 3 is path,name,div; 4 is folder, value
     * file, id file and accepted ids. A path may list alternatives split by "|", and the first
     * existing one is used.
     */
    public void buildNodes(String[] saDefStr, ArrayList<SummaryNode> liniSummaryNodes) {
        String path;
        String name;
        StringBuffer nameString = new StringBuffer();
        for (String item : saDefStr) {
            String[] args = item.split(",");
            if (2 == args.length) {
                //add 2 args as filePath, name
                path = args[0];
                name = args[1];
                // A name is recorded only after a file for it is found, so a later entry with the
                // same name can still supply a path; the test is a substring search in the
                // comma-joined names.
                if (nameString.toString().contains(name)) {
                    VLog.d("IoSummary", name + ":already exists, skip");
                    continue;
                }
                if (path.contains("|")) {
                    String[] filePaths = path.split("\\|");
                    for (String onepath: filePaths) {
                        if (fileExists(onepath)) {
                            nameString.append(name + ",");
                            FileNode filenode = new FileNode(onepath, name);
                            liniSummaryNodes.add(filenode);
                            VLog.d("IoSummary", "2p:" + onepath);
                            break;
                        }
                    }
                } else {
                    if (fileExists(path)) {
                        nameString.append(name + ",");
                        FileNode filenode = new FileNode(path, name);
                        liniSummaryNodes.add(filenode);
                        VLog.d("IoSummary", "2path:" + path);
                    }
                }
            } else if (3 == args.length) {
                //add 3 args as filePath, name, div
                path = args[0];
                name = args[1];
                if (nameString.toString().contains(name)) {
                    VLog.d("IoSummary", name + ":already exists, skip");
                    continue;
                }
                // A divisor that does not parse becomes 0, meaning no division.
                int div=0;
                try {
                    div = Integer.parseInt(args[2]);
                } catch (NumberFormatException e) {
                    div = 0;
                    VLog.d("IoSummary", "parseInt:" + e.getMessage());
                }
                if (path.contains("|")) {
                    String[] filePaths = path.split("\\|");
                    for (String onepath: filePaths) {
                        if (fileExists(onepath)) {
                            nameString.append(name + ",");
                            FileNode filenode = new FileNode(onepath, name, div);
                            liniSummaryNodes.add(filenode);
                            VLog.d("IoSummary", "3p:" + onepath);
                            break;
                        }
                    }
                } else {
                    if (fileExists(path)) {
                        nameString.append(name + ",");
                        FileNode filenode = new FileNode(path, name, div);
                        liniSummaryNodes.add(filenode);
                        VLog.d("IoSummary", "3path:" + path);
                    }
                }
            } else if (4 == args.length) {
                //add 4 args as dirPath, value file name, id file name, accepted ids
                String hwString = args[3];
                String defTemps[];
                defTemps = hwString.split("\\|");
                int defTempCount = defTemps.length;
                File file = new File(args[0]);
                if (!file.exists() || !file.isDirectory()) {
                    VLog.d("IoSummary", "4 creat NodeStruct args err : " + item);
                    continue;
                }
                File sysFiles[] = file.listFiles();
                int j = 0;

                String filePath = null;
                for (File filedir : sysFiles) {
                    if (filedir.isDirectory()) {
                        String curPath = filedir.getAbsolutePath() + "/";
                        String idString  = readFirstLine(curPath + args[2]);
                        if (fileExists(curPath + args[1]) && idString != null) {
                            //match idString one of defTemps, searching from the last matched index
                            if (hwString.contains(idString)) {
                                // j only moves forward, so an id listed before the current match
                                // is not found from index j and is ignored.
                                int k = j;
                                while (k < defTempCount && !idString.equals(defTemps[k])) {
                                    k++;
                                }
                                if (k < defTempCount) {
                                    filePath = curPath + args[1];
                                    j = k;
                                }
                                if (j == (defTempCount - 1)) {
                                    break;
                                }
                            } else {
                                continue;
                            }
                        }
                    }
                }
                if (null != filePath && j < defTempCount) {
                    // These two ids get divisor 1000, so "45000" reads as "45" in getValue and
                    // appendTo.
                    if ("mtktsAP".equals(defTemps[j])
                            || "ap_ntc".equals(defTemps[j])) {
                        FileNode filenode = new FileNode(filePath, "tboard_" + defTemps[j], 1000);
                        liniSummaryNodes.add(filenode);
                    } else {
                        //consider div is 0
                        FileNode filenode = new FileNode(filePath, "tboard_" + defTemps[j]);
                        liniSummaryNodes.add(filenode);
                    }
                    VLog.d("IoSummary", "4p:" + filePath);
                }
            } else {
                VLog.d("IoSummary", "NodeStruct args err : " + item);
            }
        }
    }

    /**
     * The alwaysOn flag overrides everything; "1908" uses the cached answer refreshed after
     * markEid1908Dirty; other ids are queried on each call.
     */
    public boolean isEventOpen(String id) {
        if (DeviceInfo.alwaysOn) {
            if (DeviceInfo.debug) {
                VLog.d("IoSummary", "vcode always true");
            }
            return true;
        }
        if ("1908".equals(id)) {
            if (mEid1908DirtyFlag) {
                mEid1908DirtyFlag = false;
                mEid1908IsOpen = mEventReporter.isEventEnabled("1908");
                VLog.d("IoSummary", "CollectControlChange mEid1908IsOpen : " + mEid1908IsOpen);
            }
            return mEid1908IsOpen;
        }
        return mEventReporter.isEventEnabled(id);
    }

    public void loadCustomConfigAsync() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String customUri = DeviceInfo.getProviderUri(mContext);
                String targetIdentifier = "talvebex_uc";
                // Found config is already applied by queryCustomConfig; success here only logs the
                // resulting map.
                if (queryCustomConfig(customUri, "TalveBex", "1", "1.0.0",
                targetIdentifier) && mNorlmalParams != null) {
                    for (String key:mNorlmalParams.keySet()) {
                        VLog.d("IoSummary", key + "="
                        + mNorlmalParams.get(key));
                    }
                }
            }
        });
    }

    /**
     * Columns are read by position: id, target, version and a UTF-8 content blob. Every row whose
     * target is "talvebex_uc" is parsed in cursor order, so later rows override values from
     * earlier ones. Returns true when at least one such row was found, even if its content failed
     * to parse.
     */
    public boolean queryCustomConfig(String customUri, String salesCode,
    String carrierIdentifier, String minimalPatchVersion,
    String targetIdentifier) {
        ContentResolver cr = mContext.getContentResolver();
        String selectionArgs[] = {salesCode, carrierIdentifier,
        minimalPatchVersion, targetIdentifier};
        boolean isSuccess = false;

        try {
            Uri uri = Uri.parse(customUri);
            // No selection text is given, only selectionArgs in the order sales code, carrier,
            // minimal patch version and target; the provider decides how to match them.
            Cursor cusor = cr.query(uri, null, null, selectionArgs, null);
            if (null == cusor) {
                VLog.d("IoSummary", "CustomConfig cursor is null");
                return isSuccess;
            }
            cusor.moveToFirst();
            if (cusor.getCount() <= 0) {
                VLog.d("IoSummary", "no found CustomConfig data!");
                cusor.close();
                return isSuccess;
            }
            String targetIdentifierCusor;
            while (!cusor.isAfterLast()) {
                int id = cusor.getInt(0);
                targetIdentifierCusor = cusor.getString(1);
                String fileVersion = cusor.getString(2);
                byte fileContentByte[] = cusor.getBlob(3);

                String fileContent = new String(fileContentByte, "UTF-8");
                if (DeviceInfo.debug) {
                    VLog.d("IoSummary", "id:" + id
                    + ", targetIdentifier:" + targetIdentifierCusor
                    + ", fileVersion:" + fileVersion);
                    VLog.d("IoSummary", "fileContent:" + fileContent);
                }

                // apply the content of the matching CustomConfig entry
                if ("talvebex_uc".equals(targetIdentifierCusor)) {
                    isSuccess = true;
                    // dir is null, so the XML is parsed from the blob text.
                    parseCustomConfigXml(fileContent, null);
                }
                cusor.moveToNext();
            }
            cusor.close();
        } catch (Exception e) {
            VLog.d("IoSummary", "get ContentResolver CustomConfig data err: " + e.getMessage());
        }

        return isSuccess;
    }

    /**
     * The output list is cleared first. A null list selects every node; otherwise each requested
     * text selects the first node whose name contains it, in request order, and the same node can
     * be selected twice.
     */
    public void selectNodes(String[] interestListStr, ArrayList<SummaryNode> liniSelectedNodes) {
        boolean hasFind;
        SummaryNode node;
        String name;
        StringBuffer nameString = new StringBuffer();

        if (!liniSelectedNodes.isEmpty()) {
            liniSelectedNodes.clear();
        }

        // return all nodes
        if (interestListStr == null) {
            for (Iterator<SummaryNode> it = mNodes.iterator(); it.hasNext();) {
                node = it.next();
                liniSelectedNodes.add(node);
            }
            return;
        }

        for (String item:interestListStr) {
            hasFind = false;
            for (Iterator<SummaryNode> it = mNodes.iterator(); it.hasNext();) {
                node = it.next();
                // getName also appends to nameString; only the returned name is compared.
                name = node.getName(nameString);
                if (name.contains(item)) {
                    liniSelectedNodes.add(node);
                    hasFind = true;
                    break;
                }
            }
            if (!hasFind) {
                VLog.e("IoSummary", "not have node:" + item);
            }
        }
    }

    /**
     * Returns the first node whose name contains the given text, or null when none does or the
     * text is null.
     */
    public SummaryNode findNode(String childPath) {
        SummaryNode node;
        String name;
        StringBuffer nameString = new StringBuffer();

        if (childPath != null) {
            for (Iterator<SummaryNode> it = mNodes.iterator(); it.hasNext();) {
                node = it.next();
                name = node.getName(nameString);
                if (name.contains(childPath)) {
                    return node;
                }
            }
        } else {
            VLog.e("IoSummary", "name is null");
        }

        return null;
    }

    public String getNodePath(String item) {
        String fileStr;

        if (mNodePaths != null && mNodePaths.containsKey(item)) {
            fileStr = mNodePaths.get(item);
            return fileStr;
        } else {
            return null;
        }
    }

    /**
     * Fixed defaults apply only to keys missing from the map, such as a threshold index beyond the
     * resource array; unknown keys give 0.
     */
    public int getParam(String key) {
        if (mNorlmalParams != null && mNorlmalParams.containsKey(key)) {
            return mNorlmalParams.get(key);
        } else {
            if ("pw_standby_capacity".equals(key)) {
                return 10;
            } else if ("pw_standby_seconds".equals(key)) {
                return 60 * 60;
            } else if ("pw_drop_levels".equals(key)) {
                return 5;
            } else if ("vddmin_seconds".equals(key)) {
                return 60 * 60;
            } else if ("fcc_too_low".equals(key)) {
                return 3200;
            } else if ("sf_shutdown_vbat".equals(key)) {
                return 3400;
            } else if ("hw_shutdown_vbat".equals(key)) {
                return 3000;
            } else if ("full_drop_seconds".equals(key)) {
                return 4 * 60;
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
        }
        return 0;
    }

    /**
     * The service lookup is retried on each call until a binder is found; null is returned when no
     * proxy exists or the call throws.
     */
    public String runShell(String command) {
        String strResult = null;
        try {
            if (sDaemonProxy == null) {
                IBinder binder = DeviceInfo.getService("vivo_daemon.service");
                if (binder != null) {
                    sDaemonProxy = VivoDmServiceProxy.asInterface(binder);
                }
            }
            if (sDaemonProxy != null) {
                strResult = sDaemonProxy.runShellWithResult(command);
            }
        } catch (Exception e) {
            VLog.e("IoSummary", "get vivo_daemon.service failed");
        }
        return strResult;
    }

    public boolean hasKtop() {
        File file = new File("/sys/rsc/ktop");
        return file.exists();
    }

    public String nodeValue(SummaryNode node) {
        if (null == node) {
            return "";
        }
        return node.getValue();
    }

    public boolean fileExists(String strFile) {
        if (strFile == null) {
            return false;
        }
        File file = new File(strFile);
        return file.exists();
    }

    /**
     * Reads XML from the file at dir when it exists, otherwise from strXml. Section tags set the
     * type for the items inside them and reset it to 0 at their end tags. item gives array
     * dimensions, byte and hex a one-byte value, integer a 4-byte value, and the two array tags
     * supply rows.
     */
    public void parseCustomConfigXml(String strXml, String dir) {
        if (TextUtils.isEmpty(strXml) && TextUtils.isEmpty(dir)) {
            VLog.d("IoSummary", "CustomConfig is empty");
            return;
        }

        int section = 0;

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            if (fileExists(dir)) {
                parser.setInput(new FileInputStream(dir), "utf-8");
            } else {
                parser.setInput(new ByteArrayInputStream(strXml.getBytes()), "utf-8");
            }
            int eventType = parser.getEventType();
            // The installed version code is the minimum; a CONFIG tag whose version attribute is
            // lower ends parsing at once, though items before that tag are already applied.
            int cpVer = DeviceInfo.getVersionCode(mContext, "com.vivo.talvebex");
            ConfigParamBuffer buffer = new ConfigParamBuffer();
            int cfgVer = cpVer;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("CONFIG".equals(tagName)) {
                            // A missing or non-numeric version throws and is caught below, which
                            // ends parsing.
                            cfgVer = Integer.parseInt(parser.getAttributeValue(null, "version"));
                            VLog.d("IoSummary", "CONFIG_VERSION: " + cfgVer);
                        } else if ("normal_params".equals(tagName)) {
                            section = 0;
                        } else if ("driver_params".equals(tagName)) {
                            section = 1;
                        } else if ("charging_params".equals(tagName)) {
                            section = 2;
                        } else if ("battery_curve".equals(tagName)) {
                            section = 3;
                        } else if ("item".equals(tagName)) {
                            String attrName = parser.getAttributeValue(null, "name");
                            // nextText consumes the element text and moves to its end tag before
                            // parser.next continues.
                            String attrValue = parser.nextText();
                            buffer.parseItem(false, false, (byte) section, attrName, attrValue);
                        } else if ("byte".equals(tagName) || "hex".equals(tagName)) {
                            String attrName = parser.getAttributeValue(null, "name");
                            String attrValue = parser.nextText();
                            buffer.parseItem(true, true, (byte) section, attrName, attrValue);
                        } else if ("integer".equals(tagName)) {
                            String attrName = parser.getAttributeValue(null, "name");
                            String attrValue = parser.nextText();
                            buffer.parseItem(true, false, (byte) section, attrName, attrValue);
                        } else if ("integer-array".equals(tagName)) {
                            String attrValue = parser.nextText();
                            buffer.putArray(false, attrValue);
                        } else if ("hex-array".equals(tagName)) {
                            String attrValue = parser.nextText();
                            buffer.putArray(true, attrValue);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("normal_params".equals(tagName)
                        || "driver_params".equals(tagName)
                        || "charging_params".equals(tagName)
                        || "battery_curve".equals(tagName)) {
                            section = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (cfgVer < cpVer) {
                    VLog.d("IoSummary", "CP version too old: " + cpVer);
                    return;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            VLog.d("IoSummary", "CustomConfig XmlPullParserException: " + e.getMessage());
        } catch (Exception e) {
            VLog.d("IoSummary", "CustomConfig Exception: " + e.getMessage());
        }
    }

    /**
     * Reads at most 10 KB, sized by available(); returns null when the file is missing, empty or
     * fails to open.
     */
    public String readFileText(String path) {
        String fileStr = null;
        try {
            FileInputStream fin = new FileInputStream(path);
            try {
                int max = 10*1024;
                int len = fin.available();
                if (len > max) {
                    len = max;
                }
                if (len > 0) {
                    byte[] buff = new byte[len];
                    fin.read(buff);
                    fileStr = new String(buff);
                }
            } catch (IOException e) {
                VLog.d("IoSummary", "read file ex :" + e.getMessage());
            } finally {
                try {
                    fin.close();
                } catch (Exception e) {
                    VLog.d("IoSummary", "Exception: " + e.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            VLog.d("IoSummary", "read file fail:" + e.getMessage());
        }
        return fileStr;
    }


    /**
     * Returns null for a null path, a missing file, an empty file or a read error.
     */
    public String readFirstLine(String file) {
        String line = null;
        if (file != null) {
            File dir = new File(file);
            if (dir.exists()) {
                FileReader fr = null;
                BufferedReader br = null;
                try {
                    fr = new FileReader(dir);
                    br = new BufferedReader(fr);
                    line = br.readLine();
                } catch (IOException e) {
                    VLog.d("IoSummary", "readLine error:" + e.getMessage());
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            VLog.d("IoSummary", "br close error:" + e.getMessage());
                        }
                    }
                    if (fr != null) {
                        try {
                            fr.close();
                        } catch (IOException e) {
                            VLog.d("IoSummary", "fr close error:" + e.getMessage());
                        }
                    }
                }
            }
        }
        return line;
    }

    /**
     * Returns "" rather than null when nothing could be read; each line read gets a trailing
     * newline.
     */
    public String readFileAll(String file) {
        String line = "";
        String temp = null;
        if (file != null) {
            File dir = new File(file);
            if (dir.exists()) {
                FileReader fr = null;
                BufferedReader br = null;
                try {
                    fr = new FileReader(dir);
                    br = new BufferedReader(fr);

                    while ((temp = br.readLine()) != null) {
                        line += temp + "\n";
                    }
                } catch (IOException e) {
                    VLog.d("IoSummary", "readLine error:" + e.getMessage());
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            VLog.d("IoSummary", "br close error:" + e.getMessage());
                        }
                    }
                    if (fr != null) {
                        try {
                            fr.close();
                        } catch (IOException e) {
                            VLog.d("IoSummary", "fr close error:" + e.getMessage());
                        }
                    }
                }
            }
        }
        return line;
    }

    /**
     * The size from available() is capped at 10 KB; when available() reports 0, a positive size is
     * used instead, so size 64 gives a 64-byte buffer. Returns null when the length stays 0 or the
     * file is missing.
     */
    public byte[] readFileBytes(String path, int size) {
        byte[] buff = null;
        try {
            FileInputStream fin = new FileInputStream(path);
            try {
                int max = 10 * 1024;
                int len = fin.available();
                VLog.d("IoSummary", "read size:" + len + ", fixsize:" + size);
                if (len > max) {
                    len = max;
                } else if (len == 0 && size > 0) {
                    len = size;
                }
                if (len > 0) {
                    buff = new byte[len];
                    fin.read(buff);
                }
            } catch (IOException e) {
                VLog.d("IoSummary", "read file ex :" + e.getMessage());
            } finally {
                try {
                    fin.close();
                } catch (Exception e) {
                    VLog.d("IoSummary", "Exception: " + e.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            VLog.d("IoSummary", "read file fail:" + e.getMessage());
        }
        return buff;
    }



    /**
     * Maps 1908 event ids to report ids; "1908_3_" maps to 10004 and "1908_8" to 10010, and 10009
     * is the id cleanOldLogs sends with its data events. Other ids come back unchanged.
     */
    private static String calcReportId(String str) {
        switch (str) {
            case "1908_1":
                return "A499" + "|" + "10001";
            case "1908_2":
                return "A499" + "|" + "10002";
            case "1908_3":
                return "A499" + "|" + "10003";
            case "1908_3_":
                return "A499" + "|" + "10004";
            case "1908_4":
                return "A499" + "|" + "10005";
            case "1908_5":
                return "A499" + "|" + "10006";
            case "1908_6":
                return "A499" + "|" + "10007";
            case "1908_7":
                return "A499" + "|" + "10008";
            case "1908_8":
                return "A499" + "|" + "10010";
            default:
                return str;
        }
    }
}

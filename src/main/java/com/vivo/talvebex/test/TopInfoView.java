/*
 * Shows a draggable floating overlay that lists the top threads or processes, refreshed by a
 * TopInfoTimer. On start, the timer builds its data source, adds the overlay and starts the base
 * monitor. Each onData builds a text snapshot and sends it to handler as message 1, which calls
 * showInfo to put it in the TextView. When the device has ktop, snapshots come from
 * helper.readKtopSummary; otherwise they come from a MultiLineNode that runs the shell top
 * command. The close button stops the timer, which removes the overlay and releases the node.
 */
package com.vivo.talvebex.test;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;
import com.vivo.talvebex.R;
import com.vivo.talvebex.SummaryUtils;

import vivo.util.VLog;

public class TopInfoView {

    private static volatile TopInfoView instance = null;

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private LinearLayout floatLayout;
    private TextView infoView;
    private Button closeButton;
    private Button titleButton;
    private Context context;


    /**
     * Whether the info text should be shown: set on start, cleared on stop, toggled by taps on the
     * title, and read by both onData and showInfo.
     */
    private boolean visible;

    private IoSummary helper;
    /**
     * Used only when fullMode is false; guarded by the TopInfoView monitor because stop() releases
     * it while onData may be dumping it.
     */
    private IoSummary.Node source;
    private TopInfoTimer task;

    /**
     * lastX/lastY hold the previous raw touch point for per-move deltas; downX/downY hold the
     * press point for the drag test.
     */
    private int lastX;
    private int lastY;
    private int downX, downY;
    private boolean dragged;
    /**
     * Fixed at construction from helper.hasKtop() and never changed afterwards.
     */
    private boolean fullMode;

    private TopInfoView(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        fullMode = helper.hasKtop();
        task = new TopInfoTimer(this.context, "topInfo");
    }

    /**
     * Created with no Looper argument, so it binds to the looper of the thread that builds this
     * instance; message code 1 carries the text for showInfo, and other codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String s = (String) msg.obj;
                    showInfo(s);
                    break;

                default:
                    break;
            }
        }
    };


    private void createFloatView() {
        VLog.d("TopInfo", "TOP createFloatView");

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // A TYPE_PHONE overlay anchored at the top-left corner at 0,0; not focusable and not
        // touch-modal, so touches outside it reach the windows behind.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The inflated layout must contain the title, close and info views looked up below.
        floatLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.battery_float,
                null);
        windowManager.addView(floatLayout, layoutParams);

        titleButton = (Button) floatLayout.findViewById(R.id.title);
        titleButton.setText(R.string.top);
        closeButton = (Button) floatLayout.findViewById(R.id.close);
        infoView = (TextView) floatLayout.findViewById(R.id.info);
        infoView.setMovementMethod(ScrollingMovementMethod.getInstance());

        titleButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int x = 0;
                int y = 0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        downX = lastX;
                        downY = lastY;
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x = (int) event.getRawX();
                        y = (int) event.getRawY();
                        // A gesture counts as a drag only once it leaves the slop square around
                        // the press point; with a slop of 8, a finger 5 px away still moves the
                        // window, but its release then toggles the text.
                        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                        if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
                            dragged = true;
                        }
                        // Deltas are measured from the previous event, not the press point, so
                        // each move shifts the window by the distance since the last event.
                        int dx = x - lastX;
                        int dy = y - lastY;

                        lastX = x;
                        lastY = y;
                        layoutParams.x += dx;
                        layoutParams.y += dy;

                        windowManager.updateViewLayout(floatLayout, layoutParams);
                        break;
                    case  MotionEvent.ACTION_CANCEL:
                    // ACTION_UP or ACTION_CANCEL toggles the info text, unless the gesture was a
                    // drag. Returning false lets the button's own touch handling continue.
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            break;
                        }
                        if (visible) {
                            visible = false;
                            infoView.setVisibility(View.GONE);
                        } else {
                            visible = true;
                            infoView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing only stops the timer; the timer's stop() is what removes the window.
                task.stop();
            }
        });
    }

    public static TopInfoView getInstance(Context context) {
        if (instance == null) {
            synchronized (TopInfoView.class) {
                if (instance == null) {
                    instance = new TopInfoView(context);
                }
            }
        }
        return instance;
    }

    private class TopInfoTimer extends PeriodicMonitor {
        public TopInfoTimer(Context context, String logName) {
            this(context, logName, 10000, 10000);
        }

        public TopInfoTimer(Context context, String logName, int maxCount, long timeInterval) {
            super(context, logName, maxCount, timeInterval);
        }

        public void start() {
            VLog.d("TopInfo", "TOP Start .");
            if (!fullMode) {
                String cmd, grep;
                String rel = SummaryUtils.getAndroidRelease();
                // Any release string containing 8., such as 8.1.0, selects the -H form with header
                // PID USER; other releases use -t with header PID   TID.
                if (rel.contains("8.")) {
                    cmd = "top -H -d 5 -m 8";
                    grep = "PID USER";
                } else {
                    cmd = "top -t -d 5 -m 8";
                    grep = "PID   TID";
                }
                // A new node is built on each start in non-full mode, and stop() releases it.
                source = helper.new MultiLineNode(cmd, grep, 8, -1);
            }
            // A new overlay is added on each start, and stop() removes it; the getRunning check in
            // the outer start() keeps these calls alternating.
            createFloatView();
            visible = true;
            super.start();
        }

        @Override
        public void stop() {
            VLog.d("TopInfo", "TOP Stop .");
            visible = false;
            // The null check lets stop run twice without removing the view a second time.
            if (floatLayout != null) {
                windowManager.removeView(floatLayout);
                floatLayout = null;
            }
            // Takes the same lock as onData, so the node is not released in the middle of a dump.
            synchronized (TopInfoView.this) {
                if (!fullMode && source != null) {
                    source.release();
                    source = null;
                }
            }
            super.stop();
        }

        @Override
        public void onData(Object data) {
            String s;
            if (visible && getRunning()) {
                if (fullMode) {
                    // Passes 12 and false, then turns each comma into a line break for the
                    // TextView.
                    s = helper.readKtopSummary(12, false).replace(',', '\n');
                    handler.sendMessage(handler.obtainMessage(1, s));
                } else {
                    StringBuffer topstat = new StringBuffer();
                    synchronized (TopInfoView.this) {
                        if (source != null) {
                            source.dump(topstat);
                        }
                    }
                    // An empty dump sends nothing and leaves the previous text on screen.
                    if (topstat.length() > 0) {
                        s = topstat.toString();
                        handler.sendMessage(handler.obtainMessage(1, s));
                    }
                }
            }
        }
    }

    /**
     * Runs on the handler's thread; if visible was cleared after the message was sent, the text is
     * hidden rather than updated.
     */
    private void showInfo(String s) {
        if (visible) {
            infoView.setText(s);
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    public void start() {
        VLog.d("TopInfo", "onStartTop .");
        // This class has no public stop; the overlay's close button ends a run.
        if (!task.getRunning()) {
            task.start();
        }
    }
}

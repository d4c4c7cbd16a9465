/*
 * Shows a draggable floating window over other apps that lists fuel gauge node values, refreshed
 * every 5 s. start runs FuelInfoTask.onStart, which selects the nodes, adds the window and begins
 * periodic ticks. Each tick formats the nodes into text and posts it to a Handler, which updates
 * the view. Tapping the title collapses or expands the text, and while it is collapsed the ticks
 * read nothing. The close button calls onStop, which removes the window and clears the node list.
 */
package com.vivo.talvebex;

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

import java.util.ArrayList;
import java.util.Iterator;

import vivo.util.VLog;

public class FuelInfoFloat {
    private static volatile FuelInfoFloat instance = null;

    private Context context;
    private TalveBexCollector deviceIo;
    /**
     * Created once with the singleton and reused by every start and stop.
     */
    private FuelInfoTask task;
    private ArrayList<TalveBexCollector.SummaryNode> fuelItems;

    //render float window
    private WindowManager wm;
    private Button fTitle;
    private Button fClose;
    private TextView fInfo;
    //drag
    private int touchX;
    private int touchY;
    private int downX;
    private int downY;
    private boolean dragged;


    //for fuel info
    private WindowManager.LayoutParams wmParams;
    private LinearLayout fRoot;
    private boolean infoExpanded;

    /**
     * Bound to the looper of the thread that builds the singleton; message 1 carries the text, so
     * view updates happen on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String info = (String) msg.obj;
                updateText(info);
            }
        }
    };

    private FuelInfoFloat(Context ctx) {
        context = ctx;
        deviceIo = TalveBexCollector.getInstance(context);
        //fuel info task
        task = new FuelInfoTask(context, "FuelInfo");
        fuelItems = new ArrayList<TalveBexCollector.SummaryNode>();
    }

    private void createFloatView() {
        VLog.d("TalveBex", "FI createFloatView");
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        //setting params start.
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.TRANSPARENT;
        // Not focusable and not touch-modal, so touches outside the window and key input go to
        // whatever lies beneath it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //setting params end.
        LayoutInflater inflater = LayoutInflater.from(context);
        fRoot = (LinearLayout) inflater.inflate(R.layout.battery_float, null);
        // The window starts at the top-left corner, and its size follows its content.
        wm.addView(fRoot, wmParams);

        fTitle = (Button) fRoot.findViewById(R.id.title);
        fClose = (Button) fRoot.findViewById(R.id.close);
        fInfo = (TextView) fRoot.findViewById(R.id.info);
        fInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        fTitle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        downX = touchX;
                        downY = touchY;
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        // With a slop of 8 px, for example, a press that moves 5 px still counts
                        // as a tap, while one that moves 20 px is a drag.
                        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                        if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
                            dragged = true;
                        }
                        // Moves by the change since the last event, not since the press, so the
                        // window follows the finger without drifting.
                        int movedX = x - touchX;
                        int movedY = y - touchY;
                        touchX = x;
                        touchY = y;
                        wmParams.x += movedX;
                        wmParams.y += movedY;
                        wm.updateViewLayout(fRoot, wmParams);
                        break;
                    // The list toggles on release only when the touch did not move past the
                    // touch slop.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (dragged) {
                            break;
                        }
                        if (infoExpanded) {
                            infoExpanded = false;
                            fInfo.setVisibility(View.GONE);
                        } else {
                            infoExpanded = true;
                            fInfo.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the button's own handling.
                return false;
            }
        });

        fClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing stops the task, which also removes this window.
                task.onStop();
            }
        });
    }

    public static FuelInfoFloat getInstance(Context ctx) {
        if (instance == null) {
            synchronized (FuelInfoFloat.class) {
                if (instance == null) {
                    instance = new FuelInfoFloat(ctx);
                }
            }
        }
        return instance;
    }

    private void updateText(String tmp) {
        // Text is shown only while expanded; a message that arrives after a collapse keeps the
        // view hidden.
        if (infoExpanded) {
            fInfo.setText(tmp);
            fInfo.setVisibility(View.VISIBLE);
        } else {
            fInfo.setVisibility(View.GONE);
        }
    }

    private class FuelInfoTask extends PeriodicTask {
        public FuelInfoTask(Context ctx, String tag) {
            this(ctx, tag, 10000, 5000L);
        }

        public FuelInfoTask(Context ctx, String tag, int timeToExpire, long intervalMillis) {
            super(ctx, tag, timeToExpire, intervalMillis);
        }

        @Override
        public void onTick(Object d) {
            // A collapsed window skips reading the nodes entirely.
            if (infoExpanded && isRunning()) {
                StringBuffer buffer = new StringBuffer();
                Iterator<TalveBexCollector.SummaryNode> iter = fuelItems.iterator();
                while (iter.hasNext()) {
                    TalveBexCollector.SummaryNode node = iter.next();
                    // Each node appends its own text; with no selected nodes the message carries
                    // an empty string.
                    node.appendTo(buffer);
                }
                Message msg = mHandler.obtainMessage(1, buffer.toString());
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onStart() {
            VLog.d("TalveBex", "FI Start .");
            // Nodes are selected before the window exists, and expanded is set before ticks begin,
            // so the first tick has a list to read and a view to show.
            deviceIo.selectNodes(null, fuelItems);
            createFloatView();
            infoExpanded = true;
            super.onStart();
        }

        @Override
        public void onStop() {
            VLog.d("TalveBex", "FI Stop .");
            infoExpanded = false;
            // The null guard stops a second stop from removing a view that was already removed.
            if (fRoot != null) {
                wm.removeView(fRoot);
                fRoot = null;
            }
            if (!fuelItems.isEmpty()) {
                fuelItems.clear();
            }
            super.onStop();
        }
    }// end of FuelInfoTask

    public void start() {
        VLog.d("TalveBex", "onStartInfo .");
        // A running task is left alone, so repeated calls add only one window.
        if (!task.isRunning()) {
            task.onStart();
        }
    }
}// end of FuelInfoFloat

/*
 * Shows a draggable overlay that lists the value of each sensor node, driven by a PeriodicMonitor
 * built with a 5 s check interval. start() runs the task, whose start fills sensors, adds the
 * overlay and expands it. Each onData builds text from every node and posts it to the handler,
 * which updates the view. Tapping the title toggles the text area, dragging moves the window, and
 * the close button stops the task, which removes the overlay and empties sensors. The expanded
 * flag is shared by the touch listener, the handler and the task.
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

import java.util.ArrayList;

import vivo.util.VLog;

public class InfoFloatWindow {

    private Context context;
    private IoSummary helper;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout floatLayout;

    private InfoTask task;
    private Button titleButton;
    private TextView infoView;
    private Button closeButton;

    private ArrayList<IoSummary.Node> sensors;

    private boolean expanded;

    private int lastX, lastY;
    private int downX, downY;
    private boolean dragged;

    private static volatile InfoFloatWindow instance;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the singleton, so
     * showText and its view changes run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String text = (String) msg.obj;
                showText(text);
            }
        }
    };

    private InfoFloatWindow(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        task = new InfoTask(this.context, "FuelInfo");
        sensors = new ArrayList<>();
    }

    private void createFloatView() {
        VLog.d("TalveBex", "FI createFloatView");

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        // TYPE_PHONE places the layout above other apps; NOT_FOCUSABLE and NOT_TOUCH_MODAL pass
        // key input and touches outside it to the windows behind.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner,
        // which the drag code below adds to.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        floatLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.battery_float, null);
        windowManager.addView(floatLayout, layoutParams);

        titleButton = (Button) floatLayout.findViewById(R.id.title);
        closeButton = (Button) floatLayout.findViewById(R.id.close);
        infoView = (TextView) floatLayout.findViewById(R.id.info);
        infoView.setMovementMethod(ScrollingMovementMethod.getInstance());

        titleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are screen based, so they stay valid while the window
                        // moves under the finger.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        downX = lastX;
                        downY = lastY;
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int curX = (int) event.getRawX();
                        int curY = (int) event.getRawY();
                        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                        // Once movement from the down point passes the system touch slop, the rest
                        // of the gesture counts as a drag.
                        if (Math.abs(curX - downX) > slop || Math.abs(curY - downY) > slop) {
                            dragged = true;
                        }

                        // Moves by the change since the last event: last (100,200) and current
                        // (130,205) shift the window 30 right and 5 down.
                        int dx = curX - lastX;
                        int dy = curY - lastY;
                        lastX = curX;
                        lastY = curY;
                        layoutParams.x += dx;
                        layoutParams.y += dy;

                        windowManager.updateViewLayout(floatLayout, layoutParams);
                        break;
                    // A gesture that ends flips expanded, unless it was a drag.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (dragged) {
                            break;
                        }
                        if (expanded) {
                            expanded = false;
                            infoView.setVisibility(View.GONE);
                        } else {
                            expanded = true;
                            infoView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Returning false leaves the event to the button's own handling as well.
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the task is the only shown path that removes the overlay.
                task.stop();
            }
        });
    }

    public static InfoFloatWindow getInstance(Context context) {
        if (instance == null) {
            synchronized (InfoFloatWindow.class) {
                if (instance == null) {
                    instance = new InfoFloatWindow(context);
                }
            }
        }
        return instance;
    }

    private void showText(String text) {
        // When collapsed, the incoming text is dropped and the view stays hidden.
        if (expanded) {
            infoView.setText(text);
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }
    }

    public void start() {
        VLog.d("TalveBex", "onStartInfo .");
        // Starting again while running does nothing, so only one overlay is added.
        if (!task.getRunning()) {
            task.start();
        }
    }

    private class InfoTask extends PeriodicMonitor {
        public InfoTask(Context context, String tag) {
            this(context, tag, 10000, 5 * 1000);
        }

        public InfoTask(Context context, String tag, int resumeDelay, long checkInterval) {
            super(context, tag, resumeDelay, checkInterval);
        }

        @Override
        public void onData(Object data) {
            // No text is built or posted while the window is collapsed.
            if (expanded && getRunning()) {
                StringBuffer buffer = new StringBuffer();
                for (IoSummary.Node node : sensors) {
                    node.appendEntry(buffer);
                }
                // what 1 is the only code handleMessage acts on.
                Message msg = handler.obtainMessage(1, buffer.toString());
                handler.sendMessage(msg);
            }
        }

        @Override
        public void start() {
            VLog.d("TalveBex", "FI Start .");

            // Passes a null filter; stop() clears sensors, so each start begins from an empty
            // list.
            helper.filterNodes(null, sensors);
            createFloatView();
            // Set after the view exists, because onData posts text only while this is true and the
            // handler needs infoView.
            expanded = true;
            super.start();
        }

        @Override
        public void stop() {
            VLog.d("TalveBex", "FI Stop .");

            // Cleared first, so any onData that still runs posts nothing.
            expanded = false;
            if (floatLayout != null) {
                windowManager.removeView(floatLayout);
                floatLayout = null;
            }
            if (!sensors.isEmpty()) {
                sensors.clear();
            }
            super.stop();
        }
    }
}

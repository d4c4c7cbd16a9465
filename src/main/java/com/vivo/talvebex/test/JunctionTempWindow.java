/*
 * Shows a draggable overlay listing sensor nodes taken from the tjunction string array and from
 * thermal paths in the vendor camera config XML, driven by a PeriodicMonitor built with a 2 s
 * check interval. start() runs the task, whose start builds sensors from both sources, adds the
 * overlay and expands it. Every onData joins each node's entry and posts it to the handler, which
 * shows it only while expanded. A tap on the title toggles the text, a drag moves the window, and
 * the close button stops the task, which removes the overlay and empties sensors.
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

import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import vivo.util.VLog;

public class JunctionTempWindow {
    private Context context;
    private IoSummary helper;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout floatLayout;
    private JunctionTask task;
    private Button titleButton;
    private TextView infoView;
    private Button closeButton;
    private ArrayList<IoSummary.Node> sensors;
    private boolean expanded;
    private int lastX, lastY;
    private int downX, downY;
    private boolean dragged;

    private static volatile JunctionTempWindow instance;

    /**
     * Bound to the looper of the thread that builds the singleton; the text is dropped while
     * collapsed, since onData here posts even when the view is hidden.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String text = (String) msg.obj;
                if (expanded) {
                    infoView.setText(text);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Only the task and an empty list are made here; the view and the sensor list are built each
     * time the task starts.
     */
    private JunctionTempWindow(Context context) {
        this.context = context;
        helper = IoSummary.getInstance(context);
        task = new JunctionTask(this.context, "JT");
        sensors = new ArrayList<>();
    }

    private void createFloatView() {
        VLog.d("JunctionTemperature", "JT createFloatView");

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        // An overlay above other apps that passes key input and outside touches to the windows
        // behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // x and y are offsets from the top-left corner, changed by each drag step.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        floatLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.junction_float, null);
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
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        downX = lastX;
                        downY = lastY;
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int curX = (int) event.getRawX();
                        int curY = (int) event.getRawY();
                        // Movement beyond the system touch slop from the down point marks the
                        // whole gesture as a drag, so lifting the finger will not toggle the text.
                        int slop = ViewConfiguration.get(context).getScaledTouchSlop();
                        if (Math.abs(curX - downX) > slop || Math.abs(curY - downY) > slop) {
                            dragged = true;
                        }

                        // Shifts by the change since the previous event: last (50,80) and current
                        // (40,95) move the window 10 left and 15 down.
                        int dx = curX - lastX;
                        int dy = curY - lastY;
                        lastX = curX;
                        lastY = curY;
                        layoutParams.x += dx;
                        layoutParams.y += dy;

                        windowManager.updateViewLayout(floatLayout, layoutParams);
                        break;
                    // Cancel is handled like up: a gesture that is not a drag flips expanded and
                    // the text visibility together.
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
                // False lets the button's own touch handling run as well.
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only shown way to take the overlay down.
                task.stop();
            }
        });
    }

    public static JunctionTempWindow getInstance(Context context) {
        if (instance == null) {
            synchronized (JunctionTempWindow.class) {
                if (instance == null) {
                    instance = new JunctionTempWindow(context);
                }
            }
        }
        return instance;
    }

    /**
     * Appends one SysfsNode to sensors for each thermal path element whose file exists. If the
     * config file is missing, nothing is added. A parse or I/O error ends the loop and is only
     * logged. Nodes added before the error stay in sensors.
     */
    public void loadThermalPaths() {
        // The file is opened only when helper.fileExists reports it, and try-with-resources closes
        // the stream on every exit path.
        String config = "/vendor/etc/camera/camera_config.xml";
        if (helper.fileExists(config)) {
            try (FileInputStream input = new FileInputStream(config)) {
                XmlPullParserFactory factory;
                factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();

                parser.setInput(input, "utf-8");

                // These four values carry across elements until the next CameraModuleConfig start
                // tag resets them, so a thermal path is labelled with whatever values came before
                // it in the same module.
                String position = "";
                String modtype = "";
                String subnum = "";
                String subattr = "";

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // The name is used only on START_TAG events; on text or end-document events
                    // getName returns null, which the equals calls below accept because the
                    // literal is the receiver.
                    String nodeName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("CameraModuleConfig".equals(nodeName)) {
                                VLog.d("JunctionTemperature", "CameraModuleConfig");
                                position = "";
                                modtype = "";
                                subnum = "";
                                subattr = "";
                            } else if ("Position".equals(nodeName)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the next() at the loop bottom moves past it.
                                position = parser.nextText();
                                VLog.d("JunctionTemperature", "Position:" + position);
                            } else if ("ModuleType".equals(nodeName)) {
                                modtype = parser.nextText();
                                VLog.d("JunctionTemperature", "modtype:" + modtype);
                            } else if ("SubNum".equals(nodeName)) {
                                subnum = parser.nextText();
                                VLog.d("JunctionTemperature", "subnum:" + subnum);
                            } else if ("SubAttribute".equals(nodeName)) {
                                subattr = parser.nextText();
                                VLog.d("JunctionTemperature", "subattr:" + subattr);
                            } else if ("thermal_path".equals(nodeName) || "ThermalPath".equals(nodeName)) {
                                String ThermalPath = parser.nextText();
                                // Paths whose file is missing are logged and skipped, so only
                                // existing files get a node.
                                if (helper.fileExists(ThermalPath)) {
                                    // Example: Position "Rear", ModuleType "Main", SubNum "1" and
                                    // an empty SubAttribute give "Rear,Main1"; only the position
                                    // is followed by a comma.
                                    String tag = position + "," + modtype + subnum + subattr;
                                    VLog.d("JunctionTemperature", "thermalpath match " + tag + ":" + ThermalPath);
                                    IoSummary.SysfsNode newNode = helper.new SysfsNode(ThermalPath, tag);
                                    sensors.add(newNode);
                                } else {
                                    VLog.d("JunctionTemperature", "thermalpath err :" + ThermalPath);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException ex) {
                VLog.d("JunctionTemperature", "CustomConfig XmlPullParserException: " + ex.getMessage());
            } catch (Exception e) {
                VLog.d("JunctionTemperature", "CustomConfig Exception: " + e.getMessage());
            }
        }
    }

    public void start() {
        VLog.d("JunctionTemperature", "onStartJT .");
        // Ignored while running, so a second start cannot add a second overlay or duplicate nodes.
        if (!task.getRunning()) {
            task.start();
        }
    }

    private class JunctionTask extends PeriodicMonitor {
        public JunctionTask(Context context, String tag) {
            // Passes resumeDelay 10000 and a 2 s check interval to PeriodicMonitor.
            this(context, tag, 10000, 2 * 1000);
        }

        public JunctionTask(Context context, String tag, int resumeDelay, long checkInterval) {
            super(context, tag, resumeDelay, checkInterval);
        }

        @Override
        public void start() {
            VLog.d("JunctionTemperature", "JT Start");
            // Resource-array nodes go into sensors first and the camera config nodes are appended
            // after them, which is the order the lines appear in the overlay.
            String[] paths = context.getResources().getStringArray(R.array.tjunction);
            helper.filterNodes(paths, sensors);
            loadThermalPaths();
            // The view is added after sensors is filled, so handleMessage has an infoView when the
            // first text arrives.
            createFloatView();
            expanded = true;

            super.start();
        }

        @Override
        public void stop() {
            VLog.d("JunctionTemperature", "JT Stop");

            // Collapsing first makes the handler hide the view rather than fill it with any text
            // still queued.
            expanded = false;
            // Emptying the list lets the next start rebuild it without duplicates.
            if (!sensors.isEmpty()) {
                sensors.clear();
            }
            if (floatLayout != null) {
                windowManager.removeView(floatLayout);
                floatLayout = null;
            }
            super.stop();
        }

        @Override
        public void onData(Object data) {
            if (getRunning()) {
                StringBuffer buffer = new StringBuffer();
                // Nodes are read in list order; with an empty list the posted text is empty.
                for (IoSummary.Node node : sensors) {
                    node.appendEntry(buffer);
                }
                if (buffer.length() == 0) {
                    buffer.append("");
                }
                // Posted even while collapsed; the handler decides whether to show it.
                Message msg = handler.obtainMessage(1, buffer.toString());
                handler.sendMessage(msg);
            }
        }
    }
}

/*
 * Shows a draggable floating window that lists junction and camera temperature readings, refreshed
 * every 2 s. JunctionTask.onStart builds the node list from the tjunction string array and from
 * the thermal paths in the vendor camera config. It then adds the window and starts ticking, and
 * each tick formats every node and posts the text to a Handler that updates the view. Releasing
 * the title toggles the text, and the close button stops the task, which clears the list and
 * removes the window. The list is rebuilt on each start.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import vivo.util.VLog;

public class JunctionFloat {
    private static volatile JunctionFloat instance = null;

    private Context context;
    private TalveBexCollector deviceIo;
    private JunctionTask task;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout rootLayout;
    //drag
    private int touchX;
    private int touchY;
    //Button
    private Button titleButton;
    private Button closeButton;
    private boolean expanded;

    /**
     * Nodes read on each tick; filled in onStart and emptied in onStop.
     */
    private ArrayList<TalveBexCollector.SummaryNode> thermalPaths;
    private TextView infoView;

    /**
     * Runs on the looper of the thread that creates the singleton; text is shown only while
     * expanded, so messages that arrive after a collapse keep the view hidden.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String info = (String) msg.obj;
                if (expanded) {
                    infoView.setText(info);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.GONE);
                }
            }
        }
    };

    private JunctionFloat(Context ctx) {
        context = ctx;
        deviceIo = TalveBexCollector.getInstance(context);
        //temp junction task
        task = new JunctionTask(context, "JT");
        thermalPaths = new ArrayList<TalveBexCollector.SummaryNode>();
    }

    private void createFloatView() {
        VLog.d("TalveBex", "JT createFloatView");
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        //setting params start.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        // Not focusable and not touch-modal, so outside touches and key input go to whatever lies
        // beneath the window.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //setting params end.
        LayoutInflater inflater = LayoutInflater.from(context);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.junction_float, null);
        windowManager.addView(rootLayout, layoutParams);
        titleButton = (Button) rootLayout.findViewById(R.id.title);
        closeButton = (Button) rootLayout.findViewById(R.id.close);
        infoView = (TextView) rootLayout.findViewById(R.id.info);
        infoView.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records the press position; MOVE then shifts the window by the distance
                        // since the previous event.
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        int movedX = x - touchX;
                        int movedY = y - touchY;
                        touchX = x;
                        touchY = y;
                        layoutParams.x += movedX;
                        layoutParams.y += movedY;
                        windowManager.updateViewLayout(rootLayout, layoutParams);
                        break;
                    // Any release or cancel toggles the info view, including the one that ends a
                    // drag.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (expanded) {
                            expanded = false;
                            infoView.setVisibility(View.GONE);
                        } else {
                            expanded = true;
                            infoView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the button keep its default handling.
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the task, which clears the nodes and removes this window.
                task.onStop();
            }
        });
    }

    public static JunctionFloat getInstance(Context ctx) {
        if (instance == null) {
            synchronized (JunctionFloat.class) {
                if (instance == null) {
                    instance = new JunctionFloat(ctx);
                }
            }
        }
        return instance;
    }

    private class JunctionTask extends PeriodicTask {
        public JunctionTask(Context ctx, String tag) {
            // Passes 10000 and a 2000 ms interval, giving a refresh every 2 s.
            this(ctx, tag, 10000, 2000L);
        }

        public JunctionTask(Context ctx, String tag, int timeToExpire, long intervalMillis) {
            super(ctx, tag, timeToExpire, intervalMillis);
        }

        @Override
        public void onTick(Object d) {
            // Unlike FuelInfoFloat, ticks read every node even while the text is collapsed; only
            // the handler checks expanded.
            if (isRunning()) {
                StringBuffer buffer = new StringBuffer();
                Iterator<TalveBexCollector.SummaryNode> iter = thermalPaths.iterator();
                while (iter.hasNext()) {
                    TalveBexCollector.SummaryNode node = iter.next();
                    node.appendTo(buffer);
                }
                if (buffer.length() == 0) {
                    buffer.append("");
                }
                // Message 1 hands the text to the handler; with no nodes it is an empty string.
                Message msg = handler.obtainMessage(1, buffer.toString());
                handler.sendMessage(msg);//send message
            }
        }

        @Override
        public void onStart() {
            VLog.d("TalveBex", "JT Start");
            // Configured items are selected first, then camera thermal paths are appended; only
            // after that is the window created and expanded set, before ticks begin.
            String[] customItems = context.getResources().getStringArray(R.array.tjunction);
            deviceIo.selectNodes(customItems, thermalPaths);
            loadCameraConfig();
            createFloatView();
            expanded = true;
            super.onStart();
        }
        @Override
        public void onStop() {
            VLog.d("TalveBex", "JT Stop");
            expanded = false;
            // Clearing here means the camera entries added by the next onStart do not pile on top
            // of this run's.
            if (!thermalPaths.isEmpty()) {
                thermalPaths.clear();
            }
            if (rootLayout != null) {
                windowManager.removeView(rootLayout);
                rootLayout = null;
            }
            super.onStop();
        }
    }// end of JunctionTask

    /**
     * Reads the vendor camera config with a pull parser and adds one PathNode for each listed
     * thermal path that exists on the device. Each call appends to the list, so calling it outside
     * onStart adds duplicates until onStop clears the list. A parse error or IO failure is logged,
     * and the nodes already added are kept.
     */
    public void loadCameraConfig() {
        if (deviceIo.fileExists("/vendor/etc/camera/camera_config.xml")) {
            // try-with-resources closes the stream on normal exit and on exceptions alike.
            try (FileInputStream inputStream = new FileInputStream("/vendor/etc/camera/camera_config.xml")) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(inputStream, "utf-8");
                int eventType = parser.getEventType();
                String event_name;
                String position = "";
                String modtype = "";
                String subnum = "";
                String subattr = "";
                String thermalPath;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    event_name = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Each CameraModuleConfig start tag resets the four fields; a thermal
                            // path seen before any module gets empty ones.
                            if ("CameraModuleConfig".equals(event_name)) {
                                VLog.d("TalveBex", "CameraModuleConfig");
                                position = "";
                                modtype = "";
                                subnum = "";
                                subattr = "";
                            } else if ("Position".equals(event_name)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, which the loop's next call then moves past.
                                position = parser.nextText();
                                VLog.d("TalveBex", "Position:" + position);
                            } else if ("ModuleType".equals(event_name)) {
                                modtype = parser.nextText();
                                VLog.d("TalveBex", "modtype:" + modtype);
                            } else if ("SubNum".equals(event_name)) {
                                subnum = parser.nextText();
                                VLog.d("TalveBex", "subnum:" + subnum);
                            } else if ("SubAttribute".equals(event_name)) {
                                subattr = parser.nextText();
                                VLog.d("TalveBex", "subattr:" + subattr);
                            } else if ("thermal_path".equals(event_name) || "ThermalPath".equals(event_name)) {
                                String actPos = "";
                                String actAttr = "";
                                thermalPath = parser.nextText();
                                if (deviceIo.fileExists(thermalPath)) {
                                    actPos = position;
                                    // The tag joins the position with the concatenated attributes:
                                    // Position Back, ModuleType M, SubNum 0 and an empty
                                    // SubAttribute give "Back,M0".
                                    actAttr = (modtype + subnum + subattr);
                                    String tagName = actPos + "," + actAttr;
                                    VLog.d("TalveBex", "thermalpath match " + tagName + ":" + thermalPath);
                                    thermalPaths.add(deviceIo.new PathNode(thermalPath, tagName));
                                } else {
                                    // Paths that are missing on the device are logged and skipped.
                                    VLog.d("TalveBex", "thermalpath err :" + thermalPath);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }// end of while
            } catch (XmlPullParserException e) {
                VLog.d("TalveBex", "CustomConfig XmlPullParserException: " + e.getMessage());
            } catch (Exception e1) {
                VLog.d("TalveBex", "CustomConfig Exception: " + e1.getMessage());
            }
        }
    }

    public void start() {
        VLog.d("TalveBex", "onStartJT .");
        // Only a task that is not running is started, so repeated calls create one window.
        if (!task.isRunning()) {
            task.onStart();
        }
    }
}// end of JunctionFloat

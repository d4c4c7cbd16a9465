/*
 * Shows a draggable floating window with process activity, refreshed by a periodic task. startTop
 * starts TopInfoTask. Its start picks the data source (a kernel top feed when hasKtop is true,
 * otherwise a top shell command node), creates the overlay and makes the text visible. Each
 * refresh sends the text to messageHandler as a what==1 message, and showInfo sets it on the view
 * from the handler's thread. The close button stops the task, which removes the overlay and
 * releases the shell node. shellTask is read in refresh and cleared in stop under a lock on the
 * panel instance.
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

import vivo.util.VLog;

public class TopInfoPanel {

    /**
     * Volatile for the double-checked locking in getInstance; later contexts passed to getInstance
     * are ignored.
     */
    private volatile static TopInfoPanel instance = null;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private LinearLayout layout;
    private Button titleButton;
    private Button closeButton;
    private TextView topInfoView;

    private boolean infoVisible;
    /**
     * Read once at construction; it picks the data source for the object's whole lifetime.
     */
    private boolean isRawSupported;
    private TalveBexCollector.SummaryNode shellTask;
    private TalveBexCollector helper;
    private Context context;
    private TopInfoTask topTask;

    /**
     * Last raw pointer position; each move updates it, so each offset is measured from the
     * previous event.
     */
    private int touchX;
    private int touchY;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the panel. Message code 1 carries the text to show.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String data = (String)msg.obj;
                showInfo(data);
            }
        }
    };

    private TopInfoPanel(Context context) {
        this.context = context;
        helper = TalveBexCollector.getInstance(context);
        isRawSupported = helper.hasKtop();
        topTask = new TopInfoTask(this.context, "topInfo");
    }

    /**
     * Each call inflates and adds a new overlay; TopInfoTask.stop removes it and clears layout.
     */
    private void createFloatView() {
        VLog.d("TopInfo", "TOP createFloatView");
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        // With these flags the overlay takes no key focus and lets touches outside it reach the
        // windows beneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        layout = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.battery_float, null);
        windowManager.addView(layout, layoutParams);

        titleButton = (Button) layout.findViewById(R.id.title);
        titleButton.setText(R.string.top);
        closeButton = (Button) layout.findViewById(R.id.close);
        topInfoView = (TextView)layout.findViewById(R.id.info);
        topInfoView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // 触摸浮动窗口面板逻辑
        titleButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 触摸后, 手指移动, 通过计算一定时间的偏移量来确定 FloatView 窗口的新位置
                        // getRawX 获取触摸点相对屏幕的距离
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        // Example: down at (100,200), then move to (130,190) gives dx=30 and
                        // dy=-10, so the window shifts right 30 and up 10.
                        int dx = x - touchX;
                        int dy = y - touchY;
                        touchX = x;
                        touchY = y;
                        layoutParams.x += dx;
                        layoutParams.y += dy;
                        windowManager.updateViewLayout(layout, layoutParams);
                        break;
                    // Any gesture that ends in UP toggles the text, including a drag of the title.
                    case MotionEvent.ACTION_UP:
                        if (infoVisible) {
                            infoVisible = false;
                            topInfoView.setVisibility(View.GONE);
                        } else {
                            infoVisible = true;
                            topInfoView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A cancelled gesture toggles the text the same way UP does.
                    case MotionEvent.ACTION_CANCEL:
                        if (infoVisible) {
                            infoVisible = false;
                            topInfoView.setVisibility(View.GONE);
                        } else {
                            infoVisible = true;
                            topInfoView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the button's own touch handling in place.
                return false;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topTask.stop();
            }
        });
    }

    public static TopInfoPanel getInstance(Context context) {
        if (instance == null) {
            synchronized (TopInfoPanel.class) {
                if (instance == null) {
                    instance = new TopInfoPanel(context);
                }
            }
        }
        return instance;
    }

    /**
     * When hidden, incoming text is dropped rather than stored, so the view shows stale text until
     * the next refresh after it is shown again.
     */
    private void showInfo(String outString){
        if (infoVisible) {
            topInfoView.setText(outString);
            topInfoView.setVisibility(View.VISIBLE);
        } else {
            topInfoView.setVisibility(View.GONE);
        }
    }

    public void startTop() {
        VLog.d("TopInfo", "onStartTop .");
        if (!topTask.isRunning()) {
            topTask.start();
        }
    }

    /**
     * Passes 10000 as both the delay and the period to PeriodicTask.
     */
    private class TopInfoTask extends PeriodicTask {

        public TopInfoTask(Context context, String tag) {
            this(context, tag, 10000, 10000);
        }

        public TopInfoTask(Context context, String tag, int delay, long period) {
            super(context, tag, delay, period);
        }

        @Override
        public void start() {
            VLog.d("TopInfo", "TOP Start .");
            // The shell node is built only when the kernel feed is missing; in that case shellTask
            // stays null.
            if (!isRawSupported) {
                // The top command syntax differs between system versions
                String shell = "top -t -d 5 -m 8";
                String title = "PID   TID";
                // A version string containing "8." selects the other flag set and column title.
                if (DeviceInfo.getSystemVersion().contains("8.")) {
                    shell = "top -H -d 5 -m 8";
                    title = "PID USER";
                }
                shellTask = helper.new ShellCommandNode(shell, title, 8, -1);
            }
            createFloatView();
            // Set after the view exists, because showInfo would otherwise hide the text as soon as
            // the first message arrives.
            infoVisible = true;
            super.start();
        }

        @Override
        public void stop() {
            VLog.d("TopInfo", "TOP Stop .");
            // Cleared first so a refresh that runs during shutdown stops sending messages.
            infoVisible = false;
            // The null check lets stop run more than once, for example from the close button and
            // again from elsewhere, without removing the view twice.
            if (layout != null) {
                windowManager.removeView(layout);
                layout = null;
            }
            // Holding the same lock as refresh stops release from running while collectOutput is
            // still reading the node.
            synchronized (TopInfoPanel.this) {
                if (!isRawSupported && shellTask != null) {
                    shellTask.release();
                    shellTask = null;
                }
            }
            super.stop();
        }

        @Override
        public void refresh(Object info) {
            if (infoVisible && isRunning()) {
                if (isRawSupported) {
                    // Commas become line breaks, so "a,b" is shown as "a" and "b" on separate
                    // lines.
                    String out = helper.readKtopData(12, false).replace(',', '\n');
                    messageHandler.sendMessage(messageHandler.obtainMessage(1, out));
                } else {
                    StringBuffer outBuffer = new StringBuffer();
                    synchronized (TopInfoPanel.this) {
                        if (shellTask != null) {
                            shellTask.collectOutput(outBuffer);
                        }
                    }
                    // Empty output is not sent, so the view keeps its previous text.
                    if (outBuffer.length() > 0) {
                        messageHandler.sendMessage(messageHandler.obtainMessage(1, outBuffer.toString()));
                    }
                }
            }
        }
    }
}

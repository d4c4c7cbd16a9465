/*
 * Shows a draggable overlay window with live battery and charger readings and keeps a newest-first
 * text log of them. startMonitoring starts the inner BciSampler; its onStart takes a wake lock,
 * builds the overlay, subscribes to screen events and resets state before periodic ticks begin.
 * Each tick reads the FuelHelper nodes and posts the readings to the handler, which updates the
 * views. Every fifth tick also stores the battery current in a 60-slot ring buffer, updates the
 * lowest value seen, and adds a log line. The close button calls the sampler's onStop, which
 * undoes everything onStart set up.
 */
package com.vivo.talvebex;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import vivo.util.VLog;

public class BciFloatMonitor {

    /**
     * Lazily created singleton; getInstance locks only while the instance is still null.
     */
    private static volatile BciFloatMonitor instance= null;

    private Context context;
    private FuelHelper store;

    private LinearLayout floatView;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private BciSampler sampler;
    private boolean infoVisible;
    private PowerManager.WakeLock wakeLock;

    /**
     * Battery current samples in a ring of RING_CAPACITY slots; ringIndex is the next slot to
     * write, and minIndex is the slot holding minCurrent.
     */
    private int ringBuffer[];
    private int ringIndex;
    private int minCurrent;
    private int minIndex;
	
	private FuelHelper.SummaryNode  ibatSource;
    private FuelHelper.SummaryNode  vbatSource;
    private FuelHelper.SummaryNode  tbatSource;
    private FuelHelper.SummaryNode  tboardSource;
    private FuelHelper.SummaryNode  vchgSource;

    /**
     * Log entries with the newest at the front; its size is capped in appendLog.
     */
    private StringBuffer log;
    /**
     * Prefix for each log line, switched by screenListener and reset to the screen-on text in
     * onStart.
     */
    private String screenState;
    /**
     * Counts ticks from 0 to 4 so that every fifth tick records a sample.
     */
    private int sampleCount;

    private BciFloatMonitor(Context context) {
        this.context = context;
        this.store   = FuelHelper.getInstance(this.context);
        this.sampler = new BciSampler(this.context, "bci");
        this.ibatSource   = store.getNode("ibat");
        this.vbatSource   = store.getNode("vbat");
        this.tbatSource   = store.getNode("tbat");
        this.tboardSource = store.getNode("tboard");
        this.vchgSource   = store.getNode("vchg");
        this.log     = new StringBuffer();
        this.ringBuffer = new int[60];
    }

	/**
	 * Puts the entry at the front. The first entry gets no trailing newline, so the log never ends
	 * in one. Past 51200 characters, the text from the last newline onward is cut, which drops the
	 * oldest entry.
	 */
	private void appendLog(String string) {
        if (log.length() <= 1) {
            log.insert(0, string);
        } else {
            log.insert(0, string + "\n");
        }
        if (log.length() > 50 * 1024) {
            int pos = log.lastIndexOf("\n");
            log.setLength(pos);
        }
		
        // The log view only gets the new text while it is open; showLog fills it when it is opened
        // later.
        if (infoVisible) {
            Message msg = handler.obtainMessage(2 , log.toString()); 
            handler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * creates the monitor. what 1 sets the live readings, 2 sets the log text, and 3 clears the
     * log view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message;
            switch (msg.what) {
                case 1:
                    message = (String) msg.obj;
                    textView.setText(message);
                    textView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    message = (String) msg.obj;
                    infoView.setText(message);
                    infoView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    infoView.setText("");
                    infoView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * The TYPE_PHONE window does not take focus and is not touch-modal, so touches outside it go
     * to the windows behind. Left-top gravity makes layoutParams.x and y offsets from the top-left
     * corner, which the drag code changes.
     */
    private void createFloatView() {
        VLog.d("TalveBex", "BCI createFloatView");
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        floatView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.bci_float, null);
        windowManager.addView(floatView, layoutParams);

        titleButton= (Button)floatView.findViewById(R.id.title);
        closeButton = (Button)floatView.findViewById(R.id.close);
        textView= (TextView)floatView.findViewById(R.id.text);
        infoView= (TextView)floatView.findViewById(R.id.info);
        infoView.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Drags the overlay. DOWN stores the raw pointer position, and each MOVE adds the change
        // since the last event to the window position. For example, a move from (100,200) to
        // (130,190) shifts the window by +30 and -10. Returning false lets the views inside still
        // get the touch.
        floatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
					{
                        touchX = (int) event.getRawX();
                        touchY = (int) event.getRawY();
						break;
					}
                    case MotionEvent.ACTION_MOVE:
					{
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();
                        int moveX = nowX - touchX;
                        int moveY = nowY - touchY;
                        touchX = nowX;
                        touchY = nowY;
                        layoutParams.x += moveX;
                        layoutParams.y += moveY;
                        windowManager.updateViewLayout(floatView, layoutParams);
						break;
					}
                    case MotionEvent.ACTION_UP:
                    default:
					{
						break;
					}
					
                }
                return false;
            }
        });

        // Toggles the log view when the touch ends with UP or CANCEL. Opening it pushes the
        // current log through showLog.
        titleButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    default:
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if(infoVisible) {
                            infoVisible= false;
                            infoView.setVisibility(View.GONE);
                        } else {
                            infoVisible= true;
                            showLog();
                            infoView.setVisibility(View.VISIBLE);
                        }
                }
                return false;
            }

        });

        // Stopping the sampler also removes this overlay.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sampler.onStop();
            }
        });
    }

	private int touchX; 
    private int touchY; 
    private Button titleButton;
    private Button closeButton;
    private TextView textView;
    private TextView infoView;

    /**
     * Skips an empty log, so the view keeps its previous text.
     */
    private void showLog() {
        if (log.length() > 1) {
            Message msg = handler.obtainMessage(2, log.toString()); 
            handler.sendMessage(msg);
        }
    }

	public static BciFloatMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (BciFloatMonitor.class) {
                if (instance == null) {
                    instance = new BciFloatMonitor(context);
                }
            }
        }
		return instance;
    }
	
	/**
	 * Remembers whether the screen is on or off for the prefix of later log lines. Other events
	 * and null intents are ignored.
	 */
	private TalveBexService.FuelObserver screenListener = new TalveBexService.FuelObserver() {
        @Override
        public void onFuelEvent(String event, Intent intent) {
            if (intent != null) {
                if (event.equals("action.screen")) {
                    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        screenState = "scr on ,";
                    } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                        screenState = "scr off,";
                    }
                }
            }
        }
    };

	/**
	 * The isRunning check keeps a second start from adding another overlay and observer.
	 */
	public void startMonitoring() {
        VLog.d("TalveBex", "onStartBCI .");
        if (!sampler.isRunning()) {
            sampler.onStart();
        }
    }

    private class BciSampler extends PeriodicTask {

        /**
         * Uses SAMPLE_INTERVAL as the period and 999 as the delay before the first tick.
         */
        public BciSampler(Context context, String tag) {
            this(context, tag, SAMPLE_INTERVAL, 999);
        }

        public BciSampler(Context context, String tag, int interval, long delay) {
            super(context, tag, interval, delay);
        }

        @Override
        public void onStart() {
            VLog.d("TalveBex", "BCI Start");
            // The lock is only created when none is held. It times out after 300*60*1000 =
            // 18,000,000 ms, or five hours, even if onStop never runs.
            if(wakeLock == null) {
                PowerManager pm = (PowerManager) BciFloatMonitor.this.context
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BCIWakeLock");
                wakeLock.acquire(300*60*1000L /*5 hours*/);
            }
            // The views and the reset state must be ready before super.onStart starts ticks,
            // because handler messages write straight to textView and infoView.
            createFloatView();
        TalveBexService.addObserver(screenListener);
            infoVisible= false;
            sampleCount= 0;
            log.setLength(0);
            screenState= "scr on ,";
            // CURRENT_NONE marks that no current sample has been recorded since this start.
            minCurrent= CURRENT_NONE;
            minIndex= 0;
            ringIndex= 0;
            super.onStart();
        }

        @Override
        public void onStop() {
            VLog.d("TalveBex", "BCI Stop");
            infoVisible= false;
            TalveBexService.removeObserver(screenListener);
            log.setLength(0);
            if(wakeLock != null) {
                wakeLock.release();
                wakeLock= null;
            }
            // The null check makes a repeated stop skip the window removal.
            if(floatView != null) {
                windowManager.removeView(floatView);
                floatView= null;
            }
            super.onStop();
        }

        @Override
        public void onTick(Object reference) {
            // Ticks that arrive after the task has stopped do nothing.
            if (isRunning()) {
                int sum= 0;
                if(++sampleCount >= 5) {
                    sampleCount= 0;
                    sum= 1;
                }
                // An absent node leaves its reading as an empty string in both the display and the
                // log.
                String tboard = "";
                if(tboardSource != null) {
				    tboard = store.readNode(tboardSource);
				}
                String ibatCam = "";
                if(ibatSource != null) {
				    ibatCam = store.readNode(ibatSource);
            	}
            	String vbat = "";
                if(vbatSource != null) {
				    vbat = store.readNode(vbatSource);
            	}
            	String tbat = "";
                if(tbatSource != null) {
				    tbat = store.readNode(tbatSource);
				}
            	String vbus = "";
                if(vchgSource != null) {
				    vbus = store.readNode(vchgSource);
				}

                String currentState= "";
                currentState += "Ibat:   " + ibatCam + " mA\n";
                currentState += "Vbat:  " + vbat + " mV\n";
                currentState += "Tbat:  " + tbat + " \u2103 \n";
                currentState += "Tboard:  " + tboard + " \u2103 \n";
                currentState += "Vbus:  " + vbus + " mV\n";

                // Only on sampling ticks. A reading that is not an integer is logged and leaves
                // its slot with the old value, but ringIndex still advances.
                if(sum != 0) {
                    try {
                        int ibatActual= Integer.parseInt(ibatCam);
                        ringBuffer[ringIndex]= ibatActual;
                        // If the slot being overwritten held the minimum, the whole buffer is
                        // rescanned. Otherwise a new value at or below the minimum replaces it.
                        // For example, with minimum -800 at slot 3, writing -900 at slot 7 makes
                        // slot 7 the minimum. When slot 3 is later overwritten with -500, a rescan
                        // takes place.
                        if(minCurrent == CURRENT_NONE) {
                            minCurrent= ringBuffer[ringIndex];
                            minIndex= ringIndex;
                        } else if(minIndex == ringIndex) {
                            minCurrent= ringBuffer[0];
                            minIndex= 0;
                            for(int i= 1; i < RING_CAPACITY; i++) {
                                // With >=, a tie moves minIndex to the higher slot.
                                if(minCurrent >= ringBuffer[i]) {
                                    minCurrent= ringBuffer[i];
                                    minIndex= i;
                                }
                            }
                        } else if(minCurrent >= ringBuffer[ringIndex]) {
                            minCurrent= ringBuffer[ringIndex];
                            minIndex= ringIndex;
                        }
                    } catch (NumberFormatException e) {
                        VLog.d("TalveBex", "ibat stringToint error:" + e.getMessage());
                    }
                    // Wraps after RING_CAPACITY slots, so slot 0 is reused on the 61st sample.
                    ringIndex= ringIndex+1;
                    if(ringIndex >= RING_CAPACITY) {
                        ringIndex= 0;
                    }
                }

                if(minCurrent == CURRENT_NONE) {
                    currentState += "Imin:\n";
                } else {
                    currentState += "Imin:   " + minCurrent + " mA\n";
                }

                // Adds the debug file's content below the readings when the file exists.
                if(store.fileExists(VCMS_DEBUG)) {
                    currentState += "\n" + store.readFile(VCMS_DEBUG) + "\n";
                }

                Message msg = handler.obtainMessage(1, currentState); 
                handler.sendMessage(msg);

                // Log lines only come from sampling ticks, so one line is written every five
                // ticks.
                if(sum != 0) {
                    String indexString = screenState + FuelHelper.clockFormat.format(new Date()) + ", ";
                    indexString += ibatCam + "mA," + vbat + "mV," + tbat + "\u2103 ," + tboard + "\u2103 ," + vbus + "mV";
                    appendLog(indexString);
                }
            }
        }
    };

    private static final int SAMPLE_INTERVAL= 10000;
    /**
     * A sentinel, not a reading; Imin stays blank while minCurrent equals it.
     */
    private static final int CURRENT_NONE= 10000;
    /**
     * Must match the length of ringBuffer set in the constructor, because the index wrap and the
     * rescan rely on it.
     */
    private static final int RING_CAPACITY= 60;
    private static final String VCMS_DEBUG= "/sys/class/cms_class/debug_info";
}

/*
 * Shows a draggable floating overlay with battery current, battery voltage, battery and board
 * temperatures and charger voltage, read through IoSummary nodes each time the inner
 * PeriodicMonitor delivers data to onData. Every fifth onData call also feeds the current into a
 * 60-slot ring that tracks a minimum. It also prepends a timestamped line to a capped log, which
 * the title button shows or hides. View changes are posted to a Handler, so onData and appendLog
 * never touch views directly. Starting the monitor builds the overlay, takes a wake lock unless
 * debugging, and registers with TalveBexService; the close button stops it and undoes these.
 */
package com.vivo.talvebex.test;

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

import com.vivo.talvebex.TalveBexService;
import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;
import com.vivo.talvebex.R;
import com.vivo.talvebex.SummaryUtils;

import java.util.Date;

import vivo.util.VLog;

public class BatteryCurrentInfo {
	private static final String TAG = "BatteryCurrentInfo";

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile BatteryCurrentInfo sInstance;

	private Context context;
	/**
	 * While false, appendLog still records lines but posts nothing to the log view.
	 */
	private boolean logVisible;

	private BciMonitor monitor;
	private PowerManager.WakeLock wakeLock;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private LinearLayout floatLayout;
	private int touchX;
	private int touchY;

	private Button titleButton;
	private Button closeButton;
	private TextView summaryView;
	private TextView logView;
	/**
	 * Newest line first; appendLog trims it to about LOG_MAX characters.
	 */
	private StringBuffer logBuffer;
	private static final int LOG_MAX = 50 * 1024;

	private IoSummary sysfsReader;
	private IoSummary.Node ibatNode;
	private IoSummary.Node vbatNode;
	private IoSummary.Node tbatNode;
	private IoSummary.Node tboardNode;
	private IoSummary.Node vchgNode;
	/**
	 * Counts onData calls and wraps at 5 to mark when a log line and ring sample are taken.
	 */
	private int sampleCount;
	private String screenState;
	private int[] currentSamples;
	/**
	 * 10000 is a sentinel for no sample yet; the summary then prints an empty Imin.
	 */
	private int minCurrent;
	private int minIndex;
	/**
	 * Next ring slot to write, cycling 0..59.
	 */
	private int ringIndex;
	private static final int MSG_SUMMARY = 1;
	private static final int MSG_LOG_UPDATE = 2;
	private static final int MSG_LOG_SHOW = 3;

	/**
	 * Created without a Looper argument, so it runs on the thread that first calls getInstance;
	 * every view update goes through here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUMMARY:
				String summary = (String)(msg.obj);
				summaryView.setText(summary);
				summaryView.setVisibility(View.VISIBLE);
				break;
			case MSG_LOG_UPDATE:
				String logStr = (String)(msg.obj);
				logView.setText(logStr);
				logView.setVisibility(View.VISIBLE);
				break;
			case MSG_LOG_SHOW:
				logView.setText("");
				logView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Prepends so the log view reads newest first; a separating newline is added only when the
	 * buffer already holds more than one character. When the length passes 51200, everything from
	 * the last newline on is cut, dropping the oldest line.
	 */
	private void appendLog(String log) {
		if (logBuffer.length() <= 1) {
			logBuffer.insert(0, log);
		} else {
			logBuffer.insert(0, log + "\n");
		}
		if (logBuffer.length() > LOG_MAX) {
			int pos = logBuffer.lastIndexOf("\n");
			logBuffer.setLength(pos);
		}
		if (logVisible) {
			Message msg = handler.obtainMessage(MSG_LOG_UPDATE, logBuffer.toString());
			handler.sendMessage(msg);
		}
	}

	private class BciMonitor extends PeriodicMonitor {
		public BciMonitor(Context c, String name) {
			// Default period 10000 and delay 999 are handed to PeriodicMonitor unchanged.
			this(c, name, 10000, 999);
		}

		public BciMonitor(Context c, String name, int period, long delay) {
			super(c, name, period, delay);
		}

		@Override
		public void onIntentReceived(String action, Intent intent) {
			if (intent == null) {
				return;
			}
			// Screen on/off intents only change the prefix written at the start of each log line.
			if (action.equals("action.screen")) {
				if(Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
					screenState = "scr on ,";
				else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
					screenState = "scr off,";
			}
		}

		@Override
		public void start() {
			VLog.d(TAG, "BCI Start");
			if (wakeLock == null && !SummaryUtils.debugEnabled) {
				// do not go into sleep
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BCIWakeLock");
				// Timeout 5 * 3600 * 1000 = 18,000,000 ms, so the lock lapses after five hours
				// even if stop is never called.
				wakeLock.acquire(5 * 3600 * 1000L);
			}
			createFloatView();
			TalveBexService.addListener(this);
			// Each run starts from a clean log, ring position and minimum, so a restart shows no
			// data from the previous run.
			logVisible = false;
			sampleCount = 0;
			logBuffer.setLength(0);
			screenState="scr on ,";
			minCurrent = 10000;
			minIndex = 0;
			ringIndex = 0;
			super.start();
		}

		@Override
		public void stop() {
			VLog.d(TAG, "BCI Stop");
			logVisible = false;
			TalveBexService.removeListener(this);
			logBuffer.setLength(0);
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			// The null check makes a second stop skip removeView on an overlay that is already
			// gone.
			if (floatLayout != null) {
				windowManager.removeView(floatLayout);
				floatLayout = null;
			}
			super.stop();
		}

		@Override
		public void onData(Object data) {
			VLog.d(TAG, "BCI Update");

			if (!getRunning()) {
				return;
			}

			sampleCount++;

			boolean logSplit = false;
			// With sampleCount reset here, logSplit is true on calls 5, 10, 15 and so on.
			if (sampleCount >= 5) {
				logSplit = true;
				sampleCount = 0;
			}

			// A missing node gives an empty string, which shows as blank in the summary and makes
			// parseInt below fail, so no ring sample is stored.
			String ibat = (ibatNode != null ? sysfsReader.getValueOf(ibatNode):"");
			String vbat = (vbatNode != null ? sysfsReader.getValueOf(vbatNode):"");
			String tbat = (tbatNode != null ? sysfsReader.getValueOf(tbatNode):"");
			String tboard = (tboardNode != null ? sysfsReader.getValueOf(tboardNode):"");
			String vbus = (vchgNode != null ? sysfsReader.getValueOf(vchgNode):"");
			String summary = ("Ibat:   " + ibat + " mA\n");
			summary += ("Vbat:  " + vbat + " mV\n");
			summary += ("Tbat:  " + tbat + " ℃ \n");
			summary += ("Tboard:  " + tboard + " ℃ \n");
			summary += ("Vbus:  " + vbus + " mV\n");

			if (logSplit) {
				// track the minimum current over a ring of the last 60 samples
				try {
					int temp = Integer.parseInt(ibat);
					currentSamples[ringIndex] = temp;
					// The first sample sets the minimum. If the slot being overwritten held the
					// minimum, all 60 slots are rescanned; otherwise only the new value is
					// compared. Example: minimum 300 at slot 4; when the ring returns to slot 4
					// with 800, the rescan finds the new lowest. The >= keeps the latest index
					// among equal values.
					if (minCurrent == 10000) {
						minCurrent = currentSamples[ringIndex];
						minIndex = ringIndex;
					} else if (minIndex == ringIndex) {
						minCurrent = currentSamples[0];
						minIndex = 0;
						for (int i = 1; i < 60; i++) {
							if (minCurrent >= currentSamples[i]) {
								minCurrent = currentSamples[i];
								minIndex = i;
							}
						}
					} else {
						if (minCurrent >= currentSamples[ringIndex]) {
							minCurrent = currentSamples[ringIndex];
							minIndex = ringIndex;
						}
					}
				} catch(NumberFormatException ex) {
					VLog.d(TAG, "ibat stringToint error:" + ex.getMessage());
				}

				// The index advances even when parsing failed, so that slot keeps its earlier
				// value.
				ringIndex++;
				if (ringIndex >= 60) {
					ringIndex = 0;
				}
			}

			if (minCurrent == 10000) {
				summary += ("Imin:\n");
			} else {
				summary += ("Imin:   " + minCurrent + " mA\n");
			}

			// Optional extra text, appended as read, only when the file exists.
			if (sysfsReader.fileExists("/sys/class/cms_class/debug_info")) {
				String debugStr = sysfsReader.readFileRaw("/sys/class/cms_class/debug_info");
				summary += ("\n" + debugStr + "\n");
			}
			Message msg = handler.obtainMessage(MSG_SUMMARY, summary);
			handler.sendMessage(msg);

			if (logSplit) {
				// Log line layout: screen prefix, time, then the five readings, comma separated.
				String log = screenState + IoSummary.timeFormat.format(new Date()) + ", ";
				log += (ibat + "mA,");
				log += (vbat + "mV,");
				log += (tbat + "℃ ,");
				log += (tboard + "℃ ,");
				log += (vbus + "mV");
				appendLog(log);
			}
		}
	}

	/**
	 * Nodes are looked up once; any not found stays null and reads as empty in onData.
	 */
	private BatteryCurrentInfo(Context c) {
		context = c;
		sysfsReader = IoSummary.getInstance(c);
		monitor = new BciMonitor(context, "bci");
		ibatNode = sysfsReader.findNode("ibat");
		vbatNode = sysfsReader.findNode("vbat");
		tbatNode = sysfsReader.findNode("tbat");
		tboardNode = sysfsReader.findNode("tboard");
		vchgNode = sysfsReader.findNode("vchg");
		logBuffer = new StringBuffer();
		currentSamples = new int[60];
	}

	/**
	 * Builds a top-left overlay that takes no focus and lets touches outside it reach other
	 * windows.
	 */
	private void createFloatView() {
		VLog.d(TAG, "BCI createFloatView");
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		floatLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.bci_float, null);
		windowManager.addView(floatLayout, layoutParams);
		titleButton = (Button)floatLayout.findViewById(R.id.title);
		closeButton = (Button)floatLayout.findViewById(R.id.close);
		summaryView = (TextView)floatLayout.findViewById(R.id.text);
		logView = (TextView)floatLayout.findViewById(R.id.info);
		logView.setMovementMethod(ScrollingMovementMethod.getInstance());

		// Moves the window by the difference between successive raw positions, e.g. going from
		// (100,200) to (110,195) shifts it by (10,-5). Returning false leaves the event
		// unconsumed.
		floatLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action) {
				case MotionEvent.ACTION_DOWN:
					touchX = (int)event.getRawX();
					touchY = (int)event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					int dx = x - touchX;
					int dy = y - touchY;
					touchX = x;
					touchY = y;
					layoutParams.x += dx;
					layoutParams.y += dy;
					windowManager.updateViewLayout(floatLayout, layoutParams);
					break;
				}
				return false;
			}
		});

		titleButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// Toggles on release or cancel; showing the panel first posts the whole current
				// buffer.
				if (action == MotionEvent.ACTION_UP ||
					action == MotionEvent.ACTION_CANCEL) {
					if (logVisible) {
						logVisible = false;
						logView.setVisibility(View.GONE);
					} else {
						logVisible = true;
						sendLogToView();
						logView.setVisibility(View.VISIBLE);
					}
				}
				return false;
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping the monitor removes this overlay and releases the wake lock.
				monitor.stop();
			}
		});
	}

	private void sendLogToView() {
		// An empty or one-character buffer is not posted.
		if (logBuffer.length() > 1) {
			Message msg = handler.obtainMessage(MSG_LOG_UPDATE, logBuffer.toString());
			handler.sendMessage(msg);
		}
	}

	public static BatteryCurrentInfo getInstance(Context c) {
		if (sInstance == null) {
			synchronized (BatteryCurrentInfo.class) {
				if (sInstance == null) {
					sInstance = new BatteryCurrentInfo(c);
				}
			}
		}
		return sInstance;
	}

	/**
	 * The running check keeps repeated calls from adding a second overlay or listener.
	 */
	public void start() {
		VLog.d(TAG, "onStartBCI .");

		if (!monitor.getRunning()) {
			monitor.start();
		}
	}

}

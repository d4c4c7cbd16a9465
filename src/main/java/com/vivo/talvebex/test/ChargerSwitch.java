/*
 * Runs a repeated plug-in/unplug charging test behind a draggable floating overlay.
 * TalveBexService intents arrive in onIntentReceived. The battery level clears the charging flag
 * at 95% and sets it, turning the charger on, at 5%. While that flag is set, plug, unplug and
 * engine events are posted through recordEvent into onData as types 1, 3 and 2. onData dumps the
 * configured nodes, feeds the type to ChargeRecord to update success and error counts, shows the
 * result, and on unplug appends a CSV row when the record qualifies. Counting happens only after
 * the Run button sets running; the close button stops the monitor and restores charging.
 */
package com.vivo.talvebex.test;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vivo.talvebex.TalveBexService;
import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.PeriodicMonitor;
import com.vivo.talvebex.R;
import com.vivo.talvebex.SecureIntent;
import com.vivo.talvebex.SummaryUtils;

import java.util.ArrayList;

import talvebex.TalveBexLog;
import vivo.util.VLog;

public class ChargerSwitch {
	private static final String TAG = "ChargerSwitch";

	/**
	 * Volatile for the double-checked locking in getInstance.
	 */
	private static volatile ChargerSwitch sInstance;

	private Context context;

	private SwitchMonitor monitor;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private LinearLayout floatLayout;
	private int touchX;
	private int touchY;
	/**
	 * Position at ACTION_DOWN, kept to tell a drag from a tap.
	 */
	private int downX, downY;
	private boolean dragged;

	private Button titleButton;
	private Button runButton;
	private Button closeButton;
	private TextView statusView;

	/**
	 * While false, showLog drops updates, so a hidden panel is not refreshed.
	 */
	private boolean logVisible;
	/**
	 * Set only by the Run button; onData ignores everything while false.
	 */
	private boolean running;
	/**
	 * Cleared at 95% and set at 5% battery in onIntentReceived; while false, plug events turn the
	 * charger off instead of being counted.
	 */
	private boolean chargeEnabled;
	private boolean fastChargeSupported;
	/**
	 * Percentage from the last level intent, or from the capacity file at start.
	 */
	private int batteryLevel;

	private IoSummary sysfsReader;
	private ChargingLoop chargerController;
	private ArrayList<IoSummary.Node> records;
	private IoSummary.LogFileWriter csvLogger;
	private ChargeRecord chargeRecord;

	private static final int MSG_SHOW_LOG = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_LOG) {
				String str = (String)msg.obj;
				showLog(str);
			}
		}
	};

	/**
	 * Per-cycle state: armed means waiting for a plug-in, success and errorCounted describe the
	 * current cycle, and the counters accumulate across cycles until reset.
	 */
	private class ChargeRecord {
		public int total;
		public int successCount;
		public int fgErrors;
		public int shakeErrors;
		public long startTime;
		public int lastLevel;
		public String reason;
		public boolean armed;
		public boolean success;
		public boolean errorCounted;

		public ChargeRecord() {
			reset();
			startTime = System.currentTimeMillis();
		}

		public boolean isValid() {
			// True when fast charging is supported and the cycle either never succeeded or counted
			// an fg error, since errorCounted turns false once such an error is counted.
			return fastChargeSupported && !(success && errorCounted);
		}

		public String toCsvRow() {
			String value = IoSummary.logTimeFormat.format(System.currentTimeMillis()) + ",";
			value += (total + ",");
			value += (successCount + ",");
			value += (fgErrors + ",");
			value += (shakeErrors + ",");
			value += reason;
			return value;
		}

		public String toSummary() {
			String value = "\nTotal count: " + total;
			value += ("\nSuccess count: " + successCount);
			value += ("\n" + chargerController.getCoutValue());
			value += ("\nFg err count: " + fgErrors);
			value += ("\nShake err count: " + shakeErrors);
			value += ("\n" + reason);
			return value;
		}

		public void reset() {
			armed = true;
			success = false;
			// errorCounted true means no fg error has been counted yet in this cycle.
			errorCounted = true;
			reason = "";
			total = 0;
			successCount = 0;
			fgErrors = 0;
			shakeErrors = 0;
		}

		// type: 1 = plugged in, 2 = engine event, 3 = plugged out
		public void handleEvent(int type) {
			// Type 1 opens a cycle only when armed, so repeated plug-ins before an unplug count
			// once. Type 2 compares the level with the level at plug-in: with lastLevel 50, a
			// level of 49 is a drop, 52 is rising too fast, and 50 or 51 is a success. An fg error
			// and a success are each counted at most once per cycle. Type 3 counts a shake error
			// if no success happened, picks the reason by how long the plug stayed in, then
			// re-arms. Other types, such as 0, change nothing.
			switch (type) {
			case 1:
				if (armed) {
					armed = false;
					success = false;
					errorCounted = true;
					startTime = System.currentTimeMillis();
					lastLevel = batteryLevel;
					total++;
				}
				break;
			case 2:
				if (batteryLevel < lastLevel) {
					if (errorCounted) {
						fgErrors++;
						errorCounted = false;
					}
					reason = "charging percent drop";
				} else if (batteryLevel > lastLevel + 1) {
					if (errorCounted) {
						fgErrors++;
						errorCounted = false;
					}
					reason = "charging percent rising too fast";
				} else {
					if (!success) {
						successCount++;
						success = true;
					}
					reason = "";
				}
				break;
			case 3:
				if (!success) {
					shakeErrors++;
					// Whole seconds since plug-in; e.g. 7400 ms gives 7, so under 10 the reason is
					// a short insertion.
					long time = (System.currentTimeMillis() - startTime) / 1000;
					if (time < 10) {
						reason = "short insertion time : " + time + "s";
					} else if (fastChargeSupported) {
						reason = "shake fail";
					} else {
						reason = "fast charging is not supported";
					}
				}
				armed = true;
				break;
			}
		}
	}

	private class SwitchMonitor extends PeriodicMonitor {
		public SwitchMonitor(Context c, String name) {
			// Default period 10000 and delay 2000 are handed to PeriodicMonitor unchanged.
			this(c, name, 10000, 2000);
		}

		public SwitchMonitor(Context c, String name, int period, long delay) {
			super(c, name, period, delay);
		}

		@Override
		public void onIntentReceived(String action, Intent intent) {
			TalveBexLog.logDebug(TAG, "onChanged:action = "+action+",intent="+intent);
			if (action == null || intent == null) {
				return;
			}
			intent = new SecureIntent(intent);

			// Any non-zero engine extra counts as event 2, but only while charging is enabled.
			if (action.equals("action.engine")) {
				int state = intent.getIntExtra("engine", 0);

				if (state != 0) {
					VLog.d(TAG, "engine");
					if (chargeEnabled) {
						recordEvent(2);
					}
				}
			} else if (action.equals("action.plug")) {
				int state = intent.getIntExtra("plugged", 0);
				if (state != 0) {
					VLog.d(TAG, "insert");
					if (chargeEnabled) {
						recordEvent(1);
					} else {
						// A plug-in while charging is disabled is not counted; the charger is
						// switched off instead.
						VLog.d(TAG, "insert disable");
						chargerController.setChargeSwitch(false);
						chargerController.controlCharger(false);
					}
				} else {
					VLog.d(TAG, "plugout");
					if (chargeEnabled) {
						recordEvent(3);
					}
				}
			} else if (action.equals("action.soc")) {
				int value = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Level as a percentage of scale, e.g. level 45 with scale 50 gives 90.
				batteryLevel = (int)(value * 100.0f / scale);
				// Hysteresis: at 95% or more only the flag is cleared, and the charger is turned
				// off at the next plug-in; at 5% or less the flag is set and the charger turned
				// back on. Between the two thresholds nothing changes.
				if (batteryLevel >= 95 && chargeEnabled) {
					chargeEnabled = false;
				} else if (batteryLevel <= 5 && !chargeEnabled) {
					chargeEnabled = true;
					chargerController.setChargeSwitch(true);
					chargerController.controlCharger(true);
				}
			}
		}

		@Override
		public void start() {
			VLog.d(TAG, "CS Start");
			// The node list comes from the switchover resource array, filtered by IoSummary into
			// records, which stop clears.
			String[] nodeNames = context.getResources().getStringArray(R.array.switchover);
			sysfsReader.filterNodes(nodeNames, records);

			createFloatView();
			chargeRecord = new ChargeRecord();
			TalveBexService.addListener(this);
			logVisible = true;
			// Counting waits for the Run button even though the monitor is running.
			running = false;
			fastChargeSupported = SummaryUtils.isFastChargeEnabled();

			statusView.setText("waiting to start ...");
			batteryLevel = sysfsReader.readIntFromFile("/sys/class/power_supply/battery/capacity");
			// The initial charging flag follows the same 95% threshold used for level intents.
			if (batteryLevel < 95) {
				chargeEnabled = true;
			} else {
				chargeEnabled = false;
			}
			chargerController = ChargingLoop.getInstance(context);
			chargerController.setWakeLock(true);

			super.start();
		}

		@Override
		public void stop() {
			VLog.d(TAG, "CS Stop");
			logVisible = false;
			running = false;
			TalveBexService.removeListener(this);
			// Charging is switched back on so the device is not left with its charger off after
			// the test.
			if (!chargeEnabled) {
				chargeEnabled = true;
				chargerController.setChargeSwitch(true);
			}
			chargerController.setWakeLock(false);
			if (floatLayout != null) {
				windowManager.removeView(floatLayout);
				floatLayout = null;
			}
			// Half a second passes before the CSV streams are closed; the logger is dropped so the
			// next run makes a new writer with its header.
			if (csvLogger != null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				csvLogger.closeStreams();
				csvLogger = null;
			}
			if (!records.isEmpty()) {
				records.clear();
			}
			super.stop();
		}

		@Override
		public void onData(Object data) {
			// Both the monitor and the Run button must be active.
			if (!getRunning() || !running) {
				return;
			}

			StringBuffer sb = new StringBuffer();
			int state = 0;
			// Null data gives state 0, which ChargeRecord ignores, so such a call only refreshes
			// the display.
			if (data != null) {
				state = (Integer)data;
			}
			for (IoSummary.Node r : records) {
				r.dump(sb);
			}
			chargeRecord.handleEvent(state);
			sb.append(chargeRecord.toSummary());
			Message msg = handler.obtainMessage(MSG_SHOW_LOG, sb.toString());
			handler.sendMessage(msg);

			// Rows are written only on unplug; the first one also creates the writer and its
			// header line.
			if (state == 3 && chargeRecord.isValid()) {
				if (csvLogger == null) {
					csvLogger = sysfsReader.new LogFileWriter("plug_pull", "csv", true);
					csvLogger.write("time,total,success,fgerr,shakeerr,reason");
				}
				csvLogger.write(chargeRecord.toCsvRow());
			}
		}

		/**
		 * Posts only while the monitor runs, so events after stop are dropped.
		 */
		public void recordEvent(int state) {
			if (getRunning()) {
				postData(state);
			}
		}
	}

	private ChargerSwitch(Context c) {
		context = c;
		sysfsReader = IoSummary.getInstance(c);
		monitor = new SwitchMonitor(context, "switch");
		records = new ArrayList<IoSummary.Node>();
	}

	private void createFloatView() {
		VLog.d(TAG, "CS createFloatView");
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

		floatLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.switch_float, null);
		windowManager.addView(floatLayout, layoutParams);
		titleButton = (Button)floatLayout.findViewById(R.id.title);
		runButton = (Button)floatLayout.findViewById(R.id.run);
		closeButton = (Button)floatLayout.findViewById(R.id.close);
		statusView = (TextView)floatLayout.findViewById(R.id.info);

		// One listener both drags the window and toggles the status panel; a release after a drag
		// does not toggle.
		titleButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action) {
				case MotionEvent.ACTION_DOWN:
					touchX = (int)event.getRawX();
					touchY = (int)event.getRawY();
					downX = touchX;
					downY = touchY;
					dragged = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int x = (int)event.getRawX();
					int y = (int)event.getRawY();
					int slop = ViewConfiguration.get(context).getScaledTouchSlop();
					// Once the finger has moved beyond the touch slop from the down position, the
					// gesture stays a drag until the next ACTION_DOWN.
					if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
						dragged = true;
					}
					int dx = x - touchX;
					int dy = y - touchY;
					touchX = x;
					touchY = y;
					layoutParams.x += dx;
					layoutParams.y += dy;
					windowManager.updateViewLayout(floatLayout, layoutParams);
					break;
				// A release toggles the status view, unless the gesture was a drag.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (dragged) {
						break;
					}
					if (logVisible) {
						logVisible = false;
						statusView.setVisibility(View.GONE);
					} else {
						logVisible = true;
						statusView.setVisibility(View.VISIBLE);
					}
					break;
				}
				return false;
			}
		});

		runButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting a run resets all counters; stopping keeps them on screen.
				if (running) {
					running = false;
					runButton.setText(R.string.start);
				} else {
					running = true;
					chargeRecord.reset();
					runButton.setText(R.string.stop);
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the monitor, which removes the overlay and restores charging.
				monitor.stop();
			}
		});
	}

	public static ChargerSwitch getInstance(Context c) {
		if (sInstance == null) {
			synchronized (ChargerSwitch.class) {
				if (sInstance == null) {
					sInstance = new ChargerSwitch(c);
				}
			}
		}
		return sInstance;
	}

	private void showLog(String log) {
		if (logVisible) {
			statusView.setText(log);
			statusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starting again while running does nothing.
	 */
	public void start() {
		VLog.d(TAG, "onStartCS .");
		if (!monitor.getRunning()) {
			monitor.start();
		}
	}

}

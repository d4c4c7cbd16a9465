/*
 * Runs a battery charge/discharge cycling test. It turns charging on at a lower capacity and off
 * at an upper one, counts the cycles and handshakes, and shows the results in a draggable floating
 * window. ensureLoopStarted starts the inner periodic task, whose start() takes a wake lock,
 * detects the control scheme, and sets up the coulomb recorder, the statistics and the window
 * before it registers a battery observer. Cycling only begins once the Run button sets running.
 * Battery intents pass from the observer through ChargeLoop.handleIntent and onData into
 * ChargeStats.update, which decides when to call setCharging; the report then goes through the
 * handler to showInfo.
 */
package com.vivo.talvebex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.fuel.summary.TalveBexRecorder;
import vivo.util.VLog;

// Controller for the charge/discharge loop test
public class ChargeLoopController {

    // Battery event observer
    private TalveBexService.FuelObserver serviceListener = new TalveBexService.FuelObserver() {

		// Forwards the soc, plug, battery status and engine events to the loop and ignores all
		// other names. A plug event while cycling first reasserts the current switch state, so
		// plugging in a cable cannot silently undo a cutoff.
		@Override
		public void onFuelEvent(String name, Intent intent) {
			if (name == null || intent == null) {
				return;
			}
			if (name.equals("action.soc") || name.equals("action.plug") ||
				name.equals("action.bstatus") || name.equals("action.engine")) {
				// Both flags are needed: loop.isRunning() reflects the periodic task, while
				// running reflects the user's Run/Stop toggle.
				if (running && loop.isRunning() && name.equals("action.plug")) {
					setCharging(chargeEnabled);
				}
			    loop.handleIntent(intent);
			}
		}
	};

	/**
	 * Periodic task that owns the test session: start() prepares every shared field the stats and
	 * report read, onData turns each battery intent into a report message, and stop() restores
	 * charging and tears down the window.
	 */
	private class ChargeLoop extends PeriodicTask {

        @Override
        public void start() {
        	// Order matters here: setWakeLock(true) also runs detectScheme, so scheme and node
        	// paths exist before any setCharging call; stats and the float view must exist before
        	// the observer is added, because onData and showInfo dereference them.
        	VLog.d("TalveBex", "CL Start");

        	// set wake lock for keep charge loop test run
        	ChargeLoopController.this.setWakeLock(true);

        	ChargeLoopController.this.loadLabels();
			// hasFault is cleared only here, so a fault stays latched until the loop is stopped
			// and started again; pressing Run does not clear it.
			ChargeLoopController.this.hasFault = false;

			// read current battery level
			ChargeLoopController.this.startLevel = ChargeLoopController.this.endLevel = ChargeLoopController.this.level =
		            ChargeLoopController.this.sysNodes.readIntFromFile("/sys/class/power_supply/battery/capacity");

            // Start coulomb meter
			ChargeLoopController.this.coulombMeter = TalveBexRecorder.getInstance(ChargeLoopController.this.context);
			// The recorder is shared through getInstance, so it is started only if it is not
			// already recording.
			if (!ChargeLoopController.this.coulombMeter.isRecording()) {
				ChargeLoopController.this.coulombMeter.startRecord();
			}

			String[] nodeKeys = ChargeLoopController.this.context.getResources().getStringArray(R.array.cloop);
			ChargeLoopController.this.sysNodes.selectNodes(nodeKeys, ChargeLoopController.this.coulombNodes);
			ChargeLoopController.this.coulombNode = ChargeLoopController.this.sysNodes.findNode("coulomb");
			// Start and end readings begin equal, so the first report shows the same coulomb value
			// twice until the first switch.
			ChargeLoopController.this.startCoulomb = ChargeLoopController.this.endCoulomb = ChargeLoopController.this.sysNodes.nodeValue(ChargeLoopController.this.coulombNode);
			ChargeLoopController.this.stats = new ChargeStats();

			ChargeLoopController.this.createFloatView();
			TalveBexService.addObserver(serviceListener);

			// These defaults are reapplied on every start and overwrite limits set in the dialog
			// during an earlier session; running is false, so nothing switches until Run is
			// pressed.
			ChargeLoopController.this.lowerCapacity = 3;
			ChargeLoopController.this.upperCapacity = 95;
			ChargeLoopController.this.infoVisible = true;
			ChargeLoopController.this.running = false;
			ChargeLoopController.this.chargeEnabled = true;
			ChargeLoopController.this.infoText.setText("waiting to start ...");

            super.start();
        }

        @Override
        public void stop() {
        	VLog.d("TalveBex", "CL Stop");
        	// Hiding the info first makes showInfo ignore any report still queued in the handler.
        	ChargeLoopController.this.infoVisible = false;
        	// running is cleared before setCharging(true) further down, so that call neither
        	// re-estimates capacity nor drives the stability app.
        	ChargeLoopController.this.running = false;
        	if (ChargeLoopController.this.coulombMeter.isRecording()) {
        		ChargeLoopController.this.coulombMeter.stopRecord();
        	}
        	// The observer is removed before the window is removed, so later events cannot post
        	// reports into a detached view.
        	TalveBexService.removeObserver(serviceListener);
        	ChargeLoopController.this.setWakeLock(false);
			if (ChargeLoopController.this.floatLayout != null) {
				ChargeLoopController.this.windowManager.removeView(ChargeLoopController.this.floatLayout);
				ChargeLoopController.this.floatLayout = null;
			}
			// The node list is emptied here and refilled by selectNodes on the next start.
			if (!ChargeLoopController.this.coulombNodes.isEmpty()) {
				ChargeLoopController.this.coulombNodes.clear();
			}
			ChargeLoopController.this.setCharging(true);
			// re-enable the protect node
			if (ChargeLoopController.this.scheme == 3) {
				// Scheme 3 uses the opposite protect value from the others, matching the enable
				// branch of setCharging.
				ChargeLoopController.this.sysNodes.runShell(ChargeLoopController.this.sysNodes.cmdPrefix + "0 > " + ChargeLoopController.this.protectNode);
			} else {
				ChargeLoopController.this.sysNodes.runShell(ChargeLoopController.this.sysNodes.cmdPrefix + "1 > " + ChargeLoopController.this.protectNode);
			}
        	super.stop();
        }

        /**
         * Builds one report for each posted intent; when data is null, stats.update skips the
         * battery logic and only runs the fault checks.
         */
        @Override
        public void onData(Object data) {
        	// Events that arrive while paused are dropped, so counters only move while cycling.
        	if (isRunning() && ChargeLoopController.this.running) {
        		StringBuffer buffer = new StringBuffer();

				Intent intent = null;
				if (data != null) {
					intent = (Intent) data;
				}

				for (SummaryNode node : ChargeLoopController.this.coulombNodes) {
        			node.appendTo(buffer);
        		}

				// Whatever the switch state, the line lists the reading from the previous switch,
				// the reading from the latest switch, then the live value; which field holds the
				// newer reading depends on whether charging was last enabled or disabled.
				if (ChargeLoopController.this.chargeEnabled) {
					buffer.append("coulomb:" + ChargeLoopController.this.endCoulomb
										+ "," + ChargeLoopController.this.startCoulomb + "," + ChargeLoopController.this.sysNodes.nodeValue(ChargeLoopController.this.coulombNode) + "\n");
				} else {
					buffer.append("coulomb:" + ChargeLoopController.this.startCoulomb
										+ "," + ChargeLoopController.this.endCoulomb + "," + ChargeLoopController.this.sysNodes.nodeValue(ChargeLoopController.this.coulombNode) + "\n");
				}

				ChargeLoopController.this.stats.update(intent);

        		buffer.append(ChargeLoopController.this.stats.buildReport());

        		// The text goes to the handler as message 1, so the TextView is updated on the
        		// handler's thread rather than on the caller's.
        		Message msg = ChargeLoopController.this.handler.obtainMessage(1, buffer.toString());
        		ChargeLoopController.this.handler.sendMessage(msg);
        	}
        }

        /**
         * Only queues the intent while the task is running; onData then processes it.
         */
        public void handleIntent(Intent intent) {
        	if (isRunning()) {
        		postData(intent);
        	}
        }

        public ChargeLoop(Context context, String name) {
            // Passes 10000 and 3000 as the period and delay to PeriodicTask.
            this(context, name, 10000, 3000);
        }

        public ChargeLoop(Context context, String name, int period, long delay) {
            super(context, name, period, delay);
        }
    }

    /**
     * Per-session counters plus a small state machine. ready allows one retry of a switch before a
     * failure is reported, and handshakeDone records whether a nonzero engine value was seen
     * during the current charge.
     */
    private class ChargeStats {
    	boolean ready;
    	boolean handshakeDone;
    	long startTime;
    	String statusText;
    	String faultText;
    	long chargeCount;
    	long successCount;
    	boolean fexFifoEnabled;

    	/**
    	 * Rearms the retry flag and zeroes the counters and texts; fexFifoEnabled is left
    	 * unchanged.
    	 */
    	public void reset() {
    		this.ready = true;
    		this.handshakeDone = false;
    		this.statusText = "";
    		this.faultText = "";
    		this.chargeCount = 0;
    		this.successCount = 0;
    	}

    	public ChargeStats() {
    		reset();
    		this.startTime = System.currentTimeMillis();
    		// When the fex_fifo node exists, its path is stored on the controller for
    		// detectSocException; otherwise soc exception checks are skipped for the whole
    		// session.
    		if (ChargeLoopController.this.sysNodes.getNodePath("fex_fifo") != null) {
    			this.fexFifoEnabled = true;
    			ChargeLoopController.this.fexFifoPath = ChargeLoopController.this.sysNodes.getNodePath("fex_fifo");
    		} else {
    			VLog.d("TalveBex", "old version fex write from fmea");
    			this.fexFifoEnabled = false;
    		}
    	}

    	/**
    	 * Decides the next switch from the battery intent, then gathers faults from the recorder
    	 * alert and from the fex fifo.
    	 */
    	public void update(Intent i) {
			if (i != null) {
				Intent intent = new SecureIntent(i);
				// Float division avoids truncation before scaling, e.g. level 114 with scale 200
				// gives 100*114/200 = 57.
				float level = intent.getIntExtra("level", 0);
				float scale = intent.getIntExtra("scale", 100);
				ChargeLoopController.this.level = (int)(100*level/scale);
				int plugged = intent.getIntExtra("plugged", 0);
				int bstatus = intent.getIntExtra("status", 0);
				int engine = intent.getIntExtra("engine", 0);
				if (ChargeLoopController.this.chargeEnabled) {
					// The first nonzero engine value seen while charging is enabled counts as a
					// successful handshake for this cycle.
					if (!this.handshakeDone && engine != 0) {
						this.handshakeDone = true;
						this.statusText = "handshake success";
					}
					// While charging is enabled, one branch handles charging actually running and
					// the other handles it not yet running.
					if (plugged != 0 &&
						(bstatus == BatteryManager.BATTERY_STATUS_CHARGING || bstatus == BatteryManager.BATTERY_STATUS_FULL)) {
						// battery is charging or full
						if (ChargeLoopController.this.level >= ChargeLoopController.this.upperCapacity) {
							// Reaching the upper limit completes one cycle; it also counts as a
							// success only if a handshake was seen, then the stats rearm and
							// charging is cut off.
							this.chargeCount++;
							if (this.handshakeDone) {
								this.successCount++;
							}
		    				this.ready = true;
		    				this.handshakeDone = false;
		        			this.statusText = "";
		    				ChargeLoopController.this.setCharging(false);
						} else {
							// The 14400 s (4 h) limit counts from startTime. reset() does not
							// clear startTime; the constructor, each start and the low-level rearm do.
							if (this.ready && (System.currentTimeMillis()-this.startTime)/1000 > 14400L) {
								// With ready cleared, the timeout is reported only once, and a
								// later loss of charging goes to the enable-failure path instead
								// of a retry.
								this.ready = false;
								this.statusText = "charging timeout fail !";
							}
						}
					} else {
						// First time charging is not running: retry the enable once and clear
						// ready; if it is still not running on a later event, report the failure.
						if (this.ready) {
							ChargeLoopController.this.setCharging(true);
		    				this.ready = false;
						} else {
		    				this.handshakeDone = false;
							this.statusText = "charging enable fail !";
						}
					}
				} else {
					// Charging should be off here; if the battery still reports charging, retry
					// the cutoff once, then report a disable failure.
					if (plugged != 0 &&
						(bstatus == BatteryManager.BATTERY_STATUS_CHARGING || bstatus == BatteryManager.BATTERY_STATUS_FULL)) {
						// After the cutoff at the upper limit ready is true, so the first event
						// still showing charging triggers one retry.
						if (this.ready) {
		    				ChargeLoopController.this.setCharging(false);
		    				this.ready = false;
						} else {
							this.statusText = "charging disable fail !";
						}
					} else {
						// battery level is low
						if (ChargeLoopController.this.level <= ChargeLoopController.this.lowerCapacity) {
		    				// Reaching the lower limit while discharging rearms the stats,
		    				// restarts the timeout clock and turns charging back on, which starts
		    				// the next cycle.
		    				this.ready = true;
		    				this.handshakeDone = false;
		        			this.statusText = "";
		        			this.startTime = System.currentTimeMillis();
		    				ChargeLoopController.this.setCharging(true);
						}
					}
				}
				VLog.d("TalveBex", "level:" + ChargeLoopController.this.level + ", plugged:" + plugged + ", switch:" + ChargeLoopController.this.chargeEnabled);
			}
			// A recorder alert latches hasFault, which makes the report show the error status and
			// makes showInfo halt the test.
			String message = ChargeLoopController.this.coulombMeter.getAlertMessage();
			if (message != null) {
				this.faultText = message;
				ChargeLoopController.this.hasFault = true;
			}
			message = detectSocException();
			if (message != null) {
				// Soc messages are appended, not replaced, so faultText keeps growing with each
				// update that finds one until reset() clears it.
				this.faultText = this.faultText + message;
			}
        }

        /**
         * Report lines in order: capacity range, cycle count, handshake successes, Cout info from
         * the cable node, extra fault text, charge status and soc status, after a leading newline.
         */
        public String buildReport() {
        	StringBuilder builder = new StringBuilder("\n");
            builder.append(ChargeLoopController.this.percentRangeLabel + ChargeLoopController.this.lowerCapacity + "%~" + ChargeLoopController.this.upperCapacity + "%\n");
            builder.append(ChargeLoopController.this.cycleLabel + this.chargeCount + "\n");
            builder.append(ChargeLoopController.this.successCountLabel + this.successCount + "\n");
            builder.append(ChargeLoopController.this.readCoutInfo() + "\n");
			builder.append(ChargeLoopController.this.extraInfoLabel + this.faultText + "\n");
			builder.append(ChargeLoopController.this.chgStatusLabel + this.statusText + "\n");
			if (ChargeLoopController.this.hasFault) {
				builder.append(ChargeLoopController.this.socStatusLabel + ChargeLoopController.this.errorLabel + "\n");
			} else {
				builder.append(ChargeLoopController.this.socStatusLabel + ChargeLoopController.this.normalLabel + "\n");
			}
            return builder.toString();
        }

        /**
         * Reads the whole fifo and returns a message only for the last line whose soc status is
         * nonzero, because each match overwrites message; it returns null when the fifo is
         * disabled, empty or has no such line.
         */
        public String detectSocException() {
        	String message = null;
        	if (this.fexFifoEnabled) {
				String fex = ChargeLoopController.this.sysNodes.readFileAll(ChargeLoopController.this.fexFifoPath);
				if (fex != null && fex.length() > 1) {
					String[] fexArray = fex.split("\n");
					for (int i=0; i<fexArray.length; i++) {
						// A line needs at least two comma fields; its first field is then split on
						// ':', and the value after the colon must be a 2 followed by six digits.
						String args[] = fexArray[i].split(",");
						if (args.length > 1) {
							args = args[0].split(":");
							if (args.length > 1 && args[1].matches("2\\d{6}")) {
								// message is an soc fex
								int length = args[1].length();
								// The two characters before the final one are parsed as hex, e.g.
								// value 2000150 gives substring "15", which is 0x15 = 21 and sets
								// bits 1, 4 and 16: SOC_DEVIATE, SOC_CLIMB and SOC_HOP.
								int status = Integer.parseInt(args[1].substring(length-3, length-1), 16);
								if (status != 0) {
									// The message starts with a timestamp and then lists one name
									// for each set bit.
									message = "\nsoc exception:" + TalveBexCollector.TIME_FORMAT.format(Long.valueOf(System.currentTimeMillis())) + "\n";
									if ((status & 1) != 0) {
										message += "SOC_DEVIATE,";
									}
									if ((status & 2) != 0) {
										message += "SOC_NEVER_FULL,";
									}
									if ((status & 4) != 0) {
										message += "SOC_CLIMB,";
									}
									if ((status & 8) != 0) {
										message += "SOC_HANG,";
									}
									if ((status & 16) != 0) {
										message += "SOC_HOP,";
									}
									if ((status & 32) != 0) {
										message += "SOC_DROP,";
									}
									if ((status & 64) != 0) {
										message += "SOC_FAST,";
									}
									if ((status & 128) != 0) {
										message += "SOC_FIRST_HOP";
									}
								}
							}
						}
					}
				}
				return message;
        	} else {
        		return message;
        	}
        }
    }

    private Context context;
	private ChargeStats stats;
    private TalveBexCollector sysNodes;

    /**
     * Charge control scheme 1 to 4, chosen by detectScheme; while it is still 0, setCharging
     * writes no node but still updates its fields.
     */
    private int scheme;
    private String chgNode;
    private String protectNode;
    private String cableMatchedNode;
    /**
     * Last switch state requested through setCharging; it is not read back from the hardware.
     */
    private boolean chargeEnabled;
    private String fexFifoPath;
    /**
     * The user's Run/Stop toggle, separate from whether the periodic task itself is running.
     */
    private boolean running;

    /**
     * Battery percentage, updated from the capacity file and from each battery intent.
     */
    private int level;
    private boolean infoVisible;

	/**
	 * Level and coulomb readings taken at the most recent enable (start) and disable (end)
	 * switches; setCharging uses them to re-estimate capacity.
	 */
	private int startLevel;
	private int endLevel;
	private String startCoulomb;
	private String endCoulomb;
    private TalveBexRecorder coulombMeter;
    private SummaryNode coulombNode;
	private ArrayList<SummaryNode> coulombNodes;
	/**
	 * Fallback capacity set in the constructor; updateCoulomb uses it in place of outlier
	 * estimates.
	 */
	private int coulombLimit;

	private boolean hasFault;

    // lowerCapacity: lower battery capacity
    // upperCapacity: upper battery capacity
    private int lowerCapacity;
    /**
     * Cycle limits in percent; the dialog only accepts 1..100 with lower below upper and otherwise
     * restores 3 and 95.
     */
    private int upperCapacity;

	private String percentRangeLabel;
	private String cycleLabel;
	private String successCountLabel;
	private String chgStatusLabel;
	private String socStatusLabel;
	private String extraInfoLabel;
	private String normalLabel;
	private String errorLabel;

	private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    private PowerManager.WakeLock wakeLock;

    private WindowManager windowManager;
    private LinearLayout floatLayout;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Raw screen position of the last touch event, used to turn a drag into window offsets.
     */
    private int touchX;
    private int touchY;

    private Button titleButton;
    private Button runButton;
    private Button setButton;
    private Button closeButton;
    private TextView infoText;
    private Dialog capacityDialog;
    private ChargeLoop loop;

    // Singleton
    private static volatile ChargeLoopController instance;

    /**
     * Message 1 carries report text for showInfo; other message codes are ignored.
     */
    private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					String message = (String) msg.obj;
					showInfo(message);
					break;
			}
		}
	};

	/**
	 * coulombLimit is capacity*97/100 - 20, e.g. a capacity of 4000 gives 3880 - 20 = 3860.
	 */
	private ChargeLoopController(Context ctx) {
        this.context = ctx;
        this.sysNodes = TalveBexCollector.getInstance(ctx);
		this.loop = new ChargeLoop(this.context, "cloop");
		this.coulombNodes = new ArrayList<SummaryNode>();
        this.coulombLimit = DeviceInfo.getBatteryCapacity(this.context)*97/100 - 20;
	}

    /**
     * Double-checked locking on a volatile field; only the context from the first call is kept,
     * and later contexts are ignored.
     */
    public static ChargeLoopController getInstance(Context ctx) {
        if (instance == null) {
            synchronized (ChargeLoopController.class) {
                if (instance == null) {
                    instance = new ChargeLoopController(ctx);
                }
            }
        }
        return instance;
    }

	/**
	 * Adds the overlay window at the top-left corner and wires its four buttons; it must run
	 * before infoText is used.
	 */
	private void createFloatView() {
		VLog.d("TalveBex", "CL createFloatView");
		this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		this.layoutParams = new WindowManager.LayoutParams();

		this.layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		this.layoutParams.format = PixelFormat.TRANSPARENT;
		// Not focusable and not touch-modal, so touches outside the overlay still reach the app
		// underneath, and the screen stays on while the overlay is shown.
		this.layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		this.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		this.layoutParams.x = 0;
		this.layoutParams.y = 0;
		this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		this.floatLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.loop_float, null);
		this.windowManager.addView(this.floatLayout, this.layoutParams);
		this.titleButton = (Button) this.floatLayout.findViewById(R.id.title);
		this.runButton = (Button) this.floatLayout.findViewById(R.id.run);
		this.setButton = (Button) this.floatLayout.findViewById(R.id.set);
		this.closeButton = (Button) this.floatLayout.findViewById(R.id.close);
		this.infoText = (TextView) this.floatLayout.findViewById(R.id.info);

		// Dragging the title moves the window; a drag also ends in ACTION_UP, so each drag toggles
		// the info text as well as each tap does.
		this.titleButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						ChargeLoopController.this.touchX = (int) event.getRawX();
						ChargeLoopController.this.touchY = (int) event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						int newX = (int) event.getRawX();
						int newY = (int) event.getRawY();
						// Deltas are taken between consecutive move events, e.g. moving from x 100
						// to 130 shifts the window 30 pixels right.
						int deltaX = newX - ChargeLoopController.this.touchX;
						int deltaY = newY - ChargeLoopController.this.touchY;
						ChargeLoopController.this.touchX = newX;
						ChargeLoopController.this.touchY = newY;
						ChargeLoopController.this.layoutParams.x += deltaX;
						ChargeLoopController.this.layoutParams.y += deltaY;
						ChargeLoopController.this.windowManager.updateViewLayout(ChargeLoopController.this.floatLayout, ChargeLoopController.this.layoutParams);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						if (ChargeLoopController.this.infoVisible) {
							ChargeLoopController.this.infoVisible = false;
			                ChargeLoopController.this.infoText.setVisibility(View.GONE);
						} else {
							ChargeLoopController.this.infoVisible = true;
			                ChargeLoopController.this.infoText.setVisibility(View.VISIBLE);
						}
						break;
				}

				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
		this.runButton.setEnabled(true);
		this.runButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Stop only pauses event handling; it does not touch the charge switch.
            	if (ChargeLoopController.this.running) {
            		ChargeLoopController.this.running = false;
            		ChargeLoopController.this.runButton.setText(R.string.start);
            	} else {
            		ChargeLoopController.this.running = true;
            		// Counters and status are cleared on every start, and startTime is restarted.
            		ChargeLoopController.this.stats.reset();
            		// reset() does not restart startTime, so it is set here to restart the timeout
            		// clock.
            		ChargeLoopController.this.stats.startTime = System.currentTimeMillis();
            		ChargeLoopController.this.runButton.setText(R.string.stop);
            		ChargeLoopController.this.level = ChargeLoopController.this.sysNodes.readIntFromFile("/sys/class/power_supply/battery/capacity");
            		// The first switch comes from the current level, e.g. 97% with an upper limit
            		// of 95 cuts charging off at once, while 50% enables it; running is already
            		// true, so this switch also drives the stability app.
            		if (ChargeLoopController.this.level >= ChargeLoopController.this.upperCapacity) {
            			ChargeLoopController.this.setCharging(false);
            		} else {
            			ChargeLoopController.this.setCharging(true);
            		}
            	}
            }
        });
		this.setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCapacityDialog();
            }
		});
		this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Closing stops the whole task, which removes this window in stop().
            	ChargeLoopController.this.loop.stop();
            }
        });
	}

	/**
	 * Builds a new system-alert dialog each time it is shown; Enter applies both limits and Cancel
	 * changes nothing.
	 */
	public void showCapacityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		View view = LayoutInflater.from(this.context).inflate(R.layout.capacity_limit, null);
		builder.setView(view);
		this.capacityDialog = builder.create();
		this.capacityDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		final EditText lowerCapacityEdit = (EditText) view.findViewById(R.id.lower_capacity);
		final EditText upperCapacityEdit = (EditText) view.findViewById(R.id.upper_capacity);
		Button enterButton = (Button) view.findViewById(R.id.enter);
		enterButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// An empty or non-numeric field throws NumberFormatException and falls back to the
				// default for that field alone.
				String capacity = lowerCapacityEdit.getText().toString();
				if (capacity != null) {
					try
					{
						ChargeLoopController.this.lowerCapacity = Integer.parseInt(capacity);
					}
					catch (NumberFormatException e)
					{
						ChargeLoopController.this.lowerCapacity = 3;
						VLog.d("TalveBex", "lower_capacity stringToint error:" + e.getMessage());
					}
				}
				capacity = upperCapacityEdit.getText().toString();
				if (capacity != null) {
					try
					{
						ChargeLoopController.this.upperCapacity = Integer.parseInt(capacity);
					}
					catch (NumberFormatException e)
					{
						ChargeLoopController.this.upperCapacity = 95;
						VLog.d("TalveBex", "upper_capacity stringToint error:" + e.getMessage());
					}
				}
				// An invalid pair resets both limits, e.g. lower 50 with upper 40 becomes 3 and
				// 95.
				if (ChargeLoopController.this.lowerCapacity >= ChargeLoopController.this.upperCapacity ||
						ChargeLoopController.this.lowerCapacity < 1 || ChargeLoopController.this.lowerCapacity > 100 ||
						ChargeLoopController.this.upperCapacity < 1 || ChargeLoopController.this.upperCapacity > 100) {
					ChargeLoopController.this.lowerCapacity = 3;
					ChargeLoopController.this.upperCapacity = 95;
				}
				ChargeLoopController.this.capacityDialog.dismiss();
			}
		});
		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				ChargeLoopController.this.capacityDialog.dismiss();
			}
		});
		this.capacityDialog.show();
	}

    /**
     * Labels are reread from resources on every loop start.
     */
    private void loadLabels() {
        Resources res = this.context.getResources();
        this.percentRangeLabel = res.getText(R.string.percent_range).toString();
        this.cycleLabel = res.getText(R.string.chg_cycle).toString();
        this.successCountLabel = res.getText(R.string.hs_success_count).toString();
        this.chgStatusLabel = res.getText(R.string.chg_status).toString();
        this.socStatusLabel = res.getText(R.string.soc_status).toString();
        this.extraInfoLabel = res.getText(R.string.extra_info).toString();
        this.normalLabel = res.getText(R.string.status_normal).toString();
        this.errorLabel = res.getText(R.string.status_error).toString();
    }

    /**
     * Shows the report only while the info is visible. A latched fault halts cycling, disables
     * Run, restores charging and rewrites the protect node the same way stop() does.
     */
    private void showInfo(String message) {
    	if (ChargeLoopController.this.infoVisible) {
            ChargeLoopController.this.infoText.setText(message);
            ChargeLoopController.this.infoText.setVisibility(View.VISIBLE);

			// running is cleared before setCharging, so this final enable does no capacity update
			// and no stability app control.
			if (ChargeLoopController.this.hasFault) {
				// stop monitor
				ChargeLoopController.this.running = false;
				ChargeLoopController.this.runButton.setText(R.string.pause);
				ChargeLoopController.this.runButton.setEnabled(false);

				// enable charge and protect
				setCharging(true);
				if (scheme == 3) {
					ChargeLoopController.this.sysNodes.runShell(ChargeLoopController.this.sysNodes.cmdPrefix + "0 > " + ChargeLoopController.this.protectNode);
				} else {
					ChargeLoopController.this.sysNodes.runShell(ChargeLoopController.this.sysNodes.cmdPrefix + "1 > " + ChargeLoopController.this.protectNode);
				}
			}
    	}
	}

	/**
	 * Capacity estimate is the coulomb difference scaled to 100 percent, e.g. start 1000 and end
	 * 3000 over 50 percent gives (3000-1000)*100/50 = 4000; with a limit of 3860 the gap is 140,
	 * so 4000 is kept.
	 */
	private void updateCoulomb(String scoul, String ecoul, int delta_percent) {
		int icoul = 0;
		int coul = 0;
		try {
			int scoul_int = Integer.parseInt(scoul);
			int ecoul_int = Integer.parseInt(ecoul);
			coul = (ecoul_int - scoul_int)*100/delta_percent;
			VLog.d("TalveBex", "capacity=" + coul + ", scoul:" + scoul + ", ecoul:" + ecoul + "delta_percent:" + delta_percent);
			icoul = coul;
			// A gap of 300 or more, e.g. an estimate of 2000 against 3860, sends the limit to the
			// recorder instead.
			if (Math.abs(this.coulombLimit - icoul) >= 300) { // fall back to the default capacity when the result is an outlier
				icoul = this.coulombLimit;
			}
			this.coulombMeter.updateBaseline(icoul);
		} catch (NumberFormatException e) {
			VLog.d("TalveBex", "coul stringToint error:" + e.getMessage());
		}
	}

	/**
	 * Writes the scheme's charge and protect nodes through both shell commands and a direct file
	 * write, records the switch-point readings, and, while cycling, updates the capacity and
	 * drives the stability app.
	 */
	public void setCharging(boolean enableChg) {
		// whether the switch status changes
		boolean changed = enableChg != this.chargeEnabled;

		if (enableChg) {
			// Schemes 1 and 2 write the same commands on enable; scheme 3 writes 0 to the charge
			// node and 1 to protect, and scheme 4 writes 1 and 0.
			switch (this.scheme) {
				case 1:
					VLog.d("TalveBex", "dchg enable");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "0 > " + this.protectNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "chg-open" + " > " + this.chgNode);
					this.sysNodes.writeTextFile(this.chgNode, "chg-open");
					break;
				case 2:
					VLog.d("TalveBex", "qcomchg enable");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "0 > " + this.protectNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "chg-open" + " > " + this.chgNode);
					this.sysNodes.writeTextFile(this.chgNode, "chg-open");
					break;
				case 3:
					VLog.d("TalveBex", "mtkchg new enable");
					this.sysNodes.writeTextFile(this.chgNode, "0");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "0 > " + chgNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "1 > " + this.protectNode);
					break;
				case 4:
					VLog.d("TalveBex", "mtkchg old enable");
					this.sysNodes.writeTextFile(this.chgNode, "1");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "1 > " + this.chgNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "0 > " + this.protectNode);
					break;
			}
			this.chargeEnabled = true;

			// The enable point becomes the new start reading, so the next disable measures the
			// charged span.
			this.startCoulomb = this.sysNodes.nodeValue(this.coulombNode);
			this.startLevel = this.level;
		} else {
			switch (this.scheme) {
				case 1:
					VLog.d("TalveBex", "dchg disable");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "1 > " + this.protectNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "chg-cutoff" + " > " + this.chgNode);
					this.sysNodes.writeTextFile(this.chgNode, "chg-cutoff");
					break;
				case 2:
					VLog.d("TalveBex", "qcomchg disable");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "1 > " + this.protectNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "chg-cutoff" + " > " + this.chgNode);
					this.sysNodes.writeTextFile(this.chgNode, "chg-cutoff");
					break;
				case 3:
					VLog.d("TalveBex", "mtkchg new disable");
					this.sysNodes.writeTextFile(this.chgNode, "1");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "1 > " + chgNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "0 > " + this.protectNode);
					break;
				case 4:
					VLog.d("TalveBex", "mtkchg old disable");
					this.sysNodes.writeTextFile(this.chgNode, "0");
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "0 > " + this.chgNode);
					this.sysNodes.runShell(this.sysNodes.cmdPrefix + "1 > " + this.protectNode);
					break;
			}
			// Scheme 3 writes 1 to the charge node and 0 to protect on disable; scheme 4 writes 0
			// and 1, the reverse of its enable.
			this.chargeEnabled = false;

			// The disable point becomes the end reading; on the following enable, the old end and
			// the new start give the discharged span.
			this.endCoulomb = this.sysNodes.nodeValue(this.coulombNode);
			this.endLevel = this.level;
		}

		// The capacity update and stability control only happen while cycling, so stop() and fault
		// handling clear running first to avoid them.
		if (this.running) {
			// switch changed, update the coulomb baseline
			if (changed && this.endLevel - this.startLevel > 1) {
				// Requires a real switch and more than a 1 percent span, which also keeps a zero
				// divisor out of updateCoulomb, e.g. a charge from 3 to 95 passes 92.
				updateCoulomb(this.startCoulomb, this.endCoulomb, this.endLevel - this.startLevel);
			}

			// control stability
			controlStabilityApp(this.chargeEnabled);
		}
	}

	/**
	 * Picks the scheme and reads the charge, protect and cable node paths; it runs on every
	 * setWakeLock(true), so it always runs before a session switches charging.
	 */
	public void detectScheme() {
		// detect platform and product
		String platform = DeviceInfo.getPlatform();
		String product = DeviceInfo.getProductName();
		String productNum = "";
		// Takes the first digit run in the product name, e.g. X1610 gives 1610; with no digits,
		// group() throws IllegalStateException, and with too many digits parseInt fails, leaving
		// 1000 either way.
		Matcher m = Pattern.compile("\\d+").matcher(product);
		m.find();
		int prodOlder = 1000;
		try
		{
			productNum = m.group();
			prodOlder = Integer.parseInt(productNum);
		}
		catch (NumberFormatException e)
		{
			VLog.d("TalveBex", "product stringToint error:" + e.getMessage());
		}
		catch (IllegalStateException e)
		{
			VLog.d("TalveBex", "product number not found:" + e.getMessage());
		}

		// detect charge control scheme
		if (this.sysNodes.getNodePath("dchg_switch") != null) {
			// direct charge switch present
			this.scheme = 1;
		} else {
			// The presence of a dchg_switch node picks scheme 1 whatever the platform; otherwise
			// the mtk platform gives scheme 4 for product numbers up to 1524 and scheme 3 above
			// that, and every other platform gives scheme 2.
			if (platform.equals("mtk") && prodOlder <= 1524) {
				// older mtk products
				this.scheme = 4;
			} else if (platform.equals("mtk")) {
				// newer mtk products
				this.scheme = 3;
			} else {
				// qcomm platforms
				this.scheme = 2;
			}
		}
		this.chgNode = this.sysNodes.getNodePath("chg_opt");
		this.protectNode = this.sysNodes.getNodePath("chg_protect");
		this.cableMatchedNode = this.sysNodes.getNodePath("dchg_cable_matched");
		VLog.d("TalveBex", "product:" + prodOlder + ", scheme:" + this.scheme + ", node:" + this.chgNode);
	}

	/**
	 * Returns the first token containing "Cout:" in the cable-matched node, splitting on ", " when
	 * that separator comes before Cout and on spaces otherwise, e.g. "a:1, Cout:5" gives "Cout:5";
	 * it returns the bare "Cout:" label when nothing is found.
	 */
	public String readCoutInfo() {
		String path = sysNodes.readFileAll(this.cableMatchedNode);
		String cout = "Cout:";
		if (path != null && path.length() > 1) {
			String[] array = {};
			if (path.contains(", Cout:")) {
				array = path.split(", ");
			} else {
				array = path.split(" ");
			}
			for (int j=0; j<array.length;++j) {
				if (array[j].contains("Cout:")) {
					return array[j];
				}
			}
		}
		return cout;
	}

	// control stability app
	public void controlStabilityApp(boolean enableChg) {
		// Any exception, including a null powerManager before setWakeLock has run, is only logged.
		try {
			// Wakes the screen dimly for at most 10 seconds and unlocks the keyguard, so an
			// activity can be brought to the front.
			PowerManager.WakeLock lock = this.powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CLbright");
			lock.acquire(10 * 1000);
			DeviceInfo.unlockKeyguard(keyguardManager);
			// When charging is enabled, the stability app is left for the home screen if it is on
			// top, and the device is put to sleep 5000 ms later.
			if (enableChg) {
				if (DeviceInfo.getTopActivity(this.context).contains("com.into.stability")) {
					Intent it = new Intent(Intent.ACTION_MAIN);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.addCategory(Intent.CATEGORY_HOME);
					this.context.startActivity(it);
				}
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (ChargeLoopController.this.powerManager != null) {
							DeviceInfo.goToSleep(powerManager);
						}
					}
				}, 5000);
			} else {
				// When charging is cut off, the stability app is launched if it is not on top, and
				// its test activity is opened 1000 ms after its Run activity.
				if (!DeviceInfo.getTopActivity(this.context).contains("com.into.stability")) {
					Intent it = new Intent(Intent.ACTION_MAIN);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					it.addCategory(Intent.CATEGORY_LAUNCHER);
					ComponentName cn = new ComponentName("com.into.stability", "com.into.stability.Run");
					it.setComponent(cn);
					this.context.startActivity(it);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run(){
							Intent it = new Intent(Intent.ACTION_MAIN);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							it.addCategory(Intent.CATEGORY_LAUNCHER);
							ComponentName cn = new ComponentName("com.into.stability", "com.into.stability.TestClassic");
							it.setComponent(cn);
							ChargeLoopController.this.context.startActivity(it);
						}
					}, 1000);
				}
			}
		} catch(Exception e) {
			VLog.d("TalveBex", "loading ctl err : " + e.getMessage());
		}
	}

	/**
	 * Enabling takes a partial wake lock only once, with a 5*60*60*1000 = 18,000,000 ms timeout,
	 * but reruns detectScheme each time; disabling releases the lock and clears it, so the next
	 * enable takes a new one.
	 */
	public void setWakeLock(boolean enable) {
		if (enable) {
			if (this.wakeLock == null) {
				this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		        this.keyguardManager = (KeyguardManager) this.context.getSystemService(Context.KEYGUARD_SERVICE);
				this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CLWakeLock");
				this.wakeLock.acquire(5*60*60*1000L);
			}
			// detect charge control scheme
			detectScheme();
		} else {
			if (this.wakeLock != null) {
				this.wakeLock.release();
				this.wakeLock = null;
			}
		}
	}

	/**
	 * Entry point: starts the session only if the periodic task is not already running, so
	 * repeated calls do not rerun start().
	 */
	public void ensureLoopStarted() {
		VLog.d("TalveBex", "onStartCL ." );
		if (!this.loop.isRunning()) {
		    this.loop.start();
		}
	}
}

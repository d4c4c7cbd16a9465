/*
 * Runs a high-temperature charging feature: while the charger is plugged in and the feature switch
 * is on, each battery-changed broadcast is checked against a level of 80 and a temperature limit
 * read from a sysfs file. Crossing both starts a stop-charge phase and schedules a prompt
 * notification after a delay; its two actions come back as the open and tmp.closed broadcasts this
 * class also handles. Screen-off, unplugging, dropping below the thresholds or reaching 45 °C end
 * a running phase through cancelStrategy, which resets the shared flags. A settings observer
 * tracks the feature switch, and onStop unregisters it.
 */
package battery;

import static android.content.Intent.ACTION_BATTERY_CHANGED;
import static android.content.Intent.ACTION_POWER_CONNECTED;
import static android.content.Intent.ACTION_POWER_DISCONNECTED;
import static android.content.Intent.ACTION_SCREEN_OFF;
import static android.content.Intent.ACTION_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import common.BatteryStrings;

import java.util.HashMap;

import app.ralsano.BatteryControlUtils;
import app.util.BatteryChargeUtils;
import app.util.ChainableTask;
import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.IntentWrapper;
import app.util.NotificationUtils;
import app.util.VivoDataUtils;

import common.ActionReceiverBase;

import vivo.util.VLog;

/**
 * 高温充电
 */
public class RalsaNoLimitService extends ActionReceiverBase {

    /**
     * Delays in milliseconds: 180000 is three minutes, 300000 five and 120000 two;
     * stopTemperaCharge chooses between them.
     */
    private static final long THREE_MINUTE = 180000L;
    private static final long FIVE_MINUTE = 300000L;
    private static final long MIN_DELAY_TIME = 120000L;
    private static final int MSG_NIGHT_CONTINUE = 4097;
    /**
     * The number in this file is compared directly with the battery intent's temperature, which
     * Android reports in tenths of a degree Celsius.
     */
    private static final String SMART_CHARGE_HIGH_TMP_SYSFS = "/sys/class/cms_class/fbon_discharge_temp";

    /**
     * 最后一次执行的时间
     */
    private long lastNotifyTime = 0;
    /**
     * 发送通知
     */
    private boolean notifySent = false;

    /**
     * Delay before the prompt notification, recomputed each time a stop-charge phase starts.
     */
    private long delayTime = THREE_MINUTE;

    /**
     * Plug state, updated from battery and power broadcasts and from the sticky battery intent.
     */
    private boolean isPlugged = false;

    /**
     * True from the start of a stop-charge phase until cancelStrategy; it keeps onBatteryChanged
     * from starting a second phase and makes cancellation resume charging.
     */
    private boolean beginStopCharge = false;

    /**
     * Latest battery or power-connected intent, read by notifyRunnable for its report; it starts
     * as an empty intent, so reads fall back to -1.
     */
    private Intent batteryIntent = new Intent();

    /**
     * Cached feature switch, kept in step with the secure setting by switchObserver.
     */
    private boolean ralsaNoEnabled = false;

    private ContentObserver switchObserver;
    /**
     * Cleared when the user picks the continue action; while false, onBatteryChanged returns
     * before starting a phase. Unplugging or enabling the feature sets it back to true.
     */
    private boolean tmpSwitchOn = true;
    /*设置是否高温充电的标志*/
    private boolean isTempCharge = false;
    /**
     * Limit in tenths of a degree, so 390 is 39.0 °C; it keeps this default until loadLimitAsync
     * delivers the file value.
     */
    private int limitTmp = 390;

    /**
     * Main-looper handler for the delayed prompt and for removing pending MSG_NIGHT_CONTINUE
     * messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Fires delayTime after stopTemperaCharge unless cancelStrategy removes it first. Setting
     * notifySent lets cancelStrategy stamp the notify time that shapes the next delay.
     */
    Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "mRunnable run sendNotificationOverlay");
            notifySent = true;
            // The notification's two actions are the open and tmp.closed broadcasts listed in
            // getActions, so taps return to onReceive.
            NotificationUtils.sendRalsaNoNotification(context, NotificationUtils.notificationIdSecondary, "com.iqoo.powersaving.ralsaNo.open",
                    context.getString(BatteryStrings.battery_smart_prompt_charge_action_now), "com.iqoo.powersaving.ralsaNo.tmp.closed", context.getString(BatteryStrings.battery_smart_prompt_charge_action_stop),
                    context.getString(CommonUtils.chooseValue(BatteryStrings.battery_temp_prompt_title_new, BatteryStrings.battery_smart_charge_temp_charge_title)),
                    context.getString(BatteryStrings.battery_smart_charge_night_prompt), handler, true);
            if (null != batteryIntent) {
                // Report type is 3 when the screen is interactive and the keyguard is locked,
                // otherwise 1.
                int type = (CommonUtils.isScreenInteractive(context.getApplicationContext()) && CommonUtils.isKeyguardLocked2(context.getApplicationContext())) ? 3 : 1;
                HashMap<String, String> params = new HashMap<>();
                params.put("tbat", String.valueOf(batteryIntent.getIntExtra("temperature", -1)));
                params.put("power", String.valueOf(batteryIntent.getIntExtra("level", -1)));
                params.put("apk", CommonUtils.getTopPackage(context.getApplicationContext()));
                params.put("type", String.valueOf(type));
                VivoDataUtils.reportEvent("A314|10070", params);
            }
        }
    };



    /**
     * Loading the stored times, starting the limit read, registering the observer and the first
     * plug check all run at construction.
     */
    public RalsaNoLimitService(Context context) {
        super(context);
        init();
    }

    /**
     * Ends a stop-charge phase and resets isTempCharge, beginStopCharge and notifySent. Charging
     * is resumed only if a phase had begun, and the notify time is stamped only if the prompt was
     * really shown, so an unsent prompt does not lengthen the next delay.
     */
    private void cancelStrategy() {
        if (notifySent) {
            lastNotifyTime = System.currentTimeMillis();
            FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "mLastNotifyTime is " + lastNotifyTime);
        }
        FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "cancelStrategy mIsTempCharge is " + isTempCharge
                + ", mBeginStopCharge is " + beginStopCharge + ", isNotifySend is " + notifySent);
        if (beginStopCharge) {
            BatteryChargeUtils.applyHighTempContinue();
        }
        isTempCharge = false;
        beginStopCharge = false;
        notifySent = false;
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
        if (handler != null) {
            // Removing the runnable means a prompt that was scheduled but has not fired is never
            // shown.
            handler.removeCallbacks(notifyRunnable);
        }
    }

    /**
     * Drops any pending MSG_NIGHT_CONTINUE message and clears the prompt; the phase flags are left
     * as they are.
     */
    private void continueCharge() {
        VLog.d("BatteryDaemonService_HighChargeLimitService", "continueCharge");
        if (handler != null) {
            handler.removeMessages(MSG_NIGHT_CONTINUE);
        }
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
    }

    /**
     * Resumes charging after the continue choice, saving the charge time and reporting the click
     * with the intent's temperature and level.
     */
    private void continueTempCharge(Context context, Intent intent) {
        BatteryChargeUtils.saveChargeTime(context);
        BatteryChargeUtils.applyHighTempContinue();
        HashMap<String, String> params = new HashMap<>();
        params.put("tbat", String.valueOf(intent.getIntExtra("temperature", -1)));
        params.put("power", String.valueOf(intent.getIntExtra("level", -1)));
        params.put("apk", CommonUtils.getTopPackage(context));
        params.put("type", "0");
        params.put("click", "2");
        VivoDataUtils.reportEvent("A314|10071", params);
        boolean isShow = BatteryChargeUtils.isContinueCharging(intent, context, false);
        int threeTime = Settings.Secure.getInt(context.getContentResolver(), "high_temp_stop_charge_three_time", 0);
        FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "continueTempCharge isShow is " + isShow + ", threeTime is " + threeTime);
        // The second event is reported only when isContinueCharging returns false and the secure
        // setting high_temp_stop_charge_three_time equals 1; a missing setting reads as 0.
        if (!isShow && threeTime == 1) {
            FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "continueTempCharge VCode 10072 report ! ");
            HashMap<String, String> invaildparams = new HashMap<>();
            invaildparams.put("type", "1");
            VivoDataUtils.reportEvent("A314|10072", invaildparams);
        }
    }


    /**
     * Decides from one plugged battery broadcast whether to start or end a stop-charge phase. With
     * limitTmp 390, a level of 85 and a temperature of 410 start a phase if none is running, 455
     * cancels a running one, and a level of 79 cancels a running one at any temperature.
     */
    private void onBatteryChanged(Intent batteryIntent, Context context) {
        if (!ralsaNoEnabled) { // 开关没打开
            FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "mRalsaNoEnabled false return");
            return;
        }

        // Missing extras read as -1, which fails both threshold checks and leads to the cancel
        // branch.
        int temp = batteryIntent.getIntExtra("temperature", -1);
        int batteryLevel = batteryIntent.getIntExtra("level", -1);
        FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "onReceive battery changed mBeginStopCharge is " + beginStopCharge 
            + ", temperature is " + temp + ", battery level is " + batteryLevel);

        if (batteryLevel >= 80 && temp >= limitTmp) {
            // 450 tenths is 45.0 °C; at or above it no phase starts and a running one is
            // cancelled.
            if (temp >= 450) {
                FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "temp more than 45 and return ! ");
                if (beginStopCharge) {
                    FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "cancel strategy because has been charge stopped");
                    cancelStrategy();
                }
                return;
            } else if (batteryLevel == 100) {
                FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "batteryLevel is 100 return");
                return;
            } else if (!tmpSwitchOn) {
                FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "mTmpSwitch is false");
                return;
            } else if (!beginStopCharge && batteryLevel >= 80 && temp >= limitTmp) {
                FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "onReceive battery changed stopTemperaCharge ! limitTmp is " + limitTmp);
                // isTempCharge is also set on connect and on screen-on; stopTemperaCharge does
                // nothing unless it is true.
                if (CommonUtils.isScreenInteractive(context)) {
                    isTempCharge = true;
                }
                long stopTime = BatteryChargeUtils.getAieNightStopTime(context);
                FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "onReceive battery changed stopTemperaCharge getAieNightStopCharge is " + stopTime);
                // A nonzero night stop time blocks the phase; a power-connected broadcast resets
                // it to 0.
                if (0 != stopTime) {
                    return;
                }
                stopTemperaCharge(batteryIntent);
            }
        } else {
            FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "onReceive battery changed cancelStrategy ! mBeginStopCharge is " + beginStopCharge);
            if (beginStopCharge) {
                cancelStrategy();
            }
        }
    }

    /**
     * 初始化
     */
    private void init(){
        // Loads stored charge times and starts the asynchronous limit read, then registers an
        // observer on the secure smart_charge_high_tmp_switch setting.
        BatteryChargeUtils.loadChargeTimes(context);
        loadLimitAsync();
        ralsaNoEnabled = BatteryChargeUtils.isRalsaNoTmpEnabled(context);
        // The observer runs on the main looper and acts only when the switch value differs from
        // the cached one.
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("smart_charge_high_tmp_switch"), true, switchObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed");
                boolean newEnableSettings = BatteryChargeUtils.isRalsaNoTmpEnabled(context);
                if (ralsaNoEnabled == newEnableSettings) {
                    FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "OPTIMIZE_CHARGE_SWITCH_SETTINGS changed same value");
                    return;
                }
                ralsaNoEnabled = newEnableSettings;
                refreshPlugged();
                // Turning the feature off ends any phase and clears the stored charge time and the
                // night stop flag; turning it on allows phases again by resetting tmpSwitchOn.
                if (!ralsaNoEnabled) {
                    cancelStrategy();
                    BatteryChargeUtils.clearChargeTime(context);
                    BatteryChargeUtils.setAieStopCharge(context, false);
                    FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "isRalsaNoTmpEnable false");
                } else {
                    tmpSwitchOn = true;
                }
                NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
                handler.removeMessages(MSG_NIGHT_CONTINUE);
            }
        });
        // The switch and the plug state are read again after registration, so the cached values
        // start from the current state.
        ralsaNoEnabled = BatteryChargeUtils.isRalsaNoTmpEnabled(context);
        refreshPlugged();
    }

    /**
     * 读取文件
     */
    private static String readTemperatureFile() {
        // Returns the raw file text; parseLimit handles a null result.
        return BatteryControlUtils.readFile(SMART_CHARGE_HIGH_TMP_SYSFS);
    }

    /**
     * 解析
     */
    private static Integer parseLimit(String input) {
        // Falls back to 390 when the text is null or not a plain integer: "abc" gives 390 and
        // "410" gives 410.
        int limit = 390;
        try {
            if (input == null) {
                VLog.d("BatteryDaemonService_HighChargeLimitService", "readFileValue empty");
            } else {
                limit = Integer.parseInt(input);
            }
        } catch (Exception e) {
            VLog.d("BatteryDaemonService_HighChargeLimitService", "readFileValue use default value .");
        }
        return limit;
    }

    /**
     * 设置
     */
    private void setLimitTmp(Integer limit) {
        limitTmp = limit;
        VLog.d("BatteryDaemonService_HighChargeLimitService", "readFileValue limitTmp is " + limitTmp);
    }

    /**
     * 加载
     */
    private void loadLimitAsync() {
        // Reading and parsing run on the shared executor and setLimitTmp receives the result;
        // until then onBatteryChanged compares against the 390 default.
        new ChainableTask<>(RalsaNoLimitService::readTemperatureFile)
            .thenApply(RalsaNoLimitService::parseLimit)
            .setCallback(this::setLimitTmp)
            .executeOn(CommonUtils.executor);
    }

    /**
     * Starts the stop-charge phase only when isTempCharge is set: it records the stop level,
     * schedules the prompt and reports the start.
     */
    private void stopTemperaCharge(Intent batteryIntent){
        boolean isContinueCharge = true;
        FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "stopTemperaCharge mIsTempCharge is "+isTempCharge + ", isContinueCharge is "+isContinueCharge);
        if (isTempCharge) {
            beginStopCharge = true;
            BatteryChargeUtils.setHighTempStopLevel(batteryIntent);
            long now = System.currentTimeMillis();
            long diff = now - lastNotifyTime;
            // Keeps prompts apart: if the last one was 30 seconds ago, diff is 30000 and the delay
            // is 300000 − 30000 = 270000 ms. After two minutes or more, or with no earlier prompt
            // (lastNotifyTime 0), it is 180000 ms.
            if (diff < MIN_DELAY_TIME) {
                delayTime = FIVE_MINUTE - diff; // 距上一条通知不足两分钟，则延迟到满五分钟再发送
            } else {
                delayTime = THREE_MINUTE;
            }
            handler.postDelayed(notifyRunnable, delayTime);
            FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "stopTemperaCharge mDelayTime is " + delayTime);
            HashMap<String, String> params = new HashMap<>();
            params.put("tbat", String.valueOf(batteryIntent.getIntExtra("temperature", -1)));
            params.put("power", String.valueOf(batteryIntent.getIntExtra("level", -1)));
            params.put("apk", CommonUtils.getTopPackage(context.getApplicationContext()));
            params.put("immediate", "1");
            params.put("reason", "0");
            VivoDataUtils.reportEvent("A314|10069", params);
        }
    }

    private void refreshPlugged() {
        // A null receiver returns the current sticky battery intent without registering anything;
        // a plugged value of 0 means running on battery.
        Intent intent = context.registerReceiver(null, new IntentFilter(ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra("plugged", 0);
        isPlugged = plugged != 0;
    }

    /**
     * Turns the temperature stop off and clears the prompt; the open action in onReceive uses it.
     */
    public void setRalsaNoEnabled() {
        FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "setSmartChangeEnabled continueCharge");
        BatteryChargeUtils.setHighTempStopOff(context);
        continueCharge();
    }

    @Override
    public String[] getActions() {
        // Screen, power and battery actions, plus the two notification actions this class posts.
        return new String[] {
                ACTION_SCREEN_ON,
                ACTION_SCREEN_OFF,
                ACTION_POWER_CONNECTED,
                ACTION_POWER_DISCONNECTED,
                "com.iqoo.powersaving.ralsaNo.open",
                ACTION_BATTERY_CHANGED,
                "com.iqoo.powersaving.ralsaNo.tmp.closed",
        };
    }

    @Override
    public void onStop() {
        // Only the settings observer is removed here.
        context.getContentResolver().unregisterContentObserver(switchObserver);
    }

    @Override
    public void onReceive(Intent intent) {
        String action = intent.getAction();
        FuelLog2.logDebug("BatteryDaemonService_HighChargeLimitService", "actionReceiver action is " + action);
        switch (action) {
            // Continue chosen: charging resumes, the current battery intent drives
            // continueTempCharge, and tmpSwitchOn goes false so no new phase starts until unplug
            // or a switch re-enable.
            case "com.iqoo.powersaving.ralsaNo.open":
                setRalsaNoEnabled();
                HashMap<String, String> params = new HashMap<>();
                params.put("restart_tsp", String.valueOf(System.currentTimeMillis()));
                params.put("restart_value", String.valueOf(CommonUtils.getBatteryCapacity(context)));
                VivoDataUtils.reportEvent("A314|10045", params);
                continueTempCharge(context, context.registerReceiver(null, new IntentFilter(ACTION_BATTERY_CHANGED)));
                NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
                tmpSwitchOn = false;
                break;
            // Stop chosen: the tap is reported, then a confirmation dialog is shown before
            // anything is turned off.
            case "com.iqoo.powersaving.ralsaNo.tmp.closed":
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(ACTION_BATTERY_CHANGED));
                IntentWrapper chargeInfo = new IntentWrapper(batteryIntent);
                HashMap<String, String> params2 = new HashMap<>();
                params2.put("tbat", String.valueOf(chargeInfo.getIntExtra("temperature", -1)));
                params2.put("power", String.valueOf(chargeInfo.getIntExtra("level", -1)));
                params2.put("apk", CommonUtils.getTopPackage(context));
                params2.put("type", "0");
                params2.put("click", "3");
                VivoDataUtils.reportEvent("A314|10071", params2);
                HashMap<String, String> params3 = new HashMap<>();
                params3.put("type", "1");
                params3.put("click", "-1");
                VivoDataUtils.reportEvent("A314|10078", params3);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                builder.setMessage(context.getString(CommonUtils.chooseValue(BatteryStrings.battery_open_smart_charge_close_dialog, BatteryStrings.battery_smart_charge_temp_close_dialog)))
                        .setNegativeButton(BatteryStrings.power_save_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HashMap<String, String> params4 = new HashMap<>();
                                params4.put("type", "2");
                                params4.put("click", "2");
                                VivoDataUtils.reportEvent("A314|10078", params4);
                            }
                        }).setPositiveButton(context.getString(BatteryStrings.battery_smart_prompt_charge_action_stop), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button disables the feature; the negative
                                // button and cancelling only report.
                                BatteryChargeUtils.setRalsaNoTmpEnable(context, false);
                                NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
                                HashMap<String, String> params5 = new HashMap<>();
                                params5.put("type", "2");
                                params5.put("click", "1");
                                VivoDataUtils.reportEvent("A314|10078", params5);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                HashMap<String, String> params6 = new HashMap<>();
                                params6.put("type", "2");
                                params6.put("click", "2");
                                VivoDataUtils.reportEvent("A314|10078", params6);
                            }
                        });
                AlertDialog dialogModule = builder.create();
                // Setting the system alert window type before show() lets the dialog appear from
                // this non-activity context.
                dialogModule.getWindow().setType(TYPE_SYSTEM_ALERT);
                dialogModule.show();
                break;
            case ACTION_BATTERY_CHANGED:
                this.batteryIntent = intent;
                // A missing plugged extra defaults to AC and so counts as plugged; broadcasts
                // while unplugged are ignored.
                isPlugged = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC) != 0;
                if (isPlugged) {
                    onBatteryChanged(intent, context);
                }
                break;
            case ACTION_SCREEN_OFF:
                // Screen-off always ends the phase, which also removes a pending prompt.
                cancelStrategy();
                break;
            case ACTION_SCREEN_ON:
                if (isPlugged) {
                    // Sets isTempCharge again while charging so the next battery broadcast can
                    // start a phase.
                    isTempCharge = true;
                }
                break;
            case ACTION_POWER_CONNECTED:
                // Clearing the night stop time lets onBatteryChanged start a phase during this
                // charge.
                BatteryChargeUtils.saveAieNightStopTime(context, 0L);
                this.batteryIntent = intent;
                isTempCharge = true;
                isPlugged = true;
                break;
            case ACTION_POWER_DISCONNECTED:
                // Unplugging clears the prompt, pending messages, the stop flag and any phase, and
                // allows phases again on the next charge.
                isPlugged = false;
                if (handler != null) {
                    handler.removeMessages(MSG_NIGHT_CONTINUE);
                }
                NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdSecondary);
                BatteryChargeUtils.setAieStopCharge(context, false);
                cancelStrategy();
                tmpSwitchOn = true;
            default:
                //Nothing to do.
                break;

        }
    }
}

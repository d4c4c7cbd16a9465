/*
 * Switches to low-speed charging while plugged when the AI result sets adjustRate, the battery is
 * above 30% and the screen is off. onRequestAieResult stores that advice and may stop the
 * strategy, and onBatteryChanged starts low-speed charging at most once per plug session. Turning
 * the screen on ends low-speed charging and drops the advice, and unplugging clears both flags.
 */
package app.ralsano;

import android.content.Context;
import android.content.Intent;

import app.aifeature.BatteryControlUtils;

import app.report.BackgroundExecutor;
import app.report.ChargeSettings;
import app.report.Logger;

import app.aitime.AieServiceCompat;

import org.json.JSONObject;

import vivo.util.VLog;

public class SpeedRalsaNo extends BaseChargeStrategy {

    /**
     * Once set, onBatteryChanged returns early until onPowerDisconnected clears it.
     */
    private boolean speedChargeActive = false; 
    /**
     * Advice from the AI result; it is cleared on screen on or unplug, so low-speed charging is
     * not started again.
     */
    private boolean lowSpeedCharge = false;

    public SpeedRalsaNo(Context context, StrategyListener listener) {
        super(context, listener);
    }

    @Override
    public void onScreenOn() {
        // speedChargeActive stays true here, so low-speed charging does not restart before the
        // next unplug.
        if (speedChargeActive && ChargeSettings.isLowCharging()) {
            lowSpeedCharge = false;
			ChargeSettings.stopLowSpeedCharge();
        }
    }

    @Override
    public void onBatteryChanged(Intent intent) {
        if (speedChargeActive || !plugged) {
            return;
        }

        int batteryLevel = intent.getIntExtra("level", 100);
        boolean chargeEnable = ChargeSettings.isChargeEnabled(context);
        boolean isSpeedMode = ChargeSettings.isLowCharging();
        Logger.log("SpeedRalsaNoImpl", "onBatteryChanged : chargeEnable = "
                + chargeEnable + ", lowCharging = " + isSpeedMode);

        if (!chargeEnable || isSpeedMode) {
            return;
        }

        Logger.log("SpeedRalsaNoImpl", "onBatteryChanged : plugged = "
                + plugged + ", mBatteryLevel = " + batteryLevel);

        // Level 30 itself is excluded; only levels 31 and above qualify.
        if (!plugged || batteryLevel <= 30) {
            return;
        }

        Logger.log("SpeedRalsaNoImpl",
                "onBatteryChanged : isLowSpeedCharge = " + lowSpeedCharge);

        if (lowSpeedCharge && !BackgroundExecutor.isScreenOn(context)) {
			ChargeSettings.startLowSpeedCharge();
            speedChargeActive = true;
            Logger.log("SpeedRalsaNoImpl",
                    "onBatteryChanged greater than 30 level and isLowSpeedCharge is true");
        }
    }

    @Override
    public void onRequestAieResult(JSONObject jSONObject) {
        try {
            // A missing adjustRate key throws, and the flag keeps its previous value.
            lowSpeedCharge = jSONObject.getBoolean("adjustRate");
            VLog.d("SpeedRalsaNoImpl",
                    "requestAie success, adjustRate = " + lowSpeedCharge);

            if (ChargeSettings.isSpeedChargeSupported()
                    && BatteryControlUtils.isFileExists("/sys/class/cms_class/ai_charge_rate_mode")
                    && !AieServiceCompat.isOptimizeSwitchOn(context)) {

                Logger.log("SpeedRalsaNoImpl", "hasRalsaNoSpeedOpen is false");
                notifyStrategyStopped();
            }

        } catch (Exception e) {
            VLog.e("SpeedRalsaNoImpl", "initParams error " + e.getMessage());
        }
    }

    @Override
    public void onPowerDisconnected(Intent intent) {
        // Runs on every unplug, whatever the state, so the next plug starts clean.
        lowSpeedCharge = false;
        speedChargeActive = false;
		ChargeSettings.stopLowSpeedCharge();
    }
}

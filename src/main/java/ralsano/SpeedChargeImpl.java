/*
 * Runs a charge-rate strategy. onRequestResult sets isLowSpeedCharge from the "adjustRate" flag.
 * Later battery updates, while plugged in above 30% with the feature on and high-temp stop off,
 * enable high-temp stop charging once the screen is off and mark the strategy active. onStop and
 * onPowerDisconnected switch it off again.
 */
package ralsano;

import android.content.Context;
import android.content.Intent;

import app.ralsano.BatteryControlUtils;
import app.util.BatteryChargeUtils;
import app.util.CommonUtils;
import app.util.FuelLog2;

import battery.ralsano.AieServiceCompat;

import org.json.JSONObject;

import vivo.util.VLog;

public class SpeedChargeImpl extends BaseChargeStrategy {
    /**
     * Set after enabling so onBatteryChanged does not enable the stop again while plugged.
     */
    private boolean speedChargeActive = false;
    private boolean isLowSpeedCharge = false;

    public SpeedChargeImpl(Context context, ChargeStateListener listener){
        super(context, listener);
    }

    @Override
    public void onStop() {
        // Disables only when this strategy enabled the stop and it is still on; isLowSpeedCharge
        // is cleared too.
        if (speedChargeActive) {
            if (BatteryChargeUtils.isHighTempStopEnabled()) {
                isLowSpeedCharge = false;
                BatteryChargeUtils.disableHighTempStopCharge();
            }
        }
    }

    @Override
    public void onBatteryChanged(Intent intent) {
        if (!speedChargeActive && plugged) {
            int mBatteryLevel = intent.getIntExtra("level", 100);
            boolean chargeEnable = BatteryChargeUtils.isRalsaNoEnabled(context);
            boolean lowCharging = BatteryChargeUtils.isHighTempStopEnabled();

            FuelLog2.logDebug("SpeedRalsaNoImpl",
                   "onBatteryChanged : chargeEnable = " + chargeEnable + ", lowCharging = " + lowCharging);

            if (chargeEnable && !lowCharging) {
                FuelLog2.logDebug("SpeedRalsaNoImpl",
                   "onBatteryChanged : plugged = " + plugged + ", mBatteryLevel = " + mBatteryLevel);
                // Levels above 30 qualify, so 30 is ignored and 31 proceeds.
                if (plugged && mBatteryLevel > 30) {
                    FuelLog2.logDebug("SpeedRalsaNoImpl",
                          "onBatteryChanged : isLowSpeedCharge = " + isLowSpeedCharge);

                    if (isLowSpeedCharge) {
                        // Enabling waits for the screen to be off; with the screen on the next
                        // update checks again.
                        if (!CommonUtils.isScreenInteractive(context)) {
                            BatteryChargeUtils.enableHighTempStopCharge();
                            speedChargeActive = true;
                            FuelLog2.logDebug("SpeedRalsaNoImpl",
                               "onBatteryChanged greater than 30 level and isLowSpeedCharge is true");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestResult(JSONObject result) {
        try {
            // If getBoolean throws, the catch logs the error and isLowSpeedCharge keeps its
            // previous value.
            isLowSpeedCharge = result.getBoolean("adjustRate");
            VLog.d("SpeedRalsaNoImpl", "requestAie success, adjustRate = " + isLowSpeedCharge);
            // The strategy stops when speed support and the rate-mode node exist but the option
            // switch is closed.
            if (BatteryChargeUtils.isRalsaNoSpeedSupported()
                      && BatteryControlUtils.fileExists("/sys/class/cms_class/ai_charge_rate_mode")
                      && !AieServiceCompat.hasOptionChargeSwitchOpen(context)) {
                FuelLog2.logDebug("SpeedRalsaNoImpl", "hasRalsaNoSpeedOpen is false");
                notifyStop();
            }
        } catch (Exception e) {
            VLog.e("SpeedRalsaNoImpl", "initParams error " + e.getMessage());
        }
    }

    @Override
    public void onPowerDisconnected(Intent intent) {
        // Both flags are cleared and the stop disabled unconditionally, so the next plug-in starts
        // fresh.
        isLowSpeedCharge = false;
        speedChargeActive = false;
        BatteryChargeUtils.disableHighTempStopCharge();
    }
}

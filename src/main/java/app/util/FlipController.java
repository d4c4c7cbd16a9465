/*
 * Follows the device-state identifier reported by DeviceStateManager and keeps a static flag
 * telling whether the inner screen is off. After construction, registerStateListener must be
 * called for any update to arrive; each change runs on the given Handler's thread, sets
 * sIsInnerScreenOff and then calls NotificationUtils.onScreenSwitchChanged with it.
 */
package app.util;

import android.content.Context;
import android.hardware.devicestate.DeviceState;
import android.hardware.devicestate.DeviceStateManager;
import android.os.Handler;
import android.os.HandlerExecutor;

public class FlipController {
    /**
     * Static, so every instance shares it; false until the first state callback arrives.
     */
    public static boolean sIsInnerScreenOff = false;

    private DeviceStateManager mDeviceStateManager ;
    private Context           mContext;

    private DeviceStateManager.DeviceStateCallback mStateCallback = new DeviceStateManager.DeviceStateCallback() {
        @Override
        public void onDeviceStateChanged(DeviceState deviceState) {
            int state = deviceState.getIdentifier();
            sIsInnerScreenOff = isInnerScreenOffState(state);
            FuelLog2.logDebug("FlipController", "onStateChanged state: " + state + " ,sIsInnerScreenOff: " + sIsInnerScreenOff);
            NotificationUtils.onScreenSwitchChanged(sIsInnerScreenOff, mContext);
        }
    };

    // Device state identifiers in which the inner screen is off.
    public static boolean isInnerScreenOffState(int state) {
        switch (state) {
            case 0:
            case 102:
            case 104:
            case 105:
            case 106:
                return true;
            default:
                return false;
        }
    }

    public FlipController(Context context) {
        // With a null context the manager stays null and registerStateListener does nothing.
        if (context != null) {
            mContext = context;
            mDeviceStateManager = mContext.getSystemService(DeviceStateManager.class);
        }
    }

    public void registerStateListener(Handler handler) {
        if (mDeviceStateManager != null) {
            mDeviceStateManager.registerCallback(new HandlerExecutor(handler), mStateCallback);
        }
    }
}

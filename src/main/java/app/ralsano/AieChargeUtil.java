/*
 * Helpers that let charge strategies act through the awareness frame. updateBatteryStatus turns a
 * stop or resume decision into a JSON request and sends it, either on the caller's thread or on
 * BackgroundExecutor. The other helpers pick the smaller positive of two longs and clear the
 * switch notification.
 */
package app.ralsano;

import android.content.Context;

import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;

import app.report.BackgroundExecutor;
import app.report.Logger;
import app.report.NotificationHelper;

import org.json.JSONObject;

import vivo.util.VLog;

public class AieChargeUtil {

    /**
     * Returns the smaller value when both are positive, ignores b when it is not positive, and
     * returns -1 whenever a is not positive. Example: (5, 3) gives 3, (5, 0) gives 5, and (0, 3)
     * gives -1 even though b is positive.
     */
    public static long minPositive(long a, long b) {
        if (a <= 0) {
            return -1L;
        }
        return b <= 0 ? a : Math.min(a, b);
    }

    public static void notifyRalsaNoOpened(Context context) {
        Logger.debug("AIChargeUtilLog", "onRalsaNoOpened");
        NotificationHelper.cancel(context, NotificationHelper.NOTIF_ID_SMART_CHARGE_SWITCH);
    }

    /**
     * background chooses the thread: true hands the work to BackgroundExecutor.EXECUTOR and
     * returns at once, false runs it on the caller's thread. Failures are only logged, so callers
     * never learn whether the request went through.
     */
    public static void updateBatteryStatus(final AwarenessFrame frame, final boolean stopCharging,
                                           final boolean doReStartCharge, boolean background) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (frame != null) {
                    try {
                        JSONObject requestInfo = new JSONObject();
                        // Both the abilityId and the params key follow stopCharging. For
                        // stopCharging true and doReStartCharge false the params object is
                        // {delayedCharge: false}.
                        requestInfo.put("abilityId", stopCharging ? "1000-FF000205" : "1000-FF000206");
                        JSONObject params = new JSONObject();
                        String action = stopCharging ? "delayedCharge" : "immediateRecharge";
                        params.put(action, doReStartCharge);
                        requestInfo.put("params", params);
                        ResponseResult aieResult = frame.syncRequest(requestInfo.toString());
                        // -2 in this log marks a null response.
                        VLog.d("AIChargeUtilLog", "updateAieBatteryStatus result is " + (aieResult != null ? aieResult.getCode() + aieResult.getMsg() : "-2") + " stop action is " + stopCharging);
                    } catch (Exception e) {
                        VLog.e("AIChargeUtilLog", "updateAieBatteryStatus failed: " + e.getMessage());
                    }
                } else {
                    VLog.d("AIChargeUtilLog", "updateAieBatteryStatus failed ,frame == null");
                }

            }
        };
        if (background) {
            BackgroundExecutor.EXECUTOR.execute(runnable);
        } else {
            runnable.run();
        }

    }
}

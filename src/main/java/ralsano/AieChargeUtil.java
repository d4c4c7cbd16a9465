/*
 * Small helpers for the AI charging flow: picking the earlier of two optional times, clearing the
 * open-smart-charge suggestion, and sending a delay-charge or recharge request to the awareness
 * frame.
 */
package ralsano;

import android.content.Context;

import com.vivo.aisdk.awareness.AwarenessFrame;
import com.vivo.aisdk.awareness.api.ResponseResult;

import app.util.CommonUtils;
import app.util.FuelLog2;
import app.util.NotificationUtils;

import org.json.JSONObject;

import vivo.util.VLog;

public class AieChargeUtil {

    /**
     * Only a decides validity: (0, 5) gives -1, (5, -1) gives 5 and (5, 3) gives 3.
     */
    public static long minPositive(long a, long b) {
        if (a <= 0) {
            return -1;
        }
        if (b <= 0) {
            return a;
        }
        return Math.min(a, b);
    }

    // 清除开启聪电的建议通知
    public static void notifyRalsaNoOpened(Context context) {
        FuelLog2.logDebug("AIChargeUtilLog", "onRalsaNoOpened");
        NotificationUtils.cancelNotification(context, NotificationUtils.notificationIdQuaternary);
    }

    /**
     * stop chooses both the ability id and the params key, and v is sent as that key's boolean.
     * With async true the task runs on the shared executor; otherwise the blocking syncRequest
     * runs on the caller's thread.
     */
    public static void updateAieBatteryStatus(AwarenessFrame frame, boolean stop, boolean v, boolean async) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (frame != null) {
                    try {
                        JSONObject req_json = new JSONObject();
                        String abilityId = stop ? "1000-FF000205" : "1000-FF000206";
                        req_json.put("abilityId", abilityId);
                        JSONObject paramsJson = new JSONObject();
                        String paramName = stop ? "delayedCharge" : "immediateRecharge";
                        paramsJson.put(paramName, v);
                        req_json.put("params", paramsJson);
                        String requestStr = req_json.toString();
                        ResponseResult result = frame.syncRequest(requestStr);
                        // A null result logs "-2"; otherwise the code and message are joined with
                        // no separator.
                        String comments =
                                result != null ? (result.getCode() + result.getMsg()) : "-2";
                        VLog.d("AIChargeUtilLog", "updateAieBatteryStatus result is "
                                + comments + " stop action is " + stop);

                    } catch (Exception e) {
                        // JSON and request failures are only logged, and the caller gets no result
                        // either way.
                        VLog.e("AIChargeUtilLog", "updateAieBatteryStatus failed: " + e.getMessage());
                    }
                } else {
                    VLog.d("AIChargeUtilLog", "updateAieBatteryStatus failed ,frame == null");
                }
            }
        };

        if (async) CommonUtils.executor.execute(task);
        else task.run();
    }
}

/*
 * Stand-in for the vendor AI SDK's awareness frame (com.vivo.aisdk.awareness.AwarenessFrame): the channel
 * to the phone's AI engine, which learns charging habits. syncRequest answers each ability from what the
 * engine was told (AISdkManager.setHabits) and what the app reported (pause / resume):
 *   1000-FF000203  predicted unplug time: the next occurrence of the learned unplug time
 *   1000-FF000204  businessType 1: target user (habits learned) with a validity time; 2: long-charge verdict
 *   1000-FF000205  charging paused (delayedCharge) / 1000-FF000206 charging resumed (immediateRecharge)
 *   1000-FF000200  charge strategy for the requested type, with predictTime / result / adjustRate
 * No habit learned means no prediction (null reply) and no target user.
 */
package com.vivo.aisdk.awareness;

import com.vivo.aisdk.awareness.api.ResponseResult;

import org.json.JSONException;
import org.json.JSONObject;

public class AwarenessFrame {
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long VERDICT_VALIDITY = 3600 * 1000L;
    private static final long SLOW_CHARGE_MARGIN = 2 * 3600 * 1000L;

    private static long unplugTime = -1L;
    private static boolean longCharge = false;
    private static boolean learned = false;
    private static boolean chargeDelayed = false;

    public static synchronized void learn(long predictedUnplugTime, boolean isLongCharge) {
        unplugTime = predictedUnplugTime;
        longCharge = isLongCharge;
        learned = predictedUnplugTime > 0 || isLongCharge;
        chargeDelayed = false;
    }

    /** Whether the app last told the engine that charging is held back. */
    public static synchronized boolean isChargeDelayed() {
        return chargeDelayed;
    }

    /** The next occurrence (after now) of the learned unplug time, or -1. */
    private static long nextUnplug(long now) {
        if (unplugTime <= 0) {
            return -1L;
        }
        long t = unplugTime;
        while (t <= now) {
            t += DAY;
        }
        return t;
    }

    public ResponseResult syncRequest(String request) throws JSONException {
        JSONObject req = new JSONObject(request);
        String abilityId = req.getString("abilityId");
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        long now = System.currentTimeMillis();
        JSONObject out = new JSONObject();
        out.put("abilityId", abilityId);
        JSONObject outParams = new JSONObject();
        synchronized (AwarenessFrame.class) {
            switch (abilityId) {
                case "1000-FF000203": {
                    long next = nextUnplug(now);
                    if (next < 0) {
                        return null;
                    }
                    outParams.put("predictTime", next);
                    break;
                }
                case "1000-FF000204": {
                    int type = params.optInt("businessType", -1);
                    if (type == 1) {
                        outParams.put("result", learned);
                        outParams.put("validityTime", now + VERDICT_VALIDITY);
                    } else if (type == 2) {
                        outParams.put("result", learned && longCharge);
                    } else {
                        return new ResponseResult(400, "unknown businessType " + type, null);
                    }
                    break;
                }
                case "1000-FF000205":
                    chargeDelayed = params.optBoolean("delayedCharge", false);
                    outParams.put("accepted", true);
                    break;
                case "1000-FF000206":
                    if (params.optBoolean("immediateRecharge", false)) {
                        chargeDelayed = false;
                    }
                    outParams.put("accepted", true);
                    break;
                case "1000-FF000200": {
                    int type = params.optInt("type", 0);
                    long next = nextUnplug(now);
                    int chosen = type;
                    if (type == 5) {
                        chosen = next > 0 ? 1 : 4;
                    } else if (type == 6) {
                        chosen = longCharge ? 2 : 4;
                    }
                    boolean adjustRate = longCharge || (next > 0 && next - now >= SLOW_CHARGE_MARGIN);
                    outParams.put("type", chosen);
                    outParams.put("predictTime", next);
                    outParams.put("result", learned && longCharge);
                    outParams.put("adjustRate", adjustRate);
                    out.put("predictTime", next);
                    out.put("result", learned && longCharge);
                    out.put("adjustRate", adjustRate);
                    break;
                }
                default:
                    return new ResponseResult(404, "unknown ability " + abilityId, null);
            }
        }
        out.put("params", outParams);
        return new ResponseResult(200, "success", out.toString());
    }
}

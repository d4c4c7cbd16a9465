/*
 * Forwards analytics events to EventTransferProxy.singleEvent under app id A314, but only while
 * the static enabled flag is set. It also sends fault reports through FaultEventBuilder with code
 * 10018.
 */
package app.util;

import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;
import java.util.Map;

import exception.report.FaultEventBuilder;

public class VivoDataUtils {

    private static String TAG = "VivoDataUtils";
    /**
     * Starts false, so sendEvent drops every event until some caller sets it to true.
     */
    public static boolean enabled;

    public static void reportEvent(String missingTime, HashMap<String, String> map) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            String simpleDateTime = String.valueOf(currentTimeMillis);
            // The time entry is added only when no map is passed; a caller's map is sent as given,
            // without a time.
            if (map == null) {
                map = new HashMap();
                map.put("time", simpleDateTime);
            }
            FuelLog2.logDebug(TAG, "get event id:" + missingTime + " value is " + map);
            // missingTime is what becomes the event id.
            sendEvent("A314", missingTime, map);
        } catch (Exception e) {
            FuelLog2.logDebug(TAG, "get error is " + e.getMessage());
        }
    }

    public static void sendEvent(String appId, String eventId, Map<String, String> params) {
        if (enabled) {
            EventTransferProxy.singleEvent(appId, eventId, System.currentTimeMillis(), 0L, params);
        }
    }

    public static void reportFfpmInfo(String versionName, int userScene, int fuelVersion, String battery_percent, String remain_capacity) {
        FuelLog2.logDebug(TAG, "updateInfoForFFPM version:" + versionName + " level:" + userScene + " trouble:" + fuelVersion + " subType:" + battery_percent + " reason:" + remain_capacity);
        // The arguments fill the builder's constructor values, sub type and reason in the order
        // matching the labels of the debug line above, not the parameter names.
        new FaultEventBuilder(10018, versionName, userScene, fuelVersion).setSubType(battery_percent).setReason(remain_capacity).send();
    }
}

/*
 * Sends analytics events and failure reports through external client classes, logging every
 * attempt.
 */
package app.report;

import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;

public class EventReporter {

    private static String appId = "YOUR_VCODE_APP_ID";

    public static void reportEvent(String eventId, HashMap<String, String> map) {
        try {
            String time = String.valueOf(System.currentTimeMillis());
            HashMap hashMap = map;
            // A null map is replaced by one holding only the current time; a supplied map is sent
            // unchanged, without a time entry.
            if (map == null) {
                hashMap = new HashMap();
                hashMap.put("time", time);
            }
            Logger.info("VivoDataUtils", "get event id:" + eventId + " value is " + hashMap);
            EventTransferProxy.singleEvent(appId, eventId, System.currentTimeMillis(), 0L, hashMap);
        } catch (Exception e) {
            Logger.info("VivoDataUtils", "get error is " + e.getMessage());
        }
    }

    public static void reportFfpmInfo(String name, int level, int reasonType, String eventType,
                                      String reason) {
        Logger.info("VivoDataUtils",
                "updateInfoForFFPM version:" + name + " level:" + level + " trouble:" + reasonType
                        + " subType:" + eventType + " reason:" + reason);
        // Every failure report uses the fixed code 10018 together with the caller's name, level,
        // reason type, sub type and reason.
        new app.ffpm.FfpmReport(10018, name, level, reasonType).setSubType(eventType).setReason(reason).report();
    }
}

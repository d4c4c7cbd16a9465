package com.vivo.vcode.transbaseproxy;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor analytics SDK's EventTransferProxy (vcode event upload). There is no
 * upload service here: each event is logged and kept in {@link #events} so what was handed can be read.
 */
public class EventTransferProxy {
    /** One handed-in event: a single event with its parameters, or a data event with its bytes. */
    public static final class Event {
        public final String appId;
        public final String eventId;
        public final long startTime;
        public final long duration;
        public final Map<String, String> params;
        public final String fileName;
        public final byte[] data;

        Event(String appId, String eventId, long startTime, long duration, Map<String, String> params,
              String fileName, byte[] data) {
            this.appId = appId;
            this.eventId = eventId;
            this.startTime = startTime;
            this.duration = duration;
            this.params = params;
            this.fileName = fileName;
            this.data = data;
        }
    }

    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public static void singleEvent(String appId, String eventId, long startTime, long duration,
                                   Map<String, String> params) {
        Map<String, String> copy = params == null ? null : new HashMap<>(params);
        events.add(new Event(appId, eventId, startTime, duration, copy, null, null));
        Log.i("EventTransferProxy", "singleEvent " + appId + " " + eventId + " " + copy);
    }

    public static void dataEvent(String appId, String eventId, String fileName, byte[] data, int length) {
        byte[] copy = new byte[Math.max(0, Math.min(length, data == null ? 0 : data.length))];
        if (copy.length > 0) {
            System.arraycopy(data, 0, copy, 0, copy.length);
        }
        events.add(new Event(appId, eventId, 0L, 0L, null, fileName, copy));
        Log.i("EventTransferProxy", "dataEvent " + appId + " " + eventId + " " + fileName + " " + copy.length + " bytes");
    }
}

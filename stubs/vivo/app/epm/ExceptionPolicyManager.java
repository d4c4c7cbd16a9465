package vivo.app.epm;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor ROM's vivo.app.epm.ExceptionPolicyManager (the FFPM fault-event
 * recorder). It logs each event and keeps it in {@link #events} so the recorded faults can be read.
 */
public class ExceptionPolicyManager {
    private static final ExceptionPolicyManager INSTANCE = new ExceptionPolicyManager();

    /** Recorded events, oldest first: each holds "eventId", "time" and the values handed in. */
    public static final List<ContentValues> events = Collections.synchronizedList(new ArrayList<>());

    public static ExceptionPolicyManager getInstance() {
        return INSTANCE;
    }

    public void recordEvent(int eventId, long time, ContentValues values) {
        ContentValues event = new ContentValues(values);
        event.put("eventId", eventId);
        event.put("time", time);
        events.add(event);
        Log.i("ExceptionPolicyManager", "recordEvent " + eventId + " " + values);
    }
}

/*
 * Stand-in for the vendor ROM's user-behaviour collector com.vivo.analysis.VivoCollectData: an event id is
 * collected while the user-experience switch (Settings.System "user_experience_improve_plan", on by default)
 * is on; each collected event is kept in memory, in the order handed over, and logged.
 */
package com.vivo.analysis;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class VivoCollectData {
    /** One collected event as handed over. */
    public static final class Event {
        public final String id;
        public final String subId;
        public final long start;
        public final long end;
        public final long duration;
        public final int times;
        public final HashMap<String, String> params;

        Event(String id, String subId, long start, long end, long duration, int times, HashMap<String, String> params) {
            this.id = id;
            this.subId = subId;
            this.start = start;
            this.end = end;
            this.duration = duration;
            this.times = times;
            this.params = params == null ? new HashMap<>() : new HashMap<>(params);
        }
    }

    private static VivoCollectData instance;
    private final Context context;
    private final List<Event> events = new ArrayList<>();

    private VivoCollectData(Context context) {
        this.context = context;
    }

    public static synchronized VivoCollectData l(Context context) {
        if (instance == null) {
            instance = new VivoCollectData(context.getApplicationContext() == null ? context
                    : context.getApplicationContext());
        }
        return instance;
    }

    /** Whether events of this id are collected: the user-experience switch is on. */
    public boolean k(String eventId) {
        return eventId != null && Settings.System.getInt(context.getContentResolver(),
                "user_experience_improve_plan", 1) == 1;
    }

    public void s(String id, String subId, long start, long end, long duration, int times,
                  HashMap<String, String> params) {
        if (!k(id)) {
            return;
        }
        synchronized (events) {
            events.add(new Event(id, subId, start, end, duration, times, params));
        }
        Log.d("VivoCollectData", id + "/" + subId + " " + start + "-" + end + " " + params);
    }

    /** The events collected so far (a copy). */
    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}

/*
 * Stand-in for the vendor AI SDK's call statistics (com.vivo.aisdk.model.ApiStat): the SDK hands one
 * to each result callback; the app only passes it on. It records when the call was made and how long it took.
 */
package com.vivo.aisdk.model;

public class ApiStat {
    private final long startTime;
    private final long duration;

    public ApiStat(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}

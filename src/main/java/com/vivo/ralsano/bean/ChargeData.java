/*
 * Holds one charging session's start time, start battery level, event history and debug
 * dictionary, and tracks whether the record is usable through one valid flag. The two start
 * setters mark the record invalid on bad input but still store the value. The list and dictionary
 * setters only log. Once valid is false, only setValid can set it back to true.
 */
package com.vivo.ralsano.bean;

import android.util.Log;

import androidx.annotation.NonNull;

import b.b.b.c.TimeUtils;

import java.util.List;

public class ChargeData {

    private static final String TAG = "ChargeData";
    /**
     * Starts true; setStartTime and setStartBatteryValue can only clear it, never restore it.
     */
    private boolean valid = true;
    private long startTime;
    private int startBatteryValue;
    private List<ChargingEvent> chargeEventHistory;
    private ChargeDebugDict debugDict;

    private static final double HOUR_IN_MINUTES = 60.0;

    public List<ChargingEvent> getChargeEventHistory() {
        return chargeEventHistory;
    }

    public ChargeDebugDict getDebugDict() { return debugDict; }

    public int getStartBatteryValue() {
        return startBatteryValue;
    }

    public long getStartTime() {
        return startTime;
    }



    public double getStartTimeHour() {
        // Divides the minute count from TimeUtils.getMinutesOfDay by 60.0 so the result keeps its
        // fraction; for 630 minutes it returns 10.5.
        return TimeUtils.getMinutesOfDay(getStartTime()) / HOUR_IN_MINUTES;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Each invalid event is logged once and kept, the list is stored as passed, and valid is not
     * touched.
     */
    public void setChargeEventHistory(@NonNull List<ChargingEvent> chargeEventHistory) {
        if (chargeEventHistory.isEmpty()) {
            Log.i(TAG, "input charge event history is empty");
        } else {
            for (ChargingEvent chargingEvent : chargeEventHistory) {
                if (!chargingEvent.isValid()) {
                    Log.e(TAG, "input charge event history exists invalid element(s)");
                }
            }
        }
        this.chargeEventHistory = chargeEventHistory;
    }

    public void setDebugDict(ChargeDebugDict debugDict) {
        if (debugDict == null) {
            Log.e(TAG, "debugDict is null");
            // A null argument is replaced by an all-default dictionary, so getDebugDict returns
            // non-null once this setter has run.
            debugDict = new ChargeDebugDict();
        }
        this.debugDict = debugDict;
    }

    public void setStartBatteryValue(int startBatteryValue) {
        if (startBatteryValue < 0 || startBatteryValue > 100) {
            setValid(false);
            Log.e(TAG, "start battery value is out of range (0~100)");
        }
        this.startBatteryValue = startBatteryValue;
    }

    public void setStartTime(long startTime) {
        if (startTime < 0) {
            setValid(false);
            Log.e(TAG, "start time is invalid!");
        }
        this.startTime = startTime;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @NonNull
    @Override
    public String toString() {
        return "\n"
                + "{\n"
                + "valid = " + valid
                + ", \n"
                + "startTime = " + startTime
                + ", \n"
                + "startBatteryValue = " + startBatteryValue
                + ", \n"
                + "chargeEventHistory = " + chargeEventHistory
                + ", \n"
                + "}";
    }
}

/*
 * Models one charging session: start, end and full-charge timestamps, start and end battery
 * percentages, and delayed or immediate charge flags. The constructors store their arguments
 * without any checks. The time and battery setters check their input, and a bad value clears the
 * shared valid flag, but the value is still stored. Only setValid can set the flag back to true.
 * The duration and hour getters derive their values from the stored times.
 */
package com.vivo.ralsano.bean;

import android.util.Log;

import androidx.annotation.NonNull;

import b.b.b.c.TimeUtils;

/**
 * 充电事件对象
 */
public class ChargingEvent {
    private static final String TAG = "ChargingEvent";
    //是否延迟充电
    private boolean isDelayedCharge;
    //是否立即充电
    private boolean isImmediateRecharge;
    //充电起始时间点
    private long startTime;
    //充电结束时间点
    private long endTime;
    //充满电时间
    private long fullTime;
    //充电起始电量百分比数值
    private int startBatteryValue;
    //充电结束电量百分比数值
    private int endBatteryValue;
    //充电事件是否有效
    private boolean valid = true;

    /**
     * Times and battery values stay at zero and valid stays true.
     */
    public ChargingEvent() {
        this.isDelayedCharge = false;
        this.isImmediateRecharge = false;
    }

    /**
     * Values are assigned directly, so a negative time or a battery value above 100 leaves valid
     * true.
     */
    public ChargingEvent(long startTime, long endTime, long fullTime, int startBatteryValue, int endBatteryValue) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.fullTime = fullTime;
        this.startBatteryValue = startBatteryValue;
        this.endBatteryValue = endBatteryValue;
        this.isDelayedCharge = false;
        this.isImmediateRecharge = false;
    }

    public ChargingEvent(long startTime, long endTime, long fullTime, int startBatteryValue, int endBatteryValue, boolean isDelayedCharge, boolean isImmediateRecharge) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.fullTime = fullTime;
        this.startBatteryValue = startBatteryValue;
        this.endBatteryValue = endBatteryValue;
        this.isDelayedCharge = isDelayedCharge;
        this.isImmediateRecharge = isImmediateRecharge;
    }

    /**
     * The result is negative when endTime is before startTime, because this method does no
     * ordering check.
     */
    public long getChargeTime() {
        return (getEndTime() - getStartTime());
    }

    /**
     * Converts the millisecond duration to fractional hours, e.g. 5,400,000 ms / 3,600,000 = 1.5
     * hours.
     */
    public double getChargeTimeHour() {
        return (getChargeTime()) / 3600000d;
    }

    public int getEndBatteryValue() {
        return endBatteryValue;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Divides TimeUtils.toMinutes by 60 to give fractional hours, so a result of 90 minutes gives
     * 1.5.
     */
    public double getEndTimeHour() {
        return TimeUtils.toMinutes(getEndTime()) / 60d;
    }

    public long getFullTime() {
        return fullTime;
    }

    public int getStartBatteryValue() {
        return startBatteryValue;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getStartTimeHour() {
        return TimeUtils.toMinutes(getStartTime()) / 60d;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isDelayedCharge() {
        return isDelayedCharge;
    }

    public boolean isImmediateRecharge() {
        return isImmediateRecharge;
    }

    public void setDelayedCharge(boolean delayedCharge) {
        this.isDelayedCharge = delayedCharge;
    }

    public void setEndBatteryValue(int endBatteryValue) {
        // The accepted range is 0 to 100 inclusive; 101 clears valid but is still stored.
        if (endBatteryValue < 0 || endBatteryValue > 100) {
            setValid(false);
            Log.e(TAG, "start battery value is out of range (0~100)");
        }
        this.endBatteryValue = endBatteryValue;
    }

    public void setEndTime(long endTime) {
        // Only negative values are rejected, so zero is accepted.
        if (endTime < 0) {
            setValid(false);
            Log.e(TAG, "start time is invalid!");
        }
        this.endTime = endTime;
    }

    public void setFullTime(long fullTime) {
        // A negative value clears valid but is still stored.
        if (fullTime < 0) {
            setValid(false);
            Log.e(TAG, "start time is invalid!");
        }
        this.fullTime = fullTime;
    }

    public void setImmediateRecharge(boolean isImmediateRecharge) {
        this.isImmediateRecharge = isImmediateRecharge;
    }

    public void setStartBatteryValue(int startBatteryValue) {
        // A value outside 0 to 100 clears valid and is still assigned, so the getter may return
        // it.
        if (startBatteryValue < 0 || startBatteryValue > 100) {
            setValid(false);
            Log.e(TAG, "start battery value is out of range (0~100)");
        }
        this.startBatteryValue = startBatteryValue;
    }

    public void setStartTime(long startTime) {
        // Zero passes this check; only a negative value clears valid.
        if (startTime < 0) {
            setValid(false);
            Log.e(TAG, "start time is invalid!");
        }
        this.startTime = startTime;
    }

    /**
     * This is the only way to set valid back to true after a setter has cleared it.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @NonNull
    @Override
    public String toString() {
        // Puts each field on its own indented line inside braces, starting with a newline.
        return "\n"+
                "    {\n"+
                "    valid = " + valid + ", \n"+
                "    startTime = " + startTime + ", \n"+
                "    endTime = " + endTime + ", \n"+
                "    fullTime = " + fullTime + ", \n"+
                "    startBatteryValue = " + startBatteryValue + ", \n"+
                "    endBatteryValue = " + endBatteryValue + ", \n"+
                "    isDelayedCharge = " + isDelayedCharge + ", \n"+
                "    isImmediateRecharge = " + isImmediateRecharge + ", \n"+
                "    }";
    }
}

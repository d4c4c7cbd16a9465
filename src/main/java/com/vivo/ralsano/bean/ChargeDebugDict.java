/*
 * Mutable bag of values for one charging prediction: a label and probability, the trigger hour,
 * weekday and battery level, plus the same five statistics (score, mean, median, min, max) for
 * start time, charge duration and start battery, each in a plain, long and short variant. Every
 * getter returns its field and every setter overwrites it without checks, so an unset field reads
 * 0. toString prints all 50 values in field order as key : value lines.
 */
package com.vivo.ralsano.bean;

import androidx.annotation.NonNull;

/**
 * Only the implicit no-argument constructor exists, and ChargeData.setDebugDict uses it to build a
 * default instance when given null.
 */
public class ChargeDebugDict {

    // 实时状态参数
    private int label;  // 推算结果
    /**
     * No range is enforced; the value is stored and printed exactly as set.
     */
    private float prob; // 推算概率
    /**
     * A float, while ChargeData.getStartTimeHour returns a double, so copying one into the other
     * needs a narrowing cast; 10.5 survives it exactly.
     */
    private float start_time_hour;  // 触发时间
    /**
     * Stored as a plain int with no range check, so whatever numbering a caller uses is kept as
     * given.
     */
    private int start_time_weekday; // 周几
    /**
     * An int, unlike the float battery statistics below; ChargeData checks 0 to 100 for its own
     * copy, but this class's setter does not.
     */
    private int start_battery_value; // 触发电量

    // 特征参数-起始时间
    private float start_time_score; // 起始时间概率
    /**
     * The mean, median, min and max in this group are independent fields; nothing keeps min no
     * greater than median or max.
     */
    private float start_time_mean_hours;    // 起始时间均值
    private float start_time_median_hours;  // 起始时间中值
    private float start_time_min_hours; // 起始时间最小值
    private float start_time_max_hours; // 起始时间最大值

    // 特征参数-起始时间-long版本
    private float long_start_time_score; // 起始时间概率
    /**
     * The long group repeats the plain group's five keys with a long_ prefix and is filled
     * separately.
     */
    private float long_start_time_mean_hours;    // 起始时间均值
    private float long_start_time_median_hours;  // 起始时间中值
    private float long_start_time_min_hours; // 起始时间最小值
    private float long_start_time_max_hours; // 起始时间最大值

    // 特征参数-起始时间-short版本
    private float short_start_time_score; // 起始时间概率
    /**
     * Same for the short_ prefix; the three groups share no storage, so setting one leaves the
     * others as they were.
     */
    private float short_start_time_mean_hours;    // 起始时间均值
    private float short_start_time_median_hours;  // 起始时间中值
    private float short_start_time_min_hours; // 起始时间最小值
    private float short_start_time_max_hours; // 起始时间最大值

    // 特征参数-充电时长
    private float charge_time_score;
    /**
     * Charge duration statistics carry no per-field comment; like the start-time group they
     * default to 0.0f.
     */
    private float charge_time_mean_hours;
    private float charge_time_median_hours;
    private float charge_time_min_hours;
    private float charge_time_max_hours;

    // 特征参数-充电时长-long版本
    private float long_charge_time_score;
    /**
     * Long variant of the charge duration block; its getter and setter names are get or set plus
     * the field name with the underscores kept.
     */
    private float long_charge_time_mean_hours;
    private float long_charge_time_median_hours;
    private float long_charge_time_min_hours;
    private float long_charge_time_max_hours;

    // 特征参数-充电时长-short版本
    private float short_charge_time_score;
    /**
     * Short variant; toString prints it right after the long variant and before the start battery
     * blocks.
     */
    private float short_charge_time_mean_hours;
    private float short_charge_time_median_hours;
    private float short_charge_time_min_hours;
    private float short_charge_time_max_hours;


    // 特征参数-起始电量
    private float start_battery_score;
    /**
     * Start battery statistics are floats, so a mean such as 57.5 keeps its fraction even though
     * the single start_battery_value is an int.
     */
    private float start_battery_mean;
    private float start_battery_median;
    private float start_battery_min;
    private float start_battery_max;

    // 特征参数-起始电量-long版本
    private float long_start_battery_score;
    /**
     * Long variant of the start battery block, read and written only through its own getter and
     * setter pairs.
     */
    private float long_start_battery_mean;
    private float long_start_battery_median;
    private float long_start_battery_min;
    private float long_start_battery_max;

    // 特征参数-起始电量-short版本
    private float short_start_battery_score;
    /**
     * Short variant; these five are the last values toString prints before the closing brace.
     */
    private float short_start_battery_mean;
    private float short_start_battery_median;
    private float short_start_battery_min;
    private float short_start_battery_max;

    /**
     * Getters are in alphabetical order of name rather than field order, so the charge_time ones
     * come before getLabel.
     */
    public float getCharge_time_max_hours() {
        return charge_time_max_hours;
    }

    public float getCharge_time_mean_hours() {
        return charge_time_mean_hours;
    }

    public float getCharge_time_median_hours() {
        return charge_time_median_hours;
    }

    public float getCharge_time_min_hours() {
        return charge_time_min_hours;
    }

    public float getCharge_time_score() {
        return charge_time_score;
    }

    /**
     * Returns the int label as stored; no mapping to a meaning happens in this class.
     */
    public int getLabel() {
        return label;
    }

    /**
     * Reads the long charge duration max; if it was never set it returns 0.0f, with no fallback to
     * the plain group.
     */
    public float getLong_charge_time_max_hours() {
        return long_charge_time_max_hours;
    }

    public float getLong_charge_time_mean_hours() {
        return long_charge_time_mean_hours;
    }

    public float getLong_charge_time_median_hours() {
        return long_charge_time_median_hours;
    }

    public float getLong_charge_time_min_hours() {
        return long_charge_time_min_hours;
    }

    public float getLong_charge_time_score() {
        return long_charge_time_score;
    }

    /**
     * The long start battery getters return floats even for max and min, matching their fields
     * rather than the int start_battery_value.
     */
    public float getLong_start_battery_max() {
        return long_start_battery_max;
    }

    public float getLong_start_battery_mean() {
        return long_start_battery_mean;
    }

    public float getLong_start_battery_median() {
        return long_start_battery_median;
    }

    public float getLong_start_battery_min() {
        return long_start_battery_min;
    }

    public float getLong_start_battery_score() {
        return long_start_battery_score;
    }

    /**
     * The long start-time getters mirror the plain ones one for one; a caller must pick the
     * variant explicitly.
     */
    public float getLong_start_time_max_hours() {
        return long_start_time_max_hours;
    }

    public float getLong_start_time_mean_hours() {
        return long_start_time_mean_hours;
    }

    public float getLong_start_time_median_hours() {
        return long_start_time_median_hours;
    }

    public float getLong_start_time_min_hours() {
        return long_start_time_min_hours;
    }

    public float getLong_start_time_score() {
        return long_start_time_score;
    }

    /**
     * Returns prob unchanged; a value never set reads 0.0f.
     */
    public float getProb() {
        return prob;
    }

    /**
     * Short charge duration getters; none of them computes anything from the other fields.
     */
    public float getShort_charge_time_max_hours() {
        return short_charge_time_max_hours;
    }

    public float getShort_charge_time_mean_hours() {
        return short_charge_time_mean_hours;
    }

    public float getShort_charge_time_median_hours() {
        return short_charge_time_median_hours;
    }

    public float getShort_charge_time_min_hours() {
        return short_charge_time_min_hours;
    }

    public float getShort_charge_time_score() {
        return short_charge_time_score;
    }

    /**
     * Returns the short start battery max as stored; nothing checks that it is at least the
     * matching min.
     */
    public float getShort_start_battery_max() {
        return short_start_battery_max;
    }

    public float getShort_start_battery_mean() {
        return short_start_battery_mean;
    }

    public float getShort_start_battery_median() {
        return short_start_battery_median;
    }

    public float getShort_start_battery_min() {
        return short_start_battery_min;
    }

    public float getShort_start_battery_score() {
        return short_start_battery_score;
    }

    /**
     * Returns the short start-time max unchanged; it is independent of
     * getShort_start_time_min_hours.
     */
    public float getShort_start_time_max_hours() {
        return short_start_time_max_hours;
    }

    public float getShort_start_time_mean_hours() {
        return short_start_time_mean_hours;
    }

    public float getShort_start_time_median_hours() {
        return short_start_time_median_hours;
    }

    public float getShort_start_time_min_hours() {
        return short_start_time_min_hours;
    }

    public float getShort_start_time_score() {
        return short_start_time_score;
    }

    /**
     * Plain start battery getters come after the short ones only because of name order.
     */
    public float getStart_battery_max() {
        return start_battery_max;
    }

    public float getStart_battery_mean() {
        return start_battery_mean;
    }

    public float getStart_battery_median() {
        return start_battery_median;
    }

    public float getStart_battery_min() {
        return start_battery_min;
    }

    public float getStart_battery_score() {
        return start_battery_score;
    }

    /**
     * One of only three int getters, with getLabel and getStart_time_weekday; all the others
     * return float.
     */
    public int getStart_battery_value() {
        return start_battery_value;
    }

    /**
     * Returns the float hour as stored with no conversion; the minutes-to-hours division is done
     * in ChargeData.getStartTimeHour.
     */
    public float getStart_time_hour() {
        return start_time_hour;
    }

    /**
     * Plain start-time statistics; mean and median are separate fields, so for samples 8, 9 and 13
     * the caller itself would store mean 10 and median 9.
     */
    public float getStart_time_max_hours() {
        return start_time_max_hours;
    }

    public float getStart_time_mean_hours() {
        return start_time_mean_hours;
    }

    public float getStart_time_median_hours() {
        return start_time_median_hours;
    }

    public float getStart_time_min_hours() {
        return start_time_min_hours;
    }

    /**
     * Returns only the plain start-time score; the long and short scores have their own getters.
     */
    public float getStart_time_score() {
        return start_time_score;
    }

    public int getStart_time_weekday() {
        return start_time_weekday;
    }

    /**
     * Setters follow the same alphabetical order as the getters, and each assigns its parameter
     * directly, so the last call wins.
     */
    public void setCharge_time_max_hours(float charge_time_max_hours) {
        this.charge_time_max_hours = charge_time_max_hours;
    }

    /**
     * Overwrites only the plain charge duration mean; the long and short means keep their values.
     */
    public void setCharge_time_mean_hours(float charge_time_mean_hours) {
        this.charge_time_mean_hours = charge_time_mean_hours;
    }

    public void setCharge_time_median_hours(float charge_time_median_hours) {
        this.charge_time_median_hours = charge_time_median_hours;
    }

    public void setCharge_time_min_hours(float charge_time_min_hours) {
        this.charge_time_min_hours = charge_time_min_hours;
    }

    /**
     * Any float is accepted as a score, with no clamping.
     */
    public void setCharge_time_score(float charge_time_score) {
        this.charge_time_score = charge_time_score;
    }

    /**
     * Overwrites the label with no validation; any int is accepted.
     */
    public void setLabel(int label) {
        this.label = label;
    }

    public void setLong_charge_time_max_hours(float long_charge_time_max_hours) {
        this.long_charge_time_max_hours = long_charge_time_max_hours;
    }

    /**
     * Each long-variant setter writes only its own field, so filling all three variants takes
     * three separate calls per statistic.
     */
    public void setLong_charge_time_mean_hours(float long_charge_time_mean_hours) {
        this.long_charge_time_mean_hours = long_charge_time_mean_hours;
    }

    public void setLong_charge_time_median_hours(float long_charge_time_median_hours) {
        this.long_charge_time_median_hours = long_charge_time_median_hours;
    }

    public void setLong_charge_time_min_hours(float long_charge_time_min_hours) {
        this.long_charge_time_min_hours = long_charge_time_min_hours;
    }

    public void setLong_charge_time_score(float long_charge_time_score) {
        this.long_charge_time_score = long_charge_time_score;
    }

    /**
     * Stores the long start battery max as a float, so a fractional level such as 99.5 is kept.
     */
    public void setLong_start_battery_max(float long_start_battery_max) {
        this.long_start_battery_max = long_start_battery_max;
    }

    public void setLong_start_battery_mean(float long_start_battery_mean) {
        this.long_start_battery_mean = long_start_battery_mean;
    }

    public void setLong_start_battery_median(float long_start_battery_median) {
        this.long_start_battery_median = long_start_battery_median;
    }

    public void setLong_start_battery_min(float long_start_battery_min) {
        this.long_start_battery_min = long_start_battery_min;
    }

    public void setLong_start_battery_score(float long_start_battery_score) {
        this.long_start_battery_score = long_start_battery_score;
    }

    /**
     * Sets the long start-time max; min and max are not reordered if passed swapped.
     */
    public void setLong_start_time_max_hours(float long_start_time_max_hours) {
        this.long_start_time_max_hours = long_start_time_max_hours;
    }

    public void setLong_start_time_mean_hours(float long_start_time_mean_hours) {
        this.long_start_time_mean_hours = long_start_time_mean_hours;
    }

    public void setLong_start_time_median_hours(float long_start_time_median_hours) {
        this.long_start_time_median_hours = long_start_time_median_hours;
    }

    public void setLong_start_time_min_hours(float long_start_time_min_hours) {
        this.long_start_time_min_hours = long_start_time_min_hours;
    }

    public void setLong_start_time_score(float long_start_time_score) {
        this.long_start_time_score = long_start_time_score;
    }

    /**
     * Stores prob as given; NaN or infinity pass through, and toString prints them as NaN or
     * Infinity.
     */
    public void setProb(float prob) {
        this.prob = prob;
    }

    /**
     * Short charge duration setters return void, so calls cannot be chained.
     */
    public void setShort_charge_time_max_hours(float short_charge_time_max_hours) {
        this.short_charge_time_max_hours = short_charge_time_max_hours;
    }

    public void setShort_charge_time_mean_hours(float short_charge_time_mean_hours) {
        this.short_charge_time_mean_hours = short_charge_time_mean_hours;
    }

    public void setShort_charge_time_median_hours(float short_charge_time_median_hours) {
        this.short_charge_time_median_hours = short_charge_time_median_hours;
    }

    public void setShort_charge_time_min_hours(float short_charge_time_min_hours) {
        this.short_charge_time_min_hours = short_charge_time_min_hours;
    }

    public void setShort_charge_time_score(float short_charge_time_score) {
        this.short_charge_time_score = short_charge_time_score;
    }

    /**
     * Stores the short start battery max without comparing it to the short min.
     */
    public void setShort_start_battery_max(float short_start_battery_max) {
        this.short_start_battery_max = short_start_battery_max;
    }

    public void setShort_start_battery_mean(float short_start_battery_mean) {
        this.short_start_battery_mean = short_start_battery_mean;
    }

    public void setShort_start_battery_median(float short_start_battery_median) {
        this.short_start_battery_median = short_start_battery_median;
    }

    public void setShort_start_battery_min(float short_start_battery_min) {
        this.short_start_battery_min = short_start_battery_min;
    }

    public void setShort_start_battery_score(float short_start_battery_score) {
        this.short_start_battery_score = short_start_battery_score;
    }

    /**
     * Short start-time setters, each writing a single field.
     */
    public void setShort_start_time_max_hours(float short_start_time_max_hours) {
        this.short_start_time_max_hours = short_start_time_max_hours;
    }

    public void setShort_start_time_mean_hours(float short_start_time_mean_hours) {
        this.short_start_time_mean_hours = short_start_time_mean_hours;
    }

    public void setShort_start_time_median_hours(float short_start_time_median_hours) {
        this.short_start_time_median_hours = short_start_time_median_hours;
    }

    public void setShort_start_time_min_hours(float short_start_time_min_hours) {
        this.short_start_time_min_hours = short_start_time_min_hours;
    }

    public void setShort_start_time_score(float short_start_time_score) {
        this.short_start_time_score = short_start_time_score;
    }

    /**
     * Plain start battery setters take float, unlike setStart_battery_value just below, which
     * takes int.
     */
    public void setStart_battery_max(float start_battery_max) {
        this.start_battery_max = start_battery_max;
    }

    public void setStart_battery_mean(float start_battery_mean) {
        this.start_battery_mean = start_battery_mean;
    }

    public void setStart_battery_median(float start_battery_median) {
        this.start_battery_median = start_battery_median;
    }

    public void setStart_battery_min(float start_battery_min) {
        this.start_battery_min = start_battery_min;
    }

    public void setStart_battery_score(float start_battery_score) {
        this.start_battery_score = start_battery_score;
    }

    /**
     * Takes an int, so a caller holding a float battery level must cast it, which drops the
     * fraction: 57.9 becomes 57.
     */
    public void setStart_battery_value(int start_battery_value) {
        this.start_battery_value = start_battery_value;
    }

    /**
     * Accepts the float hour directly; passing ChargeData.getStartTimeHour here needs a cast from
     * double.
     */
    public void setStart_time_hour(float start_time_hour) {
        this.start_time_hour = start_time_hour;
    }

    /**
     * Sets the plain start-time max as given; no unit conversion happens here.
     */
    public void setStart_time_max_hours(float start_time_max_hours) {
        this.start_time_max_hours = start_time_max_hours;
    }

    public void setStart_time_mean_hours(float start_time_mean_hours) {
        this.start_time_mean_hours = start_time_mean_hours;
    }

    public void setStart_time_median_hours(float start_time_median_hours) {
        this.start_time_median_hours = start_time_median_hours;
    }

    public void setStart_time_min_hours(float start_time_min_hours) {
        this.start_time_min_hours = start_time_min_hours;
    }

    /**
     * Overwrites the plain start-time score only; no other score changes.
     */
    public void setStart_time_score(float start_time_score) {
        this.start_time_score = start_time_score;
    }

    /**
     * Any int is stored, negatives included.
     */
    public void setStart_time_weekday(int start_time_weekday) {
        this.start_time_weekday = start_time_weekday;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds one string with a leading newline and each value on its own line followed by a
        // comma; floats use Java's default float-to-string form, so an unset float prints as 0.0
        // and an unset int as 0.
        return "\n"
                + "{\n"
                + "label : " + label // 结果
                + ", \n"
                + "prob : " + prob
                + ", \n"
                + "start_time_hour : " + start_time_hour // 起始时间
                + ", \n"
                + "start_time_weekday : " + start_time_weekday // 周几
                + ", \n"
                + "start_battery_value : " + start_battery_value // 起始电量
                + ", \n"
                + "start_time_score : " + start_time_score
                + ", \n"
                + "start_time_mean_hours : " + start_time_mean_hours
                + ", \n"
                + "start_time_median_hours : " + start_time_median_hours
                + ", \n"
                + "start_time_min_hours : " + start_time_min_hours
                + ", \n"
                + "start_time_max_hours : " + start_time_max_hours
                + ", \n"
                + "long_start_time_score : " + long_start_time_score
                + ", \n"
                + "long_start_time_mean_hours : " + long_start_time_mean_hours
                + ", \n"
                + "long_start_time_median_hours : " + long_start_time_median_hours
                + ", \n"
                + "long_start_time_min_hours : " + long_start_time_min_hours
                + ", \n"
                + "long_start_time_max_hours : " + long_start_time_max_hours
                + ", \n"
                + "short_start_time_score : " + short_start_time_score
                + ", \n"
                + "short_start_time_mean_hours : " + short_start_time_mean_hours
                + ", \n"
                + "short_start_time_median_hours : " + short_start_time_median_hours
                + ", \n"
                + "short_start_time_min_hours : " + short_start_time_min_hours
                + ", \n"
                + "short_start_time_max_hours : " + short_start_time_max_hours
                + ", \n"
                + "charge_time_score : " + charge_time_score
                + ", \n"
                + "charge_time_mean_hours : " + charge_time_mean_hours
                + ", \n"
                + "charge_time_median_hours : " + charge_time_median_hours
                + ", \n"
                + "charge_time_min_hours : " + charge_time_min_hours
                + ", \n"
                + "charge_time_max_hours : " + charge_time_max_hours
                + ", \n"
                + "long_charge_time_score : " + long_charge_time_score
                + ", \n"
                + "long_charge_time_mean_hours : " + long_charge_time_mean_hours
                + ", \n"
                + "long_charge_time_median_hours : " + long_charge_time_median_hours
                + ", \n"
                + "long_charge_time_min_hours : " + long_charge_time_min_hours
                + ", \n"
                + "long_charge_time_max_hours : " + long_charge_time_max_hours
                + ", \n"
                + "short_charge_time_score : " + short_charge_time_score
                + ", \n"
                + "short_charge_time_mean_hours : " + short_charge_time_mean_hours
                + ", \n"
                + "short_charge_time_median_hours : " + short_charge_time_median_hours
                + ", \n"
                + "short_charge_time_min_hours : " + short_charge_time_min_hours
                + ", \n"
                + "short_charge_time_max_hours : " + short_charge_time_max_hours
                + ", \n"
                + "start_battery_score : " + start_battery_score
                + ", \n"
                + "start_battery_mean : " + start_battery_mean
                + ", \n"
                + "start_battery_median : " + start_battery_median
                + ", \n"
                + "start_battery_min : " + start_battery_min
                + ", \n"
                + "start_battery_max : " + start_battery_max
                + ", \n"
                + "long_start_battery_score : " + long_start_battery_score
                + ", \n"
                + "long_start_battery_mean : " + long_start_battery_mean
                + ", \n"
                + "long_start_battery_median : " + long_start_battery_median
                + ", \n"
                + "long_start_battery_min : " + long_start_battery_min
                + ", \n"
                + "long_start_battery_max : " + long_start_battery_max
                + ", \n"
                + "short_start_battery_score : " + short_start_battery_score
                + ", \n"
                + "short_start_battery_mean : " + short_start_battery_mean
                + ", \n"
                + "short_start_battery_median : " + short_start_battery_median
                + ", \n"
                + "short_start_battery_min : " + short_start_battery_min
                + ", \n"
                + "short_start_battery_max : " + short_start_battery_max
                + ", \n"
                + "}";
    }
}

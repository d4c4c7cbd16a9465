/*
 * Static int holder mapping each string resource name to its R.string id, so the battery services
 * can read ids from this one class. It holds no state and is never instantiated.
 */
package common;

import com.vivo.talvebex.R;

/**
 * The string ids the battery services use, one holder for every alias name (BatteryStrings,
 * ResourceIds) the callers import.
 */
public final class BatteryStrings {
    /**
     * Each value is read straight from R.string under the same name, so regenerated resource ids
     * follow automatically; fields are kept in ASCII name order (capital letters sort before '_',
     * so title_batteryID_invalid comes before title_battery_charging_exception), and a new entry
     * needs a matching string resource or this class stops compiling.
     */
    public static final int bad_charger_noti = R.string.bad_charger_noti;
    public static final int battery_battery_habit_reminder = R.string.battery_battery_habit_reminder;
    public static final int battery_charging_am = R.string.battery_charging_am;
    public static final int battery_charging_pm = R.string.battery_charging_pm;
    public static final int battery_complete_charging_time_reminder = R.string.battery_complete_charging_time_reminder;
    public static final int battery_open_smart_charge_action = R.string.battery_open_smart_charge_action;
    public static final int battery_open_smart_charge_close_dialog = R.string.battery_open_smart_charge_close_dialog;
    public static final int battery_open_smart_charge_detail = R.string.battery_open_smart_charge_detail;
    public static final int battery_open_smart_charge_title = R.string.battery_open_smart_charge_title;
    public static final int battery_open_smart_suggest_content = R.string.battery_open_smart_suggest_content;
    public static final int battery_open_smart_suggest_title = R.string.battery_open_smart_suggest_title;
    public static final int battery_power_removed_reminder = R.string.battery_power_removed_reminder;
    public static final int battery_smart_charge_behav_charge_title = R.string.battery_smart_charge_behav_charge_title;
    public static final int battery_smart_charge_long_prompt = R.string.battery_smart_charge_long_prompt;
    public static final int battery_smart_charge_long_summary = R.string.battery_smart_charge_long_summary;
    public static final int battery_smart_charge_night_prompt = R.string.battery_smart_charge_night_prompt;
    public static final int battery_smart_charge_notify_summary = R.string.battery_smart_charge_notify_summary;
    public static final int battery_smart_charge_temp_charge_title = R.string.battery_smart_charge_temp_charge_title;
    public static final int battery_smart_charge_temp_close_dialog = R.string.battery_smart_charge_temp_close_dialog;
    public static final int battery_smart_charge_title = R.string.battery_smart_charge_title;
    public static final int battery_smart_prompt_charge_action = R.string.battery_smart_prompt_charge_action;
    public static final int battery_smart_prompt_charge_action_now = R.string.battery_smart_prompt_charge_action_now;
    public static final int battery_smart_prompt_charge_action_stop = R.string.battery_smart_prompt_charge_action_stop;
    public static final int battery_smart_prompt_content = R.string.battery_smart_prompt_content;
    public static final int battery_smart_prompt_title = R.string.battery_smart_prompt_title;
    public static final int battery_temp_prompt_title_new = R.string.battery_temp_prompt_title_new;
    public static final int btn_ok_msg = R.string.btn_ok_msg;
    public static final int charge_settings = R.string.charge_settings;
    public static final int intelligent_temperature_adjustment_content = R.string.intelligent_temperature_adjustment_content;
    public static final int low_battery_tip_message = R.string.low_battery_tip_message;
    public static final int low_battery_tip_title = R.string.low_battery_tip_title;
    public static final int msg_battery_ask_seller = R.string.msg_battery_ask_seller;
    public static final int msg_battery_high_devices = R.string.msg_battery_high_devices;
    public static final int msg_battery_high_little = R.string.msg_battery_high_little;
    public static final int msg_battery_high_suggestion = R.string.msg_battery_high_suggestion;
    public static final int msg_battery_high_unfull = R.string.msg_battery_high_unfull;
    public static final int msg_battery_high_unfull_suggestion = R.string.msg_battery_high_unfull_suggestion;
    public static final int msg_battery_high_usb = R.string.msg_battery_high_usb;
    public static final int msg_battery_high_usb_suggestion = R.string.msg_battery_high_usb_suggestion;
    public static final int msg_battery_low_stop = R.string.msg_battery_low_stop;
    public static final int msg_battery_low_stop_suggest = R.string.msg_battery_low_stop_suggest;
    public static final int msg_battery_pop_charger = R.string.msg_battery_pop_charger;
    public static final int msg_battery_slowly = R.string.msg_battery_slowly;
    public static final int msg_battery_temperature_offset = R.string.msg_battery_temperature_offset;
    public static final int msg_battery_uncharge = R.string.msg_battery_uncharge;
    public static final int msg_battery_usb_water = R.string.msg_battery_usb_water;
    public static final int msg_battery_usb_water_suggestion = R.string.msg_battery_usb_water_suggestion;
    public static final int msg_charger_over_voltage = R.string.msg_charger_over_voltage;
    public static final int msg_over_current_protection = R.string.msg_over_current_protection;
    public static final int msg_remove_battery_charge_abnormal = R.string.msg_remove_battery_charge_abnormal;
    public static final int msg_remove_battery_charging_exception = R.string.msg_remove_battery_charging_exception;
    public static final int msg_remove_battery_over_voltage = R.string.msg_remove_battery_over_voltage;
    public static final int msg_safety_timer_timeout = R.string.msg_safety_timer_timeout;
    public static final int open_screen_optimise_experience = R.string.open_screen_optimise_experience;
    public static final int open_screen_optimise_experience_desc = R.string.open_screen_optimise_experience_desc;
    public static final int optimize_battery_charge_title = R.string.optimize_battery_charge_title;
    public static final int power_save_cancel = R.string.power_save_cancel;
    public static final int power_save_charge_temp_content = R.string.power_save_charge_temp_content;
    public static final int power_save_ok = R.string.power_save_ok;
    public static final int power_saving_title = R.string.power_saving_title;
    public static final int power_usage_summary_title = R.string.power_usage_summary_title;
    public static final int reverse_wireless_charge_ongoing = R.string.reverse_wireless_charge_ongoing;
    public static final int stop_wireless_charge_exception = R.string.stop_wireless_charge_exception;
    public static final int stop_wireless_charge_hight_tempr = R.string.stop_wireless_charge_hight_tempr;
    public static final int stop_wireless_charge_low_bat = R.string.stop_wireless_charge_low_bat;
    public static final int stop_wireless_charge_no_devices = R.string.stop_wireless_charge_no_devices;
    public static final int super_power_save_remind = R.string.super_power_save_remind;
    public static final int title_batteryID_invalid = R.string.title_batteryID_invalid;
    public static final int title_battery_charging_exception = R.string.title_battery_charging_exception;
    public static final int title_battery_not_original_tips = R.string.title_battery_not_original_tips;
    public static final int title_battery_over_voltage = R.string.title_battery_over_voltage;
    public static final int title_battery_temperature_offset = R.string.title_battery_temperature_offset;
    public static final int title_charger_over_voltage = R.string.title_charger_over_voltage;
    public static final int title_over_current_protection = R.string.title_over_current_protection;
    public static final int vivo_otg_low_battery_msg = R.string.vivo_otg_low_battery_msg;
    public static final int vivo_otg_low_battery_tip = R.string.vivo_otg_low_battery_tip;

    /**
     * Private and empty: the class only carries constants.
     */
    private BatteryStrings() {
    }
}

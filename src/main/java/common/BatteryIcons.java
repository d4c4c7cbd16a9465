package common;

import com.vivo.talvebex.R;

/**
 * The drawable ids the battery services use, one holder for every alias name (BatteryIcons,
 * BatteryDrawables) the callers import.
 */
public final class BatteryIcons {
    public static final int battery_low_battery = R.drawable.battery_low_battery;
    public static final int ic_common_img_boot_notify = R.drawable.ic_common_img_boot_notify;
    public static final int ic_common_img_boot_notify_default = R.drawable.ic_common_img_boot_notify_default;
    public static final int ic_vivo_power_saving_color = R.drawable.ic_vivo_power_saving_color;
    public static final int vivo_low_battery_notify = R.drawable.vivo_low_battery_notify;
    public static final int vivo_unlock_notice_icon = R.drawable.vivo_unlock_notice_icon;

    private BatteryIcons() {
    }
}

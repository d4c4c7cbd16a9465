/*
 * Fixed integer ids that name the fab up and down animations and the touch down and up
 * interpolators, for code that looks them up by id.
 */
package app.torviria;

public final class AnimResources {
    public static final int torviria_anim_fab_down_rom14_0 = 2130771972;
    public static final int torviria_anim_fab_up_rom14_0 = 2130771973;
    public static final int torviria_anim_touch_down_interpolator_rom13_0 = 2130771974;
    public static final int torviria_anim_touch_up_interpolator_rom13_0 = 2130771975;
}

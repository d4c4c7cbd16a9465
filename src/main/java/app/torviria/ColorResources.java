/*
 * Fixed color resource ids for button fills, text, lines, strokes and shadows, plus white and two
 * default shadow colors. Each constant identifies a color to a resource lookup but does not hold
 * the color value itself, so the numbers here cannot be used directly as colors.
 */
package app.torviria;

public final class ColorResources {
    public static final int white = 2130968686;
    public static final int torviria_button_fill_alpha_blue_color_rom13_0 = 2130968591;
    public static final int torviria_button_fill_alpha_blue_text_color_rom13_0 = 2130968592;
    public static final int torviria_button_fill_blue_color_rom13_0 = 2130968593;
    public static final int torviria_button_fill_blue_text_color_rom13_0 = 2130968594;
    public static final int torviria_button_fill_color_rom13_0 = 2130968595;
    public static final int torviria_button_fill_gray_color_rom13_0 = 2130968596;
    public static final int torviria_button_fill_gray_text_color_rom13_0 = 2130968597;
    public static final int torviria_button_line_color_rom13_0 = 2130968598;
    public static final int torviria_button_shadow_color_end_rom13_0 = 2130968599;
    public static final int torviria_button_state_fill_color_rom14_0 = 2130968600;
    public static final int torviria_button_stroke_color_rom13_0 = 2130968601;
    public static final int torviria_button_vivo_blue_rom13_0 = 2130968602;
    public static final int torviria_fab_shadow_color_rom13_0 = 2130968607;
    /**
     * These two share naming with the ShadowLayout shadowColor and shadowBackColor attributes, but
     * they are separate ids from those attribute indices.
     */
    public static final int default_shadow_color = 2130968582;
    public static final int default_shadowback_color = 2130968583;
}

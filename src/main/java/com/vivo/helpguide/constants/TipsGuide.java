package com.vivo.helpguide.constants;

/**
 * Where a tips card shows its help entry: as the main button, the secondary button, or a link
 * after the content text.
 */
public enum TipsGuide {
    MAIN_BUTTON,
    SECONDARY_BUTTON,
    HELP_TIPS_TEXT
}

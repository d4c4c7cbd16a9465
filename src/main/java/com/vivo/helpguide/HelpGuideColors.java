package com.vivo.helpguide;

/**
 * Holds one integer constant that the tips card resolves as a color resource.
 */
public final class HelpGuideColors {

    public static final int help_guide_color = 2130968587;
}

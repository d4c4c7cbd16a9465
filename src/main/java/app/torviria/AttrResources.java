/*
 * Pairs styleable attribute arrays with the index constants used to read values out of a typed
 * attribute array. Each Name_attr constant is the position of that attribute within the Name
 * array, so AnimLayout_cornerRadius (3) reads the fourth id of AnimLayout. Constants and arrays
 * must change together: reordering or inserting an array entry without renumbering the constants
 * makes every later read return a different attribute.
 */
package app.torviria;

public final class AttrResources {
    /**
     * AnimLayout indices run from 0 to 17 with no gaps, one for each of the 18 entries of the
     * AnimLayout array.
     */
    public static final int AnimLayout_alpahEnd = 0;
    public static final int AnimLayout_animType = 1;
    public static final int AnimLayout_cornerFillet = 2;
    public static final int AnimLayout_cornerRadius = 3;
    public static final int AnimLayout_durationDown = 4;
    public static final int AnimLayout_durationUp = 5;
    public static final int AnimLayout_enableAnim = 6;
    public static final int AnimLayout_filletEnable = 7;
    public static final int AnimLayout_interpolatorDown = 8;
    public static final int AnimLayout_interpolatorUp = 9;
    public static final int AnimLayout_scaleX = 10;
    public static final int AnimLayout_scaleY = 11;
    public static final int AnimLayout_shadowColorEnd = 12;
    public static final int AnimLayout_strokeAnimEnable = 13;
    public static final int AnimLayout_strokeColor = 14;
    public static final int AnimLayout_strokeEnable = 15;
    public static final int AnimLayout_strokeEndWidth = 16;
    public static final int AnimLayout_strokeWidth = 17;
    /**
     * ShadowLayout indices restart at 0 because they address their own array, running 0 to 11 over
     * its 12 entries.
     */
    public static final int ShadowLayout_shadowBackColor = 0;
    public static final int ShadowLayout_shadowBackColorClicked = 1;
    public static final int ShadowLayout_shadowBottomShow = 2;
    public static final int ShadowLayout_shadowColor = 3;
    public static final int ShadowLayout_shadowCornerRadius = 4;
    public static final int ShadowLayout_shadowDx = 5;
    public static final int ShadowLayout_shadowDy = 6;
    public static final int ShadowLayout_shadowLeftShow = 7;
    public static final int ShadowLayout_shadowLimit = 8;
    public static final int ShadowLayout_shadowRightShow = 9;
    public static final int ShadowLayout_shadowTopShow = 10;
    public static final int ShadowLayout_shadowmIsIntercept = 11;
    /**
     * VButton indices follow the order of the array, not the order of declaration. The android_
     * constants take 0 to 12, so android_enabled is 0 and android_alpha is 12, while the custom
     * attributes take 13 to 43.
     */
    public static final int VButton_android_alpha = 12;
    public static final int VButton_android_ellipsize = 3;
    public static final int VButton_android_enabled = 0;
    public static final int VButton_android_focusable = 4;
    public static final int VButton_android_focusableInTouchMode = 5;
    public static final int VButton_android_includeFontPadding = 10;
    public static final int VButton_android_marqueeRepeatLimit = 11;
    public static final int VButton_android_maxLines = 8;
    public static final int VButton_android_maxWidth = 6;
    public static final int VButton_android_singleLine = 9;
    public static final int VButton_android_text = 7;
    public static final int VButton_android_textColor = 2;
    public static final int VButton_android_textSize = 1;
    public static final int VButton_drawType = 13;
    public static final int VButton_enableAnim = 14;
    public static final int VButton_fillColor = 15;
    public static final int VButton_fillet = 16;
    public static final int VButton_followColor = 17;
    public static final int VButton_followFillet = 18;
    public static final int VButton_fontWeight = 19;
    public static final int VButton_icon = 20;
    public static final int VButton_isDialogButton = 21;
    public static final int VButton_isInterceptFastClick = 22;
    public static final int VButton_isInterceptStateColorComp = 23;
    public static final int VButton_scaleX = 24;
    public static final int VButton_scaleY = 25;
    public static final int VButton_stateButtonDefaultAnim = 26;
    public static final int VButton_stateButtonDefaultColor = 27;
    public static final int VButton_stateButtonDefaultSelected = 28;
    public static final int VButton_stateButtonDefaultTextColor = 29;
    public static final int VButton_stateButtonSelectedColor = 30;
    public static final int VButton_stateButtonSelectedTextColor = 31;
    public static final int VButton_strokeColor = 32;
    public static final int VButton_strokeScaleWidth = 33;
    public static final int VButton_strokeWidth = 34;
    public static final int VButton_vButtonAnimType = 35;
    public static final int VButton_vIsRightIcon = 36;
    public static final int VButton_vLeftBottomRadius = 37;
    public static final int VButton_vLeftTopRadius = 38;
    public static final int VButton_vRightBottomRadius = 39;
    public static final int VButton_vRightTopRadius = 40;
    public static final int VButton_vbuttonIconMargin = 41;
    public static final int VButton_vfollowColorAlpha = 42;
    public static final int VButton_vlimitFontSize = 43;

    /**
     * One attribute id can sit at different positions in different arrays. For example, enableAnim
     * is index 6 here and index 14 in VButton, and both hold the same entry value, so an index is
     * only valid against the array it was written for.
     */
    public static final int[] AnimLayout = new int[]{2130903042, 2130903044, 2130903046, 2130903047, 2130903051,
            2130903052, 2130903053, 2130903056, 2130903070, 2130903071, 2130903083, 2130903084, 2130903089, 2130903105, 2130903106, 2130903107, 2130903108, 2130903110};
    /**
     * Twelve ids in ascending order, matching ShadowLayout_shadowBackColor (0) through
     * ShadowLayout_shadowmIsIntercept (11).
     */
    public static final int[] ShadowLayout = new int[]{2130903085, 2130903086, 2130903087, 2130903088, 2130903090, 2130903091, 2130903092, 2130903093, 2130903094, 2130903095, 2130903096, 2130903097};
    /**
     * Holds 44 ids, one for each VButton_ index from 0 to 43. The 13 smaller values fill the first
     * slots, which the android_ constants address; the remaining 31 serve the custom attributes in
     * ascending order.
     */
    public static final int[] VButton = new int[]{16842766, 16842901, 16842904, 16842923, 16842970, 16842971, 16843039, 16843087, 16843091, 16843101, 16843103, 16843293, 16843551, 2130903050, 2130903053, 2130903054, 2130903055, 2130903057, 2130903058, 2130903068, 2130903069, 2130903072, 2130903073, 2130903074, 2130903083, 2130903084, 2130903098, 2130903099, 2130903100, 2130903101, 2130903102, 2130903103, 2130903106, 2130903109, 2130903110, 2130903112, 2130903113, 2130903114, 2130903115, 2130903116, 2130903117, 2130903118, 2130903119, 2130903120};
}

/*
 * Fixed style resource ids. The AnimLayout variants combine alpha, scale, shadow, stroke and small
 * effects, and the VButton variants cover sizes, a pad form and a state form. Within each family
 * the ids are consecutive.
 */
package app.torviria;

public final class StyleResources {
    public static final int AnimLayout = 2131492864;
    public static final int AnimLayout_Alpha = 2131492865;
    public static final int AnimLayout_Alpha_Stroke = 2131492866;
    public static final int AnimLayout_Scale = 2131492867;
    public static final int AnimLayout_Scale_Shadow = 2131492868;
    public static final int AnimLayout_Scale_Small = 2131492869;
    public static final int AnimLayout_Scale_Stroke = 2131492870;
    public static final int AnimLayout_Shadow = 2131492871;
    public static final int AnimLayout_Small = 2131492872;
    public static final int VButton = 2131492887;
    public static final int VButton_L = 2131492888;
    public static final int VButton_M = 2131492889;
    public static final int VButton_PAD = 2131492890;
    public static final int VButton_S = 2131492891;
    public static final int VButton_State = 2131492892;
    public static final int VButton_XL = 2131492893;
}

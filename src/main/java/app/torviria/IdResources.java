/*
 * Fixed ids for the button's icon and title views and the fill, stroke and none values.
 */
package app.torviria;

public final class IdResources {
    public static final int fill = 2131165220;
    public static final int none = 2131165250;
    public static final int stroke = 2131165268;
    public static final int vbutton_icon = 2131165285;
    public static final int vbutton_title = 2131165286;
}

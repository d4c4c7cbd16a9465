/*
 * Maps drawable names to fixed int values as static final int fields, each set from a literal. As
 * compile-time constants, their numbers are copied into the code that uses them. An edit here
 * therefore reaches callers only after those callers are recompiled as well. No field depends on
 * another and nothing runs at load time, so no order of use is needed.
 */
package com.vivo.tipshelper;

/**
 * Final and made only of static fields, so no subclass can shadow an entry and no instance is ever
 * needed to read one.
 */
public final class DrawableRes {

  public static final int dialog_bg = 2131099821;

  public static final int feedback_button_bg = 2131099822;

  public static final int feedback_dialog_bg = 2131099823;

  public static final int feedback_icon = 2131099824;

  public static final int feedback_input_line = 2131099825;

  public static final int feedback_item_bg = 2131099826;

  public static final int ic_delete_item = 2131099829;

  public static final int ic_feedback_cursor = 2131099830;

  public static final int notification_action_background = 2131099835;

  public static final int notification_bg = 2131099836;

  public static final int notification_bg_low = 2131099837;

  public static final int notification_bg_low_normal = 2131099838;

  public static final int notification_bg_low_pressed = 2131099839;

  public static final int notification_bg_normal = 2131099840;

  public static final int notification_bg_normal_pressed = 2131099841;

  public static final int notification_icon_background = 2131099842;

  public static final int notification_template_icon_bg = 2131099843;

  public static final int notification_template_icon_low_bg = 2131099844;

  public static final int notification_tile_bg = 2131099845;

  public static final int notify_panel_notification_icon_bg = 2131099846;

  public static final int online_customer_service_icon = 2131099847;

  public static final int tips_sdk_bg_network_exception_tv_os = 2131099857;

  public static final int tips_sdk_common_title_back_selector = 2131099858;

  public static final int tips_sdk_feedback_input_bg = 2131099859;

  public static final int tips_sdk_feedback_input_warn_bg = 2131099860;

  public static final int tips_sdk_icon_no_content = 2131099863;

  public static final int tips_sdk_shape_button_bg = 2131099864;

  public static final int tips_sdk_tips_common_back = 2131099865;

  public static final int vigour_btn_title_back_normal_light = 2131099866;

  public static final int vigour_btn_title_back_normal_light_pressed = 2131099867;

  public static final int vigour_btn_title_back_normal_light_white = 2131099868;

  public static final int vigour_btn_title_back_normal_light_white_pressed = 2131099869;

  /**
   * Field order carries no meaning; this entry and the two after it are read by name just like
   * those above, with no link between neighbouring constants.
   */
  public static final int tips_sdk_bg_network_exception_tv = 2131099856;

  public static final int tips_sdk_icon_net_no_connect = 2131099861;

  public static final int tips_sdk_icon_network_exception_os = 2131099862;
}

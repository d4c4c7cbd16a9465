/*
 * Holds a fixed table of named int constants for color entries, each a static final int set from a
 * literal. Because these are compile-time constants, Java copies each value into any class
 * compiled against it. Changing a number here does not reach already-compiled callers until they
 * are rebuilt too. Nothing is computed or changed at run time, so the class needs no setup and its
 * fields can be read in any order.
 */
package com.vivo.tipshelper;

/**
 * Declared final with only static members, so it cannot be subclassed and is read through the
 * class name, never through an instance.
 */
public final class ColorRes {

  /**
   * Like every entry here, this is a constant expression, so it can serve as a case label in a
   * switch as well as a plain int argument.
   */
  public static final int blue_color_selector = 2130968578;

  public static final int feedback_button_text = 2130968584;

  public static final int feedback_item_text = 2130968585;

  public static final int notification_action_color_filter = 2130968588;

  public static final int notification_icon_bg_color = 2130968589;

  public static final int ripple_material_light = 2130968646;

  public static final int secondary_text_default_material_light = 2130968648;

  public static final int selector_feedback_item_bg = 2130968649;

  public static final int tips_sdk_author_homepage_article_bgcolor = 2130968650;

  public static final int tips_sdk_button_color = 2130968651;

  public static final int tips_sdk_dialog_bg_color = 2130968652;

  public static final int tips_sdk_dialog_continue_btn_bg_color = 2130968653;

  public static final int tips_sdk_dialog_continue_btn_color = 2130968654;

  public static final int tips_sdk_dialog_continue_btn_pressed_bg_color = 2130968655;

  public static final int tips_sdk_dialog_continue_btn_pressed_color = 2130968656;

  public static final int tips_sdk_dialog_know_more_color = 2130968657;

  public static final int tips_sdk_dialog_know_more_pressed_color = 2130968658;

  public static final int tips_sdk_dialog_title_color = 2130968659;

  public static final int tips_sdk_divide_line_bg = 2130968660;

  public static final int tips_sdk_feedback_item_bg = 2130968661;

  public static final int tips_sdk_feedback_item_bg_pressed = 2130968662;

  public static final int tips_sdk_feedback_item_color = 2130968663;

  public static final int tips_sdk_feedback_item_color_presss = 2130968664;

  public static final int tips_sdk_item_content_color = 2130968665;

  public static final int tips_sdk_item_title_color = 2130968666;

  public static final int tips_sdk_load_more_color = 2130968667;

  public static final int tips_sdk_more_title_color_os = 2130968669;

  public static final int tips_sdk_navigationBar_bgcolor = 2130968670;

  public static final int tips_sdk_net_exception_tip_color = 2130968671;

  public static final int tips_sdk_pm_bgcolor = 2130968673;

  public static final int tips_sdk_primary_color = 2130968674;

  public static final int tips_sdk_tips_title_color = 2130968675;

  public static final int tips_sdk_title_bg = 2130968676;

  public static final int tips_sdk_white = 2130968677;

  /**
   * These last two entries come after the others; callers reach each entry by its own name, so
   * where a field sits in the class does not matter.
   */
  public static final int tips_sdk_more_title_color = 2130968668;

  public static final int tips_sdk_night_mode_nav_color = 2130968672;
}

/*
 * Collects fixed int values for named string entries as static final int fields set from literals
 * in one final class. Each is a compile-time constant, so its number is copied into every class
 * compiled against it. A change here reaches those classes only when they are recompiled. No field
 * depends on another, so the constants can be read in any order without any setup.
 */
package com.vivo.tipshelper;

/**
 * Final and made only of static members, so it is reached through the class name alone.
 */
public final class StringRes {

  public static final int font_family_30 = 2131427411;

  public static final int font_family_35 = 2131427412;

  public static final int font_family_40 = 2131427413;

  public static final int font_family_45 = 2131427414;

  public static final int font_family_50 = 2131427415;

  public static final int font_family_60 = 2131427416;

  public static final int status_bar_notification_info_overflow = 2131427500;

  public static final int tips_sdk_accessible_back = 2131427511;

  public static final int tips_sdk_accessible_button = 2131427512;

  public static final int tips_sdk_accessible_checked = 2131427513;

  public static final int tips_sdk_accessible_click_online_service = 2131427514;

  public static final int tips_sdk_accessible_empty = 2131427515;

  public static final int tips_sdk_accessible_max_count = 2131427516;

  public static final int tips_sdk_accessible_uncheck = 2131427517;

  public static final int tips_sdk_alums_save_path = 2131427518;

  public static final int tips_sdk_cancel = 2131427519;

  public static final int tips_sdk_clear = 2131427520;

  public static final int tips_sdk_click_to_experience = 2131427521;

  public static final int tips_sdk_click_to_install_experience = 2131427522;

  public static final int tips_sdk_commit = 2131427523;

  public static final int tips_sdk_dialog_continue = 2131427524;

  public static final int tips_sdk_features = 2131427526;

  public static final int tips_sdk_feedback_dialog_title = 2131427528;

  public static final int tips_sdk_feedback_input_hint = 2131427529;

  /**
   * Each entry in this numbered series is paired with a _commit entry that holds its own distinct
   * value. Code that picks one of a pair must therefore use the intended constant, since the two
   * are not interchangeable.
   */
  public static final int tips_sdk_feedback_type_1 = 2131427530;

  public static final int tips_sdk_feedback_type_1_commit = 2131427531;

  public static final int tips_sdk_feedback_type_2 = 2131427532;

  public static final int tips_sdk_feedback_type_2_commit = 2131427533;

  public static final int tips_sdk_feedback_type_3 = 2131427534;

  public static final int tips_sdk_feedback_type_3_commit = 2131427535;

  public static final int tips_sdk_feedback_type_4 = 2131427536;

  public static final int tips_sdk_feedback_type_4_commit = 2131427537;

  public static final int tips_sdk_feedback_type_5 = 2131427538;

  public static final int tips_sdk_feedback_type_5_commit = 2131427539;

  public static final int tips_sdk_jump_error_toast = 2131427541;

  public static final int tips_sdk_network_exception_refresh = 2131427543;

  public static final int tips_sdk_network_exception_set = 2131427544;

  public static final int tips_sdk_network_exception_tips = 2131427545;

  public static final int tips_sdk_new_features = 2131427546;

  public static final int tips_sdk_new_function = 2131427547;

  public static final int tips_sdk_on_loading_ellipsize = 2131427548;

  public static final int tips_sdk_online_customer_service = 2131427549;

  public static final int tips_sdk_server_exception_tip = 2131427551;

  /**
   * Like the others, this is a literal constant with no link to the neighbouring entries; its name
   * alone identifies it.
   */
  public static final int want_know_more = 2131427567;

  /**
   * These entries follow the earlier run in the class; callers use the value by name, not by
   * position.
   */
  public static final int tips_sdk_error_net = 2131427525;

  public static final int tips_sdk_feedback_commit_toast = 2131427527;

  public static final int tips_sdk_install_tip = 2131427540;

  public static final int tips_sdk_net_no_connect = 2131427542;

  public static final int tips_sdk_server_exception = 2131427550;

  public static final int tips_sdk_set_net = 2131427552;
}

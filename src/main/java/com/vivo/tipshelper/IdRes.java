/*
 * Gives names to fixed int id values, each a static final int assigned from a literal in one final
 * class. As compile-time constants, the numbers are copied into compiled callers, which keep an
 * old value until they are rebuilt. Code that tells ids apart with == or in a switch relies on the
 * numbers differing. Two case labels with the same value in one switch will not compile.
 */
package com.vivo.tipshelper;

/**
 * Only static members and marked final, so it is neither extended nor instantiated to be used.
 */
public final class IdRes {

  /**
   * Each id is a plain int, so it works directly in comparisons, as a map key or as a switch
   * label, with no wrapper or lookup needed.
   */
  public static final int action_container = 2131165185;

  public static final int action_divider = 2131165186;

  public static final int action_image = 2131165187;

  public static final int action_text = 2131165188;

  public static final int actions = 2131165189;

  public static final int async = 2131165192;

  public static final int blocking = 2131165194;

  public static final int checkbox = 2131165202;

  public static final int chronometer = 2131165203;

  public static final int commit = 2131165207;

  public static final int content_input = 2131165208;

  public static final int count_indicator = 2131165209;

  public static final int cover_empty_status_bar = 2131165210;

  public static final int empty_status_bar = 2131165213;

  public static final int forever = 2131165224;

  public static final int icon = 2131165226;

  public static final int icon_group = 2131165227;

  public static final int info = 2131165231;

  public static final int issue_list = 2131165236;

  public static final int italic = 2131165237;

  public static final int line1 = 2131165240;

  public static final int line3 = 2131165241;

  public static final int normal = 2131165251;

  public static final int notification_background = 2131165252;

  public static final int notification_main_column = 2131165253;

  public static final int notification_main_column_container = 2131165254;

  public static final int right_icon = 2131165257;

  public static final int right_side = 2131165258;

  public static final int sv_root = 2131165269;

  public static final int tag_transition_group = 2131165270;

  public static final int tag_unhandled_key_event_manager = 2131165271;

  public static final int tag_unhandled_key_listeners = 2131165272;

  public static final int text = 2131165276;

  public static final int text2 = 2131165277;

  public static final int time = 2131165278;

  public static final int title = 2131165279;

  /**
   * Entries from here on follow the earlier run in the class; a caller uses the value by name, so
   * being declared later changes nothing about how it behaves.
   */
  public static final int author_homepage_fl_content_container = 2131165193;

  public static final int cover_title_back = 2131165211;

  public static final int cover_title_view = 2131165212;

  public static final int exception_view = 2131165219;

  public static final int input = 2131165232;

  public static final int iv_exception_icon = 2131165238;

  public static final int ll_network_exception = 2131165242;

  public static final int load_text = 2131165243;

  public static final int loading_view = 2131165244;

  public static final int network_exception_tv_refresh = 2131165248;

  public static final int network_exception_tv_set = 2131165249;

  public static final int progress = 2131165255;

  public static final int title_back = 2131165280;

  public static final int tv_net_exception_tip = 2131165282;

  public static final int wrap_content = 2131165287;

  public static final int wrap_web_title_view = 2131165288;
}

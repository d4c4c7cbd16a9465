/*
 * Names twelve fixed int layout values as compile-time constants, which are copied into callers,
 * so changing one requires those callers to be rebuilt.
 */
package com.vivo.tipshelper;

/**
 * Final, with only static fields, so it is read through the class name.
 */
public final class LayoutRes {

  public static final int activity_tips_jumper = 2131296257;

  public static final int content_feedback_dialog = 2131296262;

  public static final int content_input_layout = 2131296263;

  public static final int feedback_item = 2131296265;

  public static final int help_widget_loading_view = 2131296267;

  public static final int help_widget_network_exception = 2131296268;

  public static final int notification_action = 2131296271;

  public static final int notification_action_tombstone = 2131296272;

  public static final int notification_template_custom_big = 2131296279;

  public static final int notification_template_icon_group = 2131296280;

  public static final int notification_template_part_chronometer = 2131296284;

  public static final int notification_template_part_time = 2131296285;
}

package com.vivo.helpguide.tipscard;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.torviria.widget.tipscard.TipsCard;
import com.vivo.helpguide.Guide;
import com.vivo.helpguide.GuideHelper;
import com.vivo.helpguide.HelpGuideColors;
import com.vivo.helpguide.constants.TipsGuide;

import helpguide.TipsGuideUtils;

/**
 * A TipsCard that attaches a help-guide action either to a card button or to clickable text
 * appended to the card's content. Each setTipsGuide call builds a GuideHelper and returns early
 * when the guide is not visible. Otherwise it installs a listener that first opens the guide page
 * and then runs the caller's callback. The chosen position, text, callback, span start and color
 * are stored in fields that onVisibilityChanged reads when the card becomes visible again.
 */
public class HelpGuideTipsCard extends TipsCard {

    /**
     * Replaced on every setTipsGuide call, even when the guide turns out not to be visible.
     */
    private GuideHelper mHelper;
    /**
     * Remains null until a setTipsGuide call passes the visibility check; onVisibilityChanged only
     * acts when this is HELP_TIPS_TEXT.
     */
    private TipsGuide mButton;
    private String mClickText; //点击文案
    private View.OnClickListener mCallback;//点击回调
    private int mClickStart; //点击文案起始索引
    private int mClickColor; //文字颜色

    public HelpGuideTipsCard(@NonNull Context context) {
        super(context);
    }

    /**
     * Resolves the string resource first, so an invalid id throws before any guide check runs.
     */
    public void setTipsGuide(TipsGuide button, @StringRes int clickText, Guide guide, View.OnClickListener callback) {
        tipsGuide(button, getContext().getString(clickText), guide, callback);
    }

    /**
     * 设置帮助按钮
     * @param button        位置类型
     * @param clickText     文本内容
     * @param guide         参数
     * @param callback      主体点击回调
     */
    private void tipsGuide(TipsGuide button, String clickText, Guide guide, View.OnClickListener callback) {
        mHelper = new GuideHelper(getContext(), guide);
        // When the guide is hidden, the buttons, content text and stored fields are left as they
        // were.
        boolean isVisible = mHelper.isGuideVisible();
        if (!isVisible) {
            return;
        }
        // HELP_TIPS_TEXT falls through to default here and is handled below on the content text
        // instead of a button.
        switch (button) {
            case MAIN_BUTTON:
                setMainButton(clickText, showGuidePage(mHelper, callback));
                break;
            case SECONDARY_BUTTON:
                setSecondaryButton(clickText, showGuidePage(mHelper, callback));
                break;
            default:
        }
        mButton = button;
        mClickText = clickText;
        mCallback = callback;
        TextView contentView = getContentView();
        if (contentView != null) {
            if (button == TipsGuide.HELP_TIPS_TEXT) {
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                contentView.setAutoLinkMask(Linkify.ALL);
                int themeColor = TipsGuideUtils.getThemeColor(getContext(), getResources().getColor(HelpGuideColors.help_guide_color));
                CharSequence text = contentView.getText();
                // A null text becomes empty, so the click text becomes the whole content and the
                // span starts at 0.
                String content = text == null ? "" : text.toString();
                // A new listener is built here rather than reusing one from the switch; each one
                // still jumps to the guide first.
                SpannableString spannableString = getSpannableString(content, clickText, themeColor, showGuidePage(mHelper, callback));
                contentView.setText(spannableString);
            }
        }
    }

    /**
     * Same flow as the overload without a color, except that windowTextColor is given to the
     * buttons and kept in mClickColor.
     */
    public void setTipsGuide(TipsGuide button, String clickText, int windowTextColor, Guide guide, View.OnClickListener callback) {
        tipsGuide(button, clickText, windowTextColor, guide, callback);
    }

    /**
     * 设置帮助按钮
     * @param button        位置类型
     * @param clickText     文本内容
     * @param windowTextColor  文字颜色
     * @param guide         参数
     * @param callback      主体点击回调
     */
    private void tipsGuide(TipsGuide button, String clickText, int windowTextColor, Guide guide, View.OnClickListener callback) {
        mHelper = new GuideHelper(getContext(), guide);
        // Stored before the visibility check, so the color is recorded even when the guide is
        // hidden and nothing else changes.
        mClickColor = windowTextColor;
        boolean isVisible = mHelper.isGuideVisible();
        if (!isVisible) {
            return;
        }
        switch (button) {
            case MAIN_BUTTON:
                setMainButton(clickText, windowTextColor, showGuidePage(mHelper, callback));
                break;
            case SECONDARY_BUTTON:
                setSecondaryButton(clickText, windowTextColor, showGuidePage(mHelper, callback));
                break;
            default:
        }
        mButton = button;
        mClickText = clickText;
        mCallback = callback;
        TextView contentView = getContentView();
        if (contentView != null) {
            if (button == TipsGuide.HELP_TIPS_TEXT) {
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                contentView.setAutoLinkMask(Linkify.ALL);
                CharSequence text = contentView.getText();
                String content = text == null ? "" : text.toString();
                // The text span gets windowTextColor after it goes through getThemeColor, while
                // the buttons above receive it unchanged.
                SpannableString spannableString = getSpannableString(content, clickText, TipsGuideUtils.getThemeColor(getContext(), windowTextColor), showGuidePage(mHelper, callback));
                contentView.setText(spannableString);
            }
        }
    }


    public HelpGuideTipsCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTipsGuide(TipsGuide button, String clickText, Guide guide, View.OnClickListener callback) {
        tipsGuide(button, clickText, guide, callback);
    }

    public HelpGuideTipsCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Order matters: the guide page is opened before the caller's callback runs, and a null
     * callback only opens the page.
     */
    private View.OnClickListener showGuidePage(GuideHelper helper, View.OnClickListener callback) {
        return view -> {
            helper.jumpToGuidePage();
            if (callback != null) {
                callback.onClick(view);
            }
        };
    }

    private SpannableString getSpannableString(String content, String clickText, int textColor, View.OnClickListener callback) {
        // With empty or null click text, no span is added and mClickStart keeps its previous
        // value.
        if (TextUtils.isEmpty(clickText)) {
            return new SpannableString(content);
        }
        SpannableString spannableString;
        String joinContent = content + clickText;
        spannableString = new SpannableString(joinContent);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (callback != null) {
                    callback.onClick(view);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(textColor);
                ds.setUnderlineText(false);
            }
        };

        // The click text starts right after the content. Example: content "Go " with clickText
        // "Help" gives "Go Help", start 3, end 7.
        mClickStart = content.length();
        int end = mClickStart + clickText.length();
        // SPAN_INCLUSIVE_INCLUSIVE lets the span grow over text inserted at either of its edges.
        spannableString.setSpan(clickableSpan, mClickStart, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return spannableString;
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            TextView contentView = getContentView();
            if (contentView != null) {
                if (mButton == TipsGuide.HELP_TIPS_TEXT) {
                    contentView.setMovementMethod(LinkMovementMethod.getInstance());
                    contentView.setAutoLinkMask(Linkify.ALL);
                    int themeColor = TipsGuideUtils.getThemeColor(getContext(), getResources().getColor(HelpGuideColors.help_guide_color));
                    // Zero means that no color overload stored a color, so the themed resource
                    // color is used; an explicit color of 0 also takes this fallback.
                    int textColor = mClickColor != 0 ? mClickColor : themeColor;
                    CharSequence text = contentView.getText();
                    // Copies the view's current text, which setTipsGuide already extended with the
                    // click text.
                    SpannableString spannableString = new SpannableString(text);

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            if (mCallback != null) {
                                mCallback.onClick(view);
                            }
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            ds.setColor(textColor);
                            ds.setUnderlineText(false);
                        }
                    };
                    // Covers mClickStart up to mClickStart plus the click text length, the same
                    // range getSpannableString computed; with content "Go " and mClickText "Help"
                    // that is 3 to 7.
                    spannableString.setSpan(clickableSpan, mClickStart, mClickStart + mClickText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
    }
}

/*
 * Builds a vertical card with a content text above a row holding the secondary button and then the
 * main button. Both buttons stay hidden until a setter gives them text, a listener and a colour,
 * where 0 keeps the default colour.
 */
package com.torviria.widget.tipscard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the vendor widget library's tips card: a vertical card with a content text and a
 * row of up to two buttons (main, secondary), each shown once set.
 */
public class TipsCard extends LinearLayout {
    private final TextView contentView;
    private final Button mainButton;
    private final Button secondaryButton;

    public TipsCard(Context context) {
        this(context, null);
    }

    public TipsCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        contentView = new TextView(context);
        addView(contentView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        secondaryButton = new Button(context);
        mainButton = new Button(context);
        secondaryButton.setVisibility(GONE);
        mainButton.setVisibility(GONE);
        buttons.addView(secondaryButton);
        buttons.addView(mainButton);
        addView(buttons);
    }

    public TextView getContentView() {
        return contentView;
    }

    public void setMainButton(String text, View.OnClickListener listener) {
        setButton(mainButton, text, 0, listener);
    }

    public void setMainButton(String text, int textColor, View.OnClickListener listener) {
        setButton(mainButton, text, textColor, listener);
    }

    public void setSecondaryButton(String text, View.OnClickListener listener) {
        setButton(secondaryButton, text, 0, listener);
    }

    public void setSecondaryButton(String text, int textColor, View.OnClickListener listener) {
        setButton(secondaryButton, text, textColor, listener);
    }

    private static void setButton(Button button, String text, int textColor, View.OnClickListener listener) {
        button.setText(text);
        if (textColor != 0) {
            button.setTextColor(textColor);
        }
        button.setOnClickListener(listener);
        button.setVisibility(VISIBLE);
    }
}

package com.torviria.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

/**
 * Stand-in for the vendor widget library's button: a platform Button without padding or minimum size, its own
 * label view.
 */
public class VButton extends Button {
    public VButton(Context context) {
        this(context, null);
    }

    public VButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // the library's button lays its label over the whole button: no platform padding or minimum size
        setPadding(0, 0, 0, 0);
        setMinWidth(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinimumHeight(0);
    }

    public TextView getButtonTextView() {
        return this;
    }
}

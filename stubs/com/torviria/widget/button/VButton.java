package com.torviria.widget.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

/**
 * Stand-in for the vendor widget library's button: a platform Button, its own label view.
 */
public class VButton extends Button {
    public VButton(Context context) {
        super(context);
    }

    public VButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView getButtonTextView() {
        return this;
    }
}

/*
 * A Switch with only the two standard constructors, adding no behaviour of its own; it declares a
 * callback type that takes the view and its new checked state.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

/**
 * The on/off switch of a settings row.
 */
public class KSwitchButton extends Switch {

    public interface OnKCheckBoxOnCheckListener {
        void onCheckChanged(View view, boolean isChecked);
    }

    public KSwitchButton(Context context) {
        super(context);
    }

    public KSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

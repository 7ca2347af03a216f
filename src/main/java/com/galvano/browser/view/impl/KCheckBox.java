/*
 * Lets the whole row handle taps: the switch is made non-clickable so a tap anywhere reaches
 * onClick, which toggles the switch and then reports its new state. setChecked changes the switch
 * without calling the listener.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings row with a title (android:text) and a switch. A tap on the row flips the switch and
 * tells the listener; setChecked only shows a state.
 */
public class KCheckBox extends LinearLayout implements View.OnClickListener {

    private TextView nameText;
    private KSwitchButton switchButton;
    private KSwitchButton.OnKCheckBoxOnCheckListener onCheckListener;

    public KCheckBox(Context context) {
        this(context, null);
    }

    public KCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        nameText = new TextView(context);
        nameText.setText(KButtonItem.readText(context, attrs));
        addView(nameText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        switchButton = new KSwitchButton(context);
        // If the switch stayed clickable it would take taps on itself and the row's listener would
        // not run.
        switchButton.setClickable(false);
        switchButton.setFocusable(false);
        addView(switchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The row is its own click listener.
        setOnClickListener(this);
    }

    public void setOnCheckListener(KSwitchButton.OnKCheckBoxOnCheckListener listener) {
        onCheckListener = listener;
    }

    public void setChecked(boolean checked) {
        // No listener call, so code can set the saved state without it being reported back as a
        // change.
        switchButton.setChecked(checked);
    }

    public boolean isChecked() {
        return switchButton.isChecked();
    }

    @Override
    public void onClick(View v) {
        switchButton.toggle();
        if (onCheckListener != null) {
            // Reports the state after toggling: a row that was off reports true.
            onCheckListener.onCheckChanged(this, switchButton.isChecked());
        }
    }
}

/*
 * Wraps InputMethodManager so callers can show or hide the keyboard for this field without
 * fetching the service themselves. Showing first moves the focus here.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * EditText that can open and close the soft keyboard for itself.
 */
public class AddressInputEditText extends EditText {

    public AddressInputEditText(Context context) {
        super(context);
    }

    public AddressInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressInputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the focus and shows the keyboard for this field.
     */
    public void showSoftInput() {
        // Focus comes first because the input method only opens for the focused view.
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT is a soft request, which the system may decline.
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses this view's window token, so any keyboard open for that window is closed, not
            // only one serving this field.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}

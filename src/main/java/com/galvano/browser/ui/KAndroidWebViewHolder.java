/*
 * A plain FrameLayout whose three standard constructors pass straight to the superclass; it adds
 * no behaviour of its own.
 */
package com.galvano.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the KWebView of the current tab.
 */
public class KAndroidWebViewHolder extends FrameLayout {

    public KAndroidWebViewHolder(Context context) {
        super(context);
    }

    public KAndroidWebViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KAndroidWebViewHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

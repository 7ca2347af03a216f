/*
 * FrameLayout that adds no behaviour of its own: its constructors pass straight to FrameLayout and
 * setView has an empty body.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NoInterceptView extends FrameLayout {

    public NoInterceptView(Context context) {
        super(context);
    }

    public NoInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setView() {

    }
}

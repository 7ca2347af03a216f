package com.galvano.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The browser's main area under the address bar, holding the action bar background and the info bars.
 */
public class BrowserMainView extends FrameLayout {

    public BrowserMainView(Context context) {
        super(context);
    }

    public BrowserMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

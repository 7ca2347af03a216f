package com.galvano.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root of the browser window (browser_mainview): the main content, the home panel, the input page and the download views are its children.
 */
public class BrowserRootView extends FrameLayout {

    public BrowserRootView(Context context) {
        super(context);
    }

    public BrowserRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

package com.galvano.browser.core.kandroidwebview;

import android.content.Context;

/**
 * Shared by all providers of one factory: the context of the first creation, used where a
 * provider is built without one.
 */
public class WebViewCallback {
    private final Context context;

    public WebViewCallback(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

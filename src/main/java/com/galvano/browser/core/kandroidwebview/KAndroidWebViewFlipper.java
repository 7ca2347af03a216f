package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The container a KWebView holds as its child: the tab's web view fills it, and touches given to
 * it go to the web view.
 */
public class KAndroidWebViewFlipper extends FrameLayout {
    private final ElementWebView webView;

    public KAndroidWebViewFlipper(Context context, ElementWebView webView) {
        super(context);
        this.webView = webView;
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return webView.onTouchEvent(event);
    }
}

/*
 * Plain View that listens for global layout passes while it is attached to a window and clears its
 * pressed state after every pass. The listener is added in onAttachedToWindow and removed in
 * onDetachedFromWindow, so it is only registered while the view is attached.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import org.chromium.base.ApiCompatibilityUtils;

public class PressAlphaView extends View implements ViewTreeObserver.OnGlobalLayoutListener {
    public PressAlphaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PressAlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressAlphaView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing it before super keeps the listener from staying on the tree observer after
        // detach.
        unregisterLayoutListener();
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        // Clear any pressed state left over after each layout pass.
        setPressed(false);
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void unregisterLayoutListener() {
        ApiCompatibilityUtils.removeOnGlobalLayoutListener(this, this);
    }
}

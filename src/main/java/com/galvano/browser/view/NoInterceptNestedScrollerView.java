/*
 * NestedScrollView whose touch scrolling can be switched off for a grid edit mode, and which never
 * scrolls by itself to reveal a child rectangle. PrepareForHomeViewGridEditMode sets the flag that
 * onTouchEvent checks.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoInterceptNestedScrollerView extends NestedScrollView {

    private boolean gridEditMode;

    public NoInterceptNestedScrollerView(Context context) {
        super(context);
    }

    public NoInterceptNestedScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoInterceptNestedScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Never scroll automatically to bring a child rectangle on screen.
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 leaves the scroll position unchanged when a child asks to be brought on
        // screen.
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In grid edit mode the touch is consumed without scrolling.
        if (gridEditMode) {
            return true;
        }
        // The result of super is ignored, so every event is reported as consumed.
        super.onTouchEvent(event);
        return true;
    }

    public void PrepareForHomeViewGridEditMode(boolean enter) {
        // Calls with the current value change nothing.
        if (gridEditMode == enter) {
            return;
        }
        gridEditMode = enter;
    }
}

/*
 * Watches global layout passes of a root view and turns changes in the window's visible frame
 * height into keyboard shown or hidden callbacks. The constructor registers the listener at once,
 * and release unregisters it and drops the callback. A report is made only when the visible height
 * differs from the one seen on the previous pass.
 */
package com.galvano.browser.screen;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports soft keyboard show/hide by watching changes of the window's visible height.
 */
public class AndroidBug5497Workaround implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Visible height from the previous check; it starts at 0, so the first layout pass always
     * produces a report.
     */
    private int lastVisibleHeight;

    private IKeyboardChanged listener;

    private View rootView;

    public AndroidBug5497Workaround(View rootView, IKeyboardChanged listener) {
        this.rootView = rootView;
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void release() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        listener = null;
    }

    public interface IKeyboardChanged {
        void onKeyboardStateChanged(boolean visible, int height);
    }

    private void checkKeyboardState() {
        int currentVisibleHeight = getVisibleHeight();
        if (currentVisibleHeight != lastVisibleHeight) {
            // With a root height of 2000 the threshold is 500. A visible height of 1200 gives a
            // difference of 800 and reports shown with height 1200. A visible height of 1800 gives
            // 200 and reports hidden with the full 2000.
            int rootHeight = rootView.getRootView().getHeight();
            int heightDiffernce = rootHeight - currentVisibleHeight;
            int contentHeight = rootHeight / 4;
            if (heightDiffernce > contentHeight) {
                if (listener != null)
                    listener.onKeyboardStateChanged(true, rootHeight - heightDiffernce);
            } else if (Math.abs(heightDiffernce) > contentHeight) { //软键盘消失，执行键盘消失后的事件刷新布局
                if (listener != null)
                    listener.onKeyboardStateChanged(false, rootHeight - heightDiffernce);
            } else {
                if (listener != null)
                    listener.onKeyboardStateChanged(false, rootHeight);
            }
            lastVisibleHeight = currentVisibleHeight;
        }
    }

    private int getVisibleHeight() {
        Rect visibleRect = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleRect);
        return visibleRect.bottom - visibleRect.top;
    }

    @Override
    public void onGlobalLayout() {
        checkKeyboardState();
    }
}

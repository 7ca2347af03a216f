package com.galvano.browser;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.screen.FullScreenStatus;

/**
 * Shows and hides the address bar for full screen: by request, and, when auto-hide is on, as the
 * page is scrolled (finger up hides, finger down shows). Nothing changes while the keyboard is up.
 */
public class FullScreenController {

    public enum VisibilityState {
        Visible, Invisible
    }

    private final MainController mainController;
    private final FullScreenStatus status;
    private VisibilityState visibility = VisibilityState.Visible;
    private boolean autoHide;
    private boolean blocked;
    private boolean active;
    private float downY;
    private View webView;

    public FullScreenController(MainController mainController, FullScreenStatus status) {
        this.mainController = mainController;
        this.status = status;
    }

    public void reset() {
        visibility = VisibilityState.Visible;
        autoHide = false;
        blocked = false;
        active = false;
    }

    public void setWebView(View view) {
        webView = view;
    }

    public void setVisibility(VisibilityState state, boolean enableAutoHide) {
        autoHide = enableAutoHide;
        if (!blocked) {
            visibility = state;
            mainController.setAddressBarVisible(state == VisibilityState.Visible);
        }
    }

    public VisibilityState getVisibility() {
        return visibility;
    }

    /**
     * Never consumes the event. A scroll of more than the touch slop on the current web view
     * hides or shows the bar.
     */
    public boolean handleTouchEvent(ElementWebView view, MotionEvent event) {
        if (view != webView || event == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                active = true;
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!autoHide || blocked) {
                    break;
                }
                float dy = event.getY() - downY;
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (dy < -slop && visibility == VisibilityState.Visible) {
                    setVisibility(VisibilityState.Invisible, true);
                } else if (dy > slop && visibility == VisibilityState.Invisible) {
                    setVisibility(VisibilityState.Visible, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
        }
        return false;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * While the keyboard shows, the bar stays as it is and full screen changes are blocked.
     */
    public void updateVisibility(boolean keyboardShowing) {
        blocked = keyboardShowing;
    }

    /**
     * True while a finger is on the page.
     */
    public boolean isActive() {
        return active;
    }
}

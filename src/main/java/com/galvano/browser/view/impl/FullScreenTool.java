/*
 * Controls a floating button shown during full screen that can be dragged anywhere and snaps to
 * the nearest screen edge when released. Touch handling moves the button through the shared left,
 * top, right and bottom fields, which clampToScreen keeps on screen, which layout changes re-apply
 * and which rotation re-projects onto the new screen size, with anchor remembering the edge. A
 * short tap hides the button and leaves full screen through FullScreenStatus, while observer
 * callbacks show or hide it as full screen starts and ends. init must find the button before the
 * other methods act, and register must supply the status before a tap or setButtonVisible(true).
 */
package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.screen.FullScreenStatus;
import com.galvano.browser.tabswitch.TabSwitchHelper;

/**
 * 进入全屏后需要显示的工具条
 */
public class FullScreenTool implements View.OnLayoutChangeListener, View.OnTouchListener,
        KTabController.IKTabStateChangedListener, FullScreenStatus.IFullScreenObserver {
    private ImageButton button;
    private Activity activity;
    private MainController mainController;
    /**
     * The button's remembered rectangle in parent coordinates; all zero means it has not been
     * placed since construction or reset.
     */
    private int left, top, right, bottom;
    /**
     * downX and downY hold the last raw pointer position; lastLeft and lastTop hold where the
     * button was when the drag began.
     */
    private int downX, downY, lastLeft, lastTop;
    private Anchor anchor;
    /**
     * Pixels a release may stray from the press point and still count as a tap.
     */
    private int clickThreshold = 10;
    private boolean manuallyHidden;
    private int screenWidth;
    private int screenHeight;
    private FullScreenStatus fullScreenStatus;

    public FullScreenTool(Activity context, MainController mainController) {
        activity = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        manuallyHidden = false;
        this.mainController = mainController;

        anchor = Anchor.NEAR_BOTTOM;
    }

    public void init() {
        View rootView = activity.findViewById(R.id.root_view);
        button = (ImageButton) rootView.findViewById(R.id.full_screen_button);
        if (button != null) {
            button.setOnTouchListener(this);
            button.addOnLayoutChangeListener(this);
        }
    }

    public void onConfigurationChanged() {
        if (button == null) {
            return;
        }
        float portionH = 1, portionW = 1;
        // Before switching to the new size, the position is kept as a share of the old screen; a
        // button never placed keeps shares of 1, which puts it at the right after clamping.
        if ((right != 0 || bottom != 0) || (left != 0 || top != 0)) {
            portionH = ((float) top) / screenHeight;
            portionW = ((float) left) / screenWidth;
        }
        // A button flush against the top-right or bottom-right corner keeps portionW 1 so it stays
        // at the right edge; clampToScreen turns left = screenWidth into screenWidth minus the
        // button width.
        if (left == screenWidth - button.getWidth() && top == 0) {
            portionW = 1;
        }
        if (right == screenWidth && bottom == screenHeight) {
            portionW = 1;
        }
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Example: on a 1080×1920 screen, a 100×120 button at left 540 on the bottom edge gives
        // portionW 0.5; on a 1920×1080 screen it lands at left 960, top 960.
        switch (anchor) {
            case NEAR_BOTTOM:
                top = screenHeight - button.getHeight();
                bottom = screenHeight;
                left = (int) (portionW * screenWidth);
                right = left + button.getWidth();
                break;
            case NEAR_LEFT:
                left = 0;
                right = button.getWidth();
                top = (int) (portionH * screenHeight);
                bottom = top + button.getHeight();
                break;
            case NEAR_RIGHT:
                left = screenWidth - button.getWidth();
                right = screenWidth;
                top = (int) (portionH * screenHeight);
                bottom = top + button.getHeight();
                break;
            case NEAR_TOP:
                left = (int) (portionW * screenWidth);
                right = left + button.getWidth();
                top = 0;
                bottom = button.getHeight();
                break;
        }
        clampToScreen();
        button.layout(left, top, right, bottom);
    }

    public void updateIcon() {
        if (button == null) {
            return;
        }
        if (TabSwitchHelper.isActive()) {
            button.setImageResource(R.drawable.full_screen_normal);
        } else {
            button.setImageResource(R.drawable.full_screen_normal);
        }
    }

    public void register(FullScreenStatus status) {
        fullScreenStatus = status;
        fullScreenStatus.addObserver(this);
    }

    private Anchor computeNearestEdge(int left, int top, int right, int bottom) {
        // Picks the edge with the smallest gap; ties between the axes go to top or bottom, and
        // equal gaps on one axis go to left or top. Example on 1080×1920: a button at x 50–150, y
        // 900–1020 has gaps of 50 horizontally and 900 vertically, so NEAR_LEFT.
        int minX = (left > screenWidth - right) ? screenWidth - right : left;
        int minY = (top > screenHeight - bottom) ? screenHeight - bottom : top;

        return (minX < minY) ? ((left > screenWidth - right) ? Anchor.NEAR_RIGHT : Anchor.NEAR_LEFT)
                : ((top > screenHeight - bottom) ? Anchor.NEAR_BOTTOM : Anchor.NEAR_TOP);
    }

    private void animateToAnchor(final View view, int lastLeft, int lastTop) {
        // A view animation only moves the drawing, so the move starts from the old spot at offset
        // 0 and the real layout is applied when it ends.
        TranslateAnimation ani =
                new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, left - lastLeft, Animation.ABSOLUTE, 0f,
                        Animation.ABSOLUTE, top - lastTop);
        ani.setDuration(150);
        view.startAnimation(ani);

        ani.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                // The fields are read when the animation ends, so their values at that moment
                // decide where the button is finally placed.
                view.layout(left, top, right, bottom);
            }
        });
    }

    private void clampToScreen() {

        // Each side moves the box back while keeping the button's size, so left -30 with width 100
        // becomes 0–100. Left and top are fixed before right and bottom, so a button larger than
        // the screen ends flush with the right and bottom.
        if (left < 0) {
            left = 0;
            right = left + button.getWidth();
        }
        if (top < 0) {
            top = 0;
            bottom = top + button.getHeight();
        }

        if (right > screenWidth) {
            right = screenWidth;
            left = right - button.getWidth();
        }
        if (bottom > screenHeight) {
            bottom = screenHeight;
            top = bottom - button.getHeight();
        }
    }

    private int distance(int sx, int sy, int ex, int ey) {
        int dx = ex - sx, dy = ey - sy;
        // Rounded down: a 6 by 8 move gives 10, which is not below clickThreshold and so counts as
        // a drag.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public boolean isShowing() {
        return manuallyHidden;
    }

    public void setHidden(boolean manuallyHidden) {
        this.manuallyHidden = manuallyHidden;
    }

    @Override
    public void onFullScreenEntered() {
        if (button == null) {
            return;
        }
        // On the home page or with the tab switcher open the button stays hidden even in full
        // screen.
        if (mainController.isHomePage() || mainController.isTabSwitcherShown()) {
            button.setVisibility(View.GONE);
            return;
        }
        if (isShowing() && button.getVisibility() == View.VISIBLE) {
            return;
        }
        button.setVisibility(View.VISIBLE);
        updateIcon();
        // isShowing reads this flag, so it reports true from here until full screen ends or the
        // button is tapped.
        setHidden(true);
    }

    @Override
    public void onFullScreenExited() {
        if (button == null) {
            return;
        }
        if (!isShowing() && button.getVisibility() != View.VISIBLE) {
            return;
        }
        setHidden(false);
        button.setVisibility(View.GONE);
    }

    public void hideTemporarily() {
        if (mainController.isTabSwitcherShown() || button == null) {
            return;
        }
        // INVISIBLE keeps the button's space and leaves manuallyHidden untouched, unlike the
        // full-screen exit path.
        button.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onTabStateChanged(String name, String field) {
        updateIcon();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true below consumes every event for the button, so its own click handling
        // never runs and taps are detected from distance instead.
        if (view != button) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                lastLeft = view.getLeft();
                lastTop = view.getTop();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the change since the previous event, then resets the reference point,
                // so each move is incremental.
                int dx = (int) event.getRawX() - downX;
                int dy = (int) event.getRawY() - downY;

                left = view.getLeft() + dx;
                bottom = view.getBottom() + dy;
                right = view.getRight() + dx;
                top = view.getTop() + dy;

                clampToScreen();

                view.layout(left, top, right, bottom);

                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // Adds any pointer movement since the last move event to the current position,
                // then measures from where the drag began.
                int lastX = (int) (view.getLeft() + (event.getRawX() - downX));
                int lastY = (int) (view.getTop() + (event.getRawY() - downY));

                int distance = distance(lastLeft, lastTop, lastX, lastY);
                // a short tap leaves full screen
                if (distance < clickThreshold && isShowing()) {
                    // The flag is cleared and the button hidden before leaving full screen, so a
                    // following onFullScreenExited returns early.
                    manuallyHidden = false;
                    button.setVisibility(View.GONE);
                    fullScreenStatus.tempExitFullScreen(true, true);
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(button.getWindowToken(), 0);
                    }
                    break;
                }
                // Pre-snap position, used as the animation's start.
                int tempLeft = left, tempTop = top;

                anchor = computeNearestEdge(left, top, right, bottom);

                // Each case moves the box flush with the chosen edge and keeps its size;
                // NEAR_LEFT, for example, turns x 50–150 into 0–100.
                switch (anchor) {
                    case NEAR_BOTTOM:
                        top = screenHeight - (bottom - top);
                        bottom = screenHeight;
                        break;
                    case NEAR_LEFT:
                        right = right - left;
                        left = 0;
                        break;
                    case NEAR_RIGHT:
                        left = screenWidth - (right - left);
                        right = screenWidth;
                        break;
                    case NEAR_TOP:
                        bottom = bottom - top;
                        top = 0;
                        break;
                }

                clampToScreen();

                lastLeft = left;
                lastTop = top;

                animateToAnchor(view, tempLeft, tempTop);
                break;
        }
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                               int oldBottom) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // A stored width equal to the current height, as after a rotation before
        // onConfigurationChanged re-reads the metrics, means the old rectangle is not re-applied.
        if (screenWidth == dm.heightPixels) {
            return;
        }
        // An all-zero rectangle means no position was chosen, so the layout's own placement
        // stands.
        if (this.left == 0 && this.top == 0 && this.right == 0 && this.bottom == 0) {
            return;
        }
        clampToScreen();
        v.layout(this.left, this.top, this.right, this.bottom);
    }

    /**
     * Forgets where the button was dragged to; it starts again near the bottom.
     */
    public void reset() {
        anchor = Anchor.NEAR_BOTTOM;
        left = top = right = bottom = 0;
    }

    private static enum Anchor {
        NEAR_LEFT, NEAR_TOP, NEAR_RIGHT, NEAR_BOTTOM
    }

    /**
     * Relies on register having supplied fullScreenStatus; showing is refused on the home page,
     * with the tab switcher open, while full screen is temporarily left, or while the controller
     * is active.
     */
    public void setButtonVisible(boolean visible) {
        if (visible) {
            if (mainController.isHomePage() || mainController.isTabSwitcherShown()) {
                return;
            }
            if (fullScreenStatus.isTempExited() || fullScreenStatus.isControllerActive()) {
                return;
            }

            updateIcon();
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Progress, favicon and tab-switch changes don't affect the button.
     */
    @Override
    public void onProgressChanged(int newProgress) {

    }

    @Override
    public void onFavIconChanged(Bitmap icon) {

    }

    @Override
    public void onTabSwitched(int position) {

    }
}

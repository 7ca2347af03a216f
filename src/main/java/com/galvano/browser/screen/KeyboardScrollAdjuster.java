/*
 * Watches global layout passes on an activity's decor view and treats a change in the visible
 * frame height as the soft keyboard opening or closing. For pages on two hard-coded hosts it
 * scrolls the current web view so the last touch point sits above the keyboard, or posts a
 * ToggleState event when that scroll would reach the end of the remaining content. For all other
 * pages it posts a ToggleState with a navigation-bar guess and the visible height minus the bottom
 * bar. The cached fields carry measurements from the keyboard-open pass to the matching close
 * pass.
 */
package com.galvano.browser.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.galvano.browser.core.kandroidwebview.ElementWebView;
import com.galvano.browser.event.ToggleState;
import com.galvano.browser.utils.ColorUtil;
import com.galvano.browser.utils.DensityUtil;

import de.greenrobot.event.EventBus;

/**
 * Automatically scrolls the WebView based on the view changes to the global
 * layout.
 */
public class KeyboardScrollAdjuster {

    private View decorView;
    private int scrollAmount = 0;
    /**
     * Zero means "not yet measured" for keyboardHeight, maxScrollY and touchOffset: each is
     * recomputed only while it is zero and is reset to zero once the keyboard closes or the touch
     * point is clear.
     */
    private int keyboardHeight = 0;
    private int maxScrollY = 0;
    private int touchOffset = 0;
    private int[] touchLocation;

    private int visibleTop;
    private int lastVisibleHeight;

    public KeyboardScrollAdjuster(final Activity activity, final EventBus eventBus) {
        decorView = activity.getWindow().getDecorView();

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect rect = new Rect();
                        decorView.getWindowVisibleDisplayFrame(rect);
                        int curVisibleHeight = rect.height();
                        if (lastVisibleHeight == 0) {
                            lastVisibleHeight = curVisibleHeight;
                            return;
                        } else {
                            visibleTop = rect.top;
                            if (lastVisibleHeight == curVisibleHeight) {
                                return;
                            }
                        }

                        // These early returns leave lastVisibleHeight unchanged, so the next pass
                        // still compares against the height from before this change.
                        if (BrowserActivity.getInstance() == null
                                || BrowserActivity.getInstance().getMainController() == null) {
                            return;
                        }

                        View bottomBar = BrowserActivity.getInstance().getMainController().getBottomBar();
                        int bottomBarHeight = 0;
                        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
                            bottomBarHeight = bottomBar.getHeight();
                        }

                        final ElementWebView webView
                                = BrowserActivity.getInstance().getMainController().getCurrentWebView() == null ? null
                                : BrowserActivity.getInstance().getMainController().getCurrentWebView().getWebView();
                        if (webView == null) {
                            return;
                        }

                        String host = ColorUtil.getHost(webView.getUrl());
                        // These hosts get manual scrolling so the focused input stays above the keyboard
                        if ("m.ok.ru".equalsIgnoreCase(host) || "Plus.google.com".equalsIgnoreCase(host)) {
                            if (touchLocation == null) {
                                touchLocation = webView.getTouchLocation();
                            }

                            if (touchOffset == 0) {
                                // Example: a screen height of 1920, touchLocation[0] of 1500 and
                                // no visible bottom bar give a touchOffset of 420.
                                touchOffset = DensityUtil.getScreenHeight() - (touchLocation[0] + bottomBarHeight);
                            }
                            if (keyboardHeight == 0) {
                                // Example: 1920 - 1100 = 820 when the visible frame is 1100 pixels
                                // high.
                                keyboardHeight = DensityUtil.getScreenHeight() - curVisibleHeight;
                            }
                            if (maxScrollY == 0) {
                                // This is the scrollable distance left below the viewport: the
                                // content height scaled by the zoom, minus the current bottom
                                // edge.
                                maxScrollY = (int) (webView.getContentHeight() * webView.getScale()
                                        - (webView.getHeight() + webView.getScrollY()));
                            }

                            // With the numbers above and 30dp at density 3 (90px), scrollAmount is
                            // 820 - 420 + 90 = 490.
                            scrollAmount = keyboardHeight - touchOffset + DensityUtil.dp2px(30.0F);

                            // A touch offset larger than the keyboard height leaves the touched
                            // point visible, so nothing scrolls and the cache is cleared.
                            if (touchOffset <= keyboardHeight) {
                                // A shrinking frame means the keyboard opened, and the view
                                // scrolls down or posts the amount when it would reach maxScrollY.
                                // A growing frame reverses the same amount, which is why the
                                // cached values survive until that branch clears them.
                                if (lastVisibleHeight > curVisibleHeight) {
                                    if (scrollAmount >= maxScrollY) {
                                        eventBus.post(new ToggleState(false, scrollAmount + 0));
                                    } else {
                                        webView.scrollBy(0, scrollAmount);
                                    }
                                } else {
                                    if (scrollAmount >= maxScrollY) {
                                        eventBus.post(new ToggleState(false, -scrollAmount + 0));
                                    } else {
                                        webView.scrollBy(0, -scrollAmount);
                                    }

                                    touchLocation = null;
                                    keyboardHeight = 0;
                                    maxScrollY = 0;
                                    touchOffset = 0;

                                    webView.resetTouchLocation();
                                }
                            } else {
                                touchLocation = null;
                                keyboardHeight = 0;
                                maxScrollY = 0;
                                touchOffset = 0;

                                webView.resetTouchLocation();
                            }
                        }
                        lastVisibleHeight = curVisibleHeight;

                        if (!"m.ok.ru".equalsIgnoreCase(host) && !"Plus.google.com".equalsIgnoreCase(host)) {
                            eventBus.post(new ToggleState(isNavigationBarShown(activity, lastVisibleHeight, visibleTop),
                                    lastVisibleHeight - bottomBarHeight));
                        }
                    }
                });
    }

    private boolean isNavigationBarShown(Activity activity, int visibleHeight, int visibleTop) {
        // 虚拟功能键高度
        int virtualBarHeigh;

        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        // Example: a display height of 1920 and a visible height of 1776 starting at top 0 leave a
        // 144 pixel gap, which exceeds the fixed 40, so the result is true.
        virtualBarHeigh = realHeight - visibleHeight - visibleTop;

        int realVirtualBarHeigh = 40;
        return virtualBarHeigh > realVirtualBarHeigh;
    }

}

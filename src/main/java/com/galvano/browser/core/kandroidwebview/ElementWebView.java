package com.galvano.browser.core.kandroidwebview;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.galvano.browser.core.apis.IKOnScrollChangedListener;

/**
 * The stock WebView of one tab. It reports touches and scrolls to the glue and remembers where the
 * page was last pressed.
 */
public class ElementWebView extends WebView {

    /**
     * Sees each touch before the web view; returning true consumes it.
     */
    public interface IKOnTouchEventListener {
        boolean onTouchEvent(ElementWebView webView, MotionEvent event);
    }

    private int urlFrom;
    private IKOnTouchEventListener touchEventListener;
    private IKOnScrollChangedListener scrollChangedListener;
    /**
     * Raw y then raw x of the last press, in screen pixels.
     */
    private int[] touchLocation = new int[2];

    public ElementWebView(Context context) {
        super(context);
    }

    public void setUrlFrom(int urlFrom) {
        this.urlFrom = urlFrom;
    }

    public int getUrlFrom() {
        return urlFrom;
    }

    public void setOnTouchEventListener(IKOnTouchEventListener listener) {
        touchEventListener = listener;
    }

    public void setOnScrollChangedListener(IKOnScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }

    public int[] getTouchLocation() {
        return touchLocation;
    }

    public void resetTouchLocation() {
        touchLocation = new int[2];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchLocation = new int[] {
                    (int) event.getRawY(), (int) event.getRawX()
            };
        }
        if (touchEventListener != null && touchEventListener.onTouchEvent(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}

/*
 * Extends OverScroller to report when a fling or spring-back reaches its final Y. The mode records
 * whether the last motion began as a plain scroll or as a fling or spring-back.
 * computeScrollOffset, which the owner calls each frame, compares the current Y with the final Y
 * before and after advancing and fires the listener on the step where they first match. Plain
 * scrolls started with startScroll never fire it.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

public class HomeOverScroller extends OverScroller
{

    /**
     * Mode markers: startScroll sets SCROLL_MODE, while fling and springBack both set FLING_MODE.
     */
    private final int SCROLL_MODE = 0;
    private final int FLING_MODE = 1;

    private int mMode = SCROLL_MODE;

    private OnFlyingFinishedListener mOnFlyingFinishedListener = null;

    public HomeOverScroller(Context context)
    {
        super(context);
    }

    public HomeOverScroller(Context context, Interpolator interpolator)
    {
        super(context, interpolator);
    }

    public HomeOverScroller(Context context, Interpolator interpolator, float bounceCoefficientX, float bounceCoefficientY)
    {
        super(context, interpolator, bounceCoefficientX, bounceCoefficientY);
    }

    public HomeOverScroller(Context context, Interpolator interpolator, float bounceCoefficientX, float bounceCoefficientY, boolean flywheel)
    {
        super(context, interpolator, bounceCoefficientX, bounceCoefficientY, flywheel);
    }

    public HomeOverScroller(Context context, Interpolator interpolator, boolean flywheel)
    {
        super(context, interpolator, flywheel);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration)
    {
        super.startScroll(startX, startY, dx, dy, duration);
        mMode = SCROLL_MODE;
    }

    @Override
    public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY)
    {
        // A spring-back counts as a fling, so a bounce back into bounds also reports its end; the
        // mode is set before the motion starts.
        mMode = FLING_MODE;
        return super.springBack(startX, startY, minX, maxX, minY, maxY);
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY)
    {
        mMode = FLING_MODE;
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public boolean computeScrollOffset()
    {
        // Example: a fling ending at final Y 1200 steps through 1100 and then 1200; on that step
        // before is false and after is true, so the listener fires once, and on later calls before
        // is already true. A motion that starts at its final Y never fires.
        boolean beforeReachBottom = getCurrY() == getFinalY();
        boolean scrolled = super.computeScrollOffset();
        boolean afterReachBottom = getCurrY() == getFinalY();

        if(scrolled && FLING_MODE == mMode && !beforeReachBottom && afterReachBottom && mOnFlyingFinishedListener != null)
        {
            mOnFlyingFinishedListener.onFlyingFinished();
        }

        return scrolled;
    }

    public void setOnFlyingFinishedListener(OnFlyingFinishedListener onFlyingFinishedListener)
    {
        mOnFlyingFinishedListener = onFlyingFinishedListener;
    }

    public interface OnFlyingFinishedListener
    {
        /**
         * computeScrollOffset ignores the returned value.
         */
        boolean onFlyingFinished();
    }

}

/*
 * Shows its children as horizontal pages with one on screen: pages before the current index sit
 * one width to the left, and later pages sit one width to the right. Touch input first goes
 * through handleDragTouch. It holds the down event until the finger passes the paging slop, then
 * feeds the down and later moves to a GestureDetector. GestureHandler uses them to drag the pages,
 * to pull an edge glow past the first or last page, or to start a settle animation on release. The
 * single animator field blocks gesture input until PageAnimationListener commits the target index
 * and clears it.
 */
package com.galvano.toolkit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FragmentLayout extends FrameLayout {

    /**
     * Index into pages of the page on screen; only setCurrent assigns it, and setCurrent runs when
     * a page animation ends or is cancelled.
     */
    int currentIndex = 0;
    FragmentListener listener;
    /**
     * Running page animation, or null. While it is set, dispatchGestureEvent drops every event;
     * PageAnimationListener sets it back to null on end or cancel.
     */
    Animator animator = null;
    /**
     * Pages in the order they were added. The edge overlay goes in through super.addView and never
     * lands here, so list indices equal page indices.
     */
    List<View> pages = new ArrayList<>();
    GestureHandler gestureListener;
    GestureDetector gestureDetector;

    EdgeEffect leftEdge;
    EdgeEffect rightEdge;
    /**
     * Full-size child created with the first page and raised on every add, so the edge glows draw
     * above the pages.
     */
    View edgeOverlay;

    /**
     * Copy of the last ACTION_DOWN, held until the slop is crossed so the gesture detector
     * receives the down before the first move; null otherwise.
     */
    MotionEvent downEvent;
    /**
     * Horizontal distance in pixels the finger must travel from the down point before the layout
     * claims the gesture.
     */
    float pagingSlop;

    /**
     * True from the move that crosses the slop until the next up or cancel; while it is true,
     * events are intercepted from children.
     */
    private boolean dragging = false;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Holds the down x until dragging starts, so the slop is measured from the down point; after
     * that it holds the x of the last forwarded move.
     */
    private float lastTouchX = 0;

    public FragmentLayout(Context context) {
        super(context);
        init();
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        gestureListener = new GestureHandler();
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        leftEdge = new EdgeEffect(getContext());
        rightEdge = new EdgeEffect(getContext());
        pagingSlop = ViewConfiguration.get(getContext()).getScaledPagingTouchSlop();
    }

    /**
     * Forwards an event to the detector unless a page animation is running, so a drag cannot start
     * over an animation.
     */
    private void dispatchGestureEvent(MotionEvent ev) {
        if (gestureDetector == null || animator != null) {
            return;
        }
        gestureDetector.onTouchEvent(ev);
        // GestureDetector's listener has no general callback for lifting the finger, so an up or
        // cancel is handed to onDown directly, where its up/cancel branch settles or releases the
        // drag.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            //用于重置
            gestureListener.onDown(ev);
        }
    }

    /**
     * Decides when a touch becomes a page drag. Example with a slop of 16: a down at x 100 is
     * copied and nothing is forwarded, and a move to 110 stays within the slop. A move to 120 sets
     * dragging and replays the saved down, so GestureHandler records downX 100; it then forwards
     * the move and sets lastTouchX to 120.
     */
    private void handleDragTouch(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                // obtain makes a copy, because the framework may recycle the original event after
                // dispatch.
                downEvent = MotionEvent.obtain(event);
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // An up or cancel reaches the detector only after a real drag, so a plain tap
                // never triggers a settle.
                if (dragging) {
                    dispatchGestureEvent(event);
                }
                dragging = false;
                downEvent = null;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    break;
                }
                final int pointerIndex = event.findPointerIndex(activePointerId);
                // The tracked pointer may be missing from this event; such moves are skipped.
                if (-1 == pointerIndex) {
                    break;
                }
                float x = event.getX(pointerIndex);
                if (!dragging && Math.abs(x - lastTouchX) > pagingSlop) {
                    dragging = true;
                    dispatchGestureEvent(downEvent);
                    downEvent = null;
                }
                // Only moves that change x are forwarded, so purely vertical motion during a drag
                // does nothing.
                if (dragging && x != lastTouchX) {
                    dispatchGestureEvent(event);
                    lastTouchX = x;
                }
                break;
        }
    }

    /**
     * Runs for every event before children see it. Once dragging is true, returning true takes the
     * gesture from the child, which receives a cancel, and later events arrive in onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        handleDragTouch(event);
        if (dragging) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Reached while dragging, or when no child handled the event; in the second case the event
     * still goes through handleDragTouch, so a drag can start over bare background.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragging) {
            handleDragTouch(event);
            return true;
        }
        // The down was already seen in onInterceptTouchEvent; claiming it keeps later events coming.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            handleDragTouch(event);
        }
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Appends each added child as the next page. Pages after the first start one width to the
     * right; that width is 0 before the first layout, so onLayout parks them again.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (pages.size() > 0) {
            child.setX(getWidth());
        }
        pages.add(child);
        if (listener != null) {
            listener.onPageAdded(child);
        }
        if (null == edgeOverlay) {
            edgeOverlay = new EdgeOverlayView(getContext());
            // super.addView bypasses this override, so the overlay is neither recorded as a page
            // nor re-entering this method.
            super.addView(edgeOverlay, index + 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        bringChildToFront(edgeOverlay);
    }

    /**
     * FrameLayout places each child at its origin, so after every layout the non-current pages are
     * moved one current width to either side; the current page keeps its x.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int i = 0;
        for (View fragment : pages) {
            if (i < currentIndex) {
                fragment.setX(-getWidth());
            } else if (currentIndex < i) {
                fragment.setX(getWidth());
            }
            i++;
        }
    }

    public void setFragmentListener(FragmentListener listener) {
        this.listener = listener;
    }

    public int getPageCount() {
        return pages.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns null for any index outside 0 to count minus 1.
     */
    public View getPage(int index) {
        if (index >= 0 && index < pages.size()) {
            return pages.get(index);
        }
        return null;
    }

    /**
     * Animates straight to a page and ignores out-of-range indices. A running animation is ended
     * first; its onAnimationEnd commits its target, so the equality check and the leaving page use
     * the updated index. Example, width 1080, from page 0 to page 2: page 2 slides from 1080 to 0
     * while page 0 slides from 0 to -1080. Going back, the target starts at -1080 and the current
     * page leaves toward +1080, and pages in between stay parked.
     */
    public void scrollToPage(int index) {
        if (index < 0 || index >= pages.size()) {
            return;
        }
        if (animator != null) {
            animator.end();
        }
        if (currentIndex == index) {
            return;
        }

        View currentView = pages.get(currentIndex);
        View nextView = pages.get(index);

        ObjectAnimator enterAnimator = ObjectAnimator.ofPropertyValuesHolder(nextView, PropertyValuesHolder.ofFloat("translationX", new float[]{nextView.getX(), 0f}));
        ObjectAnimator leaveAnimator = ObjectAnimator.ofPropertyValuesHolder(currentView, PropertyValuesHolder.ofFloat("translationX", new float[]{0f, -nextView.getX()}));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(enterAnimator, leaveAnimator);
        // Start progress 0, so the listener reports the whole move from 0 to 1.
        animatorSet.addListener(new PageAnimationListener(enterAnimator, currentIndex, index));
        animator = animatorSet;
        animator.start();
    }

    /**
     * Commits a new index and re-parks every other page one width aside; the current page stays
     * where the animation left it.
     */
    private void setCurrent(int index) {
        currentIndex = index;
        int i = 0;
        for (View fragment : pages) {
            if (i < currentIndex) {
                fragment.setX(-getWidth());
            } else if (currentIndex < i) {
                fragment.setX(getWidth());
            }
            i++;
        }
    }


    /**
     * Finishes a released drag. progress is the signed drag as a fraction of width, negative when
     * dragged left toward the next page, and isLeft is true when the last finger step went right.
     * The drag reverses to the current page only when the last step went against it and it covers
     * less than 0.6 of the width; otherwise it moves on to the neighbour. handleDrag's edge checks
     * ensure that neighbour exists and that progress is not zero.
     */
    private void animateSettle(float progress, boolean isLeft) {
        int fromIndex = currentIndex;
        int functionalIndex = currentIndex;
        if (progress < 0) {
            functionalIndex++;
        } else {
            functionalIndex--;
        }

        int toIndex = currentIndex;
        // Example, width 1000: a down at 800 and a release at 500 after a last step of +10 give
        // progress -0.3 with isLeft true, so the pages snap back. The next page becomes from, the
        // current page becomes to, and progress becomes 0.7, the share of that reverse move
        // already done. With a last step of -10, the pages advance at 0.3; a release at 100 (-0.7)
        // advances either way.
        if (progress < 0 && isLeft && progress > -0.6 || progress > 0 && !isLeft && progress < 0.6) {
            // not far enough: slide back from the neighbour to the current page
            fromIndex = functionalIndex;
            if (progress < 0) {
                progress = 1 + progress;
            } else {
                progress = 1 - progress;
            }
        } else {
            toIndex = functionalIndex;
        }

        View currentView = pages.get(fromIndex);
        View nextView = pages.get(toIndex);
        ObjectAnimator enterAnimator = ObjectAnimator.ofPropertyValuesHolder(nextView, PropertyValuesHolder.ofFloat("translationX", new float[]{nextView.getX(), 0f}));

        // The leaving page exits on the side away from its replacement: forward moves push it to
        // minus the width, backward moves to plus the width.
        float distance = toIndex > fromIndex ? -getWidth() : getWidth();
        ObjectAnimator leaveAnimator = ObjectAnimator.ofPropertyValuesHolder(currentView,
                PropertyValuesHolder.ofFloat("translationX", new float[]{currentView.getX(), distance}));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(enterAnimator, leaveAnimator);
        // The absolute progress becomes the start progress, so reported progress continues from
        // the finger's position instead of restarting at 0.
        animatorSet.addListener(new PageAnimationListener(enterAnimator, fromIndex, toIndex, Math.abs(progress)));
        animator = animatorSet;
        animator.start();
    }

    /**
     * Moves the pages with the finger, where offset is the distance in pixels from the down point.
     * Example, width 1000, offset -300: the current page sits at -300, the next page at 700, and
     * onPageScrolled reports 0.3 toward index plus 1. An offset of 0 re-parks whichever neighbours
     * exist and reports onPageChanged with the same index twice. A negative offset needs a next
     * page and a positive one a previous page, which handleDrag's edge checks ensure.
     */
    private void applyDragOffset(float offset) {
        View currentView = pages.get(currentIndex);
        currentView.setX(offset);

        if (offset < 0) {
            View nextView = pages.get(currentIndex + 1);
            nextView.setX(getWidth() + offset);
        } else if (offset > 0) {
            View nextView = pages.get(currentIndex - 1);
            nextView.setX(offset - getWidth());
        } else {
            if (currentIndex > 0) {
                View nextView = pages.get(currentIndex - 1);
                nextView.setX(-getWidth());
            }
            if (pages.size() > 1 && currentIndex + 1 != pages.size()) {
                View nextView = pages.get(currentIndex + 1);
                nextView.setX(getWidth());
            }
        }

        if (listener == null) {
            return;
        }

        if (0 == offset) {
            listener.onPageChanged(currentIndex, currentIndex);
        } else {
            if (offset < 0) {
                listener.onPageScrolled(currentIndex, currentIndex + 1, Math.abs(offset) / getWidth());
            } else {
                listener.onPageScrolled(currentIndex, currentIndex - 1, offset / getWidth());
            }
        }
    }

    /**
     * Lets both edge glows fade and redraws the overlay; it needs a page to have been added, since
     * the overlay is created then.
     */
    private void releaseEdges() {
        leftEdge.onRelease();
        rightEdge.onRelease();
        edgeOverlay.invalidate();
    }

    class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * -1 marks no active gesture; it is set on down and reset after an up or cancel.
         */
        float downX = -1;
        /**
         * -1 means no move has been seen since the down.
         */
        float lastX = -1;
        /**
         * Most recent change in x; its sign chooses the settle direction on release.
         */
        float deltaX = 0;

        /**
         * Handles both the detector's real down and the up or cancel passed in by
         * dispatchGestureEvent; resetting downX after release makes later scrolls return early
         * until the next down.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = e.getX();
                    lastX = -1;
                    releaseEdges();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    handleDrag(e.getX(), true);
                    downX = -1;
                    return true;
                }
            }
            return super.onDown(e);
        }

        /**
         * Only the current x is used; handleDrag measures from the stored down x, so the
         * detector's distances are ignored.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            handleDrag(e2.getX(), false);
            return true;
        }

        private void handleDrag(float touchX, boolean actionUp) {
            if (-1 == downX) {
                return;
            }
            if (touchX == downX) {
                // Back at the start point: the pages return to rest and the listener is told the
                // page did not change.
                applyDragOffset(0);
                return;
            }
            // A repeated x leaves deltaX as it was. Example: a down at 500, moves to 450 then 430,
            // and a release at 430 keep the last step at -20, so the release counts as moving
            // left.
            if (-1 == lastX) {
                deltaX = touchX - downX;
            } else if (touchX != lastX) {
                deltaX = touchX - lastX;
            }
            lastX = touchX;

            // Dragging toward a missing page, right on the first page or left on the last, only
            // pulls an edge glow. The pages are not moved, and a release just lets the glow fade.
            boolean draggingLeft = downX < touchX && currentIndex == 0;
            boolean draggingRight = downX > touchX && (getPageCount() - 1) == currentIndex;

            if (draggingLeft) {// dragging right
                if (!actionUp) {
                    // Pull amount is the drag as a fraction of width; for example, 270 px on a
                    // 1080 px view pulls 0.25.
                    pullEdge((touchX - downX) / getWidth(), true);
                } else {
                    releaseEdges();
                }
                return;
            }
            if (draggingRight) {// dragging left
                if (!actionUp) {
                    pullEdge((downX - touchX) / getWidth(), false);
                } else {
                    releaseEdges();
                }
                return;
            }

            if (!actionUp) {
                applyDragOffset(touchX - downX);
                return;
            }

            boolean isLeft = deltaX > 0;
            animateSettle((touchX - downX) / getWidth(), isLeft);
        }

        private void pullEdge(float delta, boolean left) {
            if (left) {
                leftEdge.onPull(delta);
            } else {
                rightEdge.onPull(delta);
            }
            // The overlay must redraw for the pulled glow to appear.
            edgeOverlay.invalidate();
        }
    }

    /**
     * Serves as both the end listener of a page animation and the interpolator of its entering
     * page: each frame it reports progress to the FragmentListener, and at the end it commits the
     * new index.
     */
    class PageAnimationListener extends AnimatorListenerAdapter implements TimeInterpolator {

        TimeInterpolator interpolator;
        int fromIndex;
        int toIndex;
        float startProgress;

        public PageAnimationListener(ObjectAnimator animator, int fromIndex, int toIndex) {
            this(animator, fromIndex, toIndex, 0);
        }

        /**
         * Installs itself as the animator's interpolator and delegates to the previous one, so
         * timing is unchanged and only reporting is added.
         */
        public PageAnimationListener(ObjectAnimator animator, int fromIndex, int toIndex, float startProgress) {
            this.interpolator = animator.getInterpolator();
            animator.setInterpolator(this);
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
            this.startProgress = startProgress;
        }

        /**
         * Cancelling commits the target index just as finishing does.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationEnd(animation);
        }

        /**
         * The listener hears of the change before setCurrent runs, so getCurrentIndex still
         * returns the old index inside onPageChanged; clearing animator last lets gestures through
         * again.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            animation.removeAllListeners();
            if (listener != null) {
                listener.onPageChanged(fromIndex, toIndex);
            }

            setCurrent(toIndex);
            animator = null;
        }

        /**
         * Maps the interpolated output onto startProgress to 1: with startProgress 0.3 and output
         * 0.5, the reported progress is 0.3 + 0.7 * 0.5 = 0.65.
         */
        @Override
        public float getInterpolation(float input) {
            float output = interpolator.getInterpolation(input);
            if (listener != null) {
                listener.onPageScrolled(fromIndex, toIndex,
                        startProgress + (1f - startProgress) * output);
            }
            return output;
        }
    }

    /**
     * Full-size view above the pages that paints the edge glows and draws nothing while both
     * effects are finished.
     */
    class EdgeOverlayView extends View {

        public EdgeOverlayView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            boolean needsInvalidate = false;
            if (!leftEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // EdgeEffect draws along a top edge. Rotating by -90 degrees and shifting by the
                // height moves that edge to the left side, so the size is given as height by
                // width.
                canvas.rotate(-90, 0, 0);
                canvas.translate(-getHeight(), 0);
                leftEdge.setSize(getHeight(), getWidth());
                needsInvalidate = leftEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!rightEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // Rotating by 90 degrees and shifting by the width puts the glow along the right
                // side.
                canvas.rotate(90, 0, 0);
                canvas.translate(0, -getWidth());
                rightEdge.setSize(getHeight(), getWidth());
                if (rightEdge.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(restoreCount);
            }
            // draw returns true while a glow is still animating, so another frame is requested.
            if (needsInvalidate) {
                invalidate();
            }
        }
    }

    /**
     * onPageChanged follows a settle or scrollToPage, and comes with equal indices when a drag
     * returns to its start. onPageScrolled carries the fraction of a width moved, and onPageAdded
     * follows each added page.
     */
    public interface FragmentListener {
        void onPageChanged(int from, int to);

        void onPageScrolled(int from, int to, float progress);

        void onPageAdded(View fragment);
    }
}

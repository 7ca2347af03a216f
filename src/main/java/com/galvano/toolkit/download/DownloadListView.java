/*
 * An ExpandableListView that draws a pinned group header over the top of the list. The adapter
 * must implement HeaderAdapter. For a given position it reports whether the header is gone, fully
 * visible or being pushed up, and it fills the header view using a group, a child and an alpha.
 * The header is measured in onMeasure, placed by updateHeader from onLayout and onScroll, and
 * drawn after the rows in dispatchDraw. Touches on a fully visible header are consumed, and a tap
 * on it collapses the topmost group.
 */
package com.galvano.toolkit.download;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class DownloadListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private View headerView;
    private int headerWidth;
    private int headerHeight;
    /**
     * The latest value from getHeaderState; the touch code compares it with 1, the fully visible
     * state.
     */
    private int headerState;
    private boolean headerVisible = false;
    private HeaderAdapter headerAdapter;
    private AdapterView.OnItemLongClickListener childLongClickListener;

    public DownloadListView(Context context) {
        super(context);
        initScrollListener();
    }

    public DownloadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public DownloadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollListener();
    }

    public void setHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            // The fading edge is turned off whenever a header is set.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    /**
     * This overloads the ExpandableListAdapter version rather than overriding it, so only calls
     * made with a BaseExpandableListAdapter argument set headerAdapter. The cast requires that
     * adapter to implement HeaderAdapter.
     */
    public void setAdapter(BaseExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        headerAdapter = (HeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (headerView != null) {
            // The measured size is stored and later used as the header's layout bounds and its
            // AT_MOST limits.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The first visible flat position is turned into a packed position so the group and child
        // can be read from it.
        long packedPos = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPos);
        headerAdapter.getHeaderState(groupPosition, childPosition);
        // The header is placed at the top first; updateHeader then moves it if the header is being
        // pushed up.
        headerView.layout(0, 0, headerWidth, headerHeight);
        updateHeader(groupPosition, childPosition);
    }

    public void updateHeader(int groupPosition, int childPosition) {
        if (headerView == null || headerAdapter == null || ((ExpandableListAdapter) headerAdapter).getGroupCount() == 0) {
            return;
        }

        int newHeaderState = headerAdapter.getHeaderState(groupPosition, childPosition);
        headerState = newHeaderState;

        switch (newHeaderState) {
            case HeaderAdapter.PINNED_HEADER_GONE:
                headerVisible = false;
                break;

            // A fully visible header is drawn opaque and pinned at y 0.
            case HeaderAdapter.PINNED_HEADER_VISIBLE:
                headerAdapter.configureHeader(headerView, groupPosition, childPosition, 255);
                headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.AT_MOST));
                headerView.layout(0, 0, headerWidth, headerHeight);
                headerVisible = true;
                break;

            case HeaderAdapter.PINNED_HEADER_PUSHED_UP:
                View firstChild = getChildAt(0);
                // With no child views this returns early and leaves headerVisible as it was.
                if (firstChild == null) {
                    return;
                }
                int bottom = firstChild.getBottom();
                int viewHeight = headerView.getHeight();
                int y;
                int alpha;
                // Push the header up and fade it as the next group reaches it
                if (bottom < viewHeight) {
                    // With a header height of 60 and a first row bottom of 20, y is -40 and alpha
                    // is 255*20/60 = 85, so the header spans -40 to 20. A bottom of 60 or more
                    // keeps it at 0 and fully opaque.
                    y = (bottom - viewHeight);
                    alpha = 255 * (viewHeight + y) / viewHeight;
                } else {
                    y = 0;
                    alpha = 255;
                }
                headerAdapter.configureHeader(headerView, groupPosition, childPosition, alpha);
                // The header is measured and laid out again only when its top has moved, which
                // avoids a re-layout on every scroll frame.
                if (headerView.getTop() != y) {
                    headerView.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.AT_MOST));
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows so the header covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    private void initScrollListener() {
        this.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Each scroll callback re-evaluates the header for the new first visible item.
        long posi = getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(posi);
        int childPosition = ExpandableListView.getPackedPositionChild(posi);

        updateHeader(groupPosition, childPosition);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (headerVisible) {
                Rect rect = new Rect();
                headerView.getDrawingRect(rect);
                // A DOWN is intercepted only over a fully visible header, so rows under it do not
                // see the press. A pushed-up header lets touches through.
                if (rect.contains((int)ev.getX(), (int)ev.getY()) && 1 == headerState) {
                    return true;
                }
            }
            break;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (headerVisible) {
            Rect rect = new Rect();
            headerView.getDrawingRect(rect);

            // A DOWN inside the header is always consumed. An UP inside a fully visible header
            // collapses the first visible group if it is expanded and is consumed; anything else
            // goes to the normal list handling.
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (rect.contains((int)ev.getX(), (int)ev.getY())) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                int groupPosition = ExpandableListView.getPackedPositionGroup(
                        getExpandableListPosition(getFirstVisiblePosition()));

                if (rect.contains((int)ev.getX(), (int)ev.getY()) && 1 == headerState) {
                    if (isGroupExpanded(groupPosition)) {
                        collapseGroup(groupPosition);
                    }
                    return true;
                }
            }
        }

        return super.onTouchEvent(ev);
    }

    public void setChildLongClickListener(AdapterView.OnItemLongClickListener listener) {
        childLongClickListener = listener;
    }

    /**
     * The three constants are the values getHeaderState must return; updateHeader ignores any
     * other value and leaves the header unchanged.
     */
    public interface HeaderAdapter {
        public static final int PINNED_HEADER_GONE = 0;
        public static final int PINNED_HEADER_VISIBLE = 1;
        public static final int PINNED_HEADER_PUSHED_UP = 2;

        public int getHeaderState(int groupPosition, int childPosition);
        public void configureHeader(View header, int groupPosition, int childPosition, int alpha);
    }
}

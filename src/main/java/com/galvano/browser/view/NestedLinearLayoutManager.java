/*
 * Measures a RecyclerView by measuring every adapter item, not only the visible ones. onMeasure
 * walks all positions and has measureChild bind, measure and recycle each view, writing its
 * margin-inclusive size into the shared childSizes array. Sizes are summed along the orientation
 * axis, and the cross axis takes the first item's size. An EXACTLY spec on either axis replaces
 * the computed value.
 */
package com.galvano.browser.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A LayoutManager that will measure all children no matter what their sizes are.
 */
public class NestedLinearLayoutManager extends LinearLayoutManager {

    /**
     * Orientation 0 is horizontal in LinearLayoutManager and reverse layout is off; being
     * protected, it can only be created by subclasses or same-package code.
     */
    protected NestedLinearLayoutManager() {
        super(null, 0, false);
    }

    /**
     * Scratch output of measureChild: index 0 is width and index 1 is height, both with margins.
     * It is reused for every child, so each read must follow its own measureChild call.
     */
    private int[] childSizes = new int[2];

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // Example, horizontal with three items 40, 60 and 50 px wide: width becomes 150 and height
        // takes item 0's height.
        for (int i = 0; i < getItemCount(); i++) {
            if (getOrientation() == 0) {
                measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), heightSpec, childSizes);
                int hSize = childSizes[0];
                width += hSize;
                if (i == 0) {
                    height = childSizes[1];
                }
            } else {
                // The vertical case mirrors the horizontal one: heights add up and the width comes
                // from item 0.
                measureChild(recycler, i, widthSpec, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), childSizes);
                int vSize = childSizes[1];
                height += vSize;
                if (i == 0) {
                    width = childSizes[0];
                }
            }
        }
        // Exact specs win over the content size; AT_MOST and UNSPECIFIED keep the sum even when it
        // is larger than the spec size.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }
        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                              int heightSpec, int[] dimensions) {
        if (position >= getItemCount()) return;
        // getViewForPosition binds a view for the position; recycling it after measuring returns
        // it to the pool, so measuring every item does not leave views behind.
        final View child = recycler.getViewForPosition(position);
        if (child != null) {
            final RecyclerView.LayoutParams childParams =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            int hPadding = getPaddingLeft() + getPaddingRight();
            int vPadding = getPaddingTop() + getPaddingBottom();
            // getChildMeasureSpec combines the parent spec, less this manager's padding, with the
            // child's own layout size such as MATCH_PARENT or a fixed value.
            child.measure(
                    ViewGroup.getChildMeasureSpec(widthSpec, hPadding, childParams.width),
                    ViewGroup.getChildMeasureSpec(heightSpec, vPadding, childParams.height));
            dimensions[0] = child.getMeasuredWidth() + childParams.leftMargin + childParams.rightMargin;
            dimensions[1] = child.getMeasuredHeight() + childParams.bottomMargin + childParams.topMargin;
            recycler.recycleView(child);
        }
    }
}

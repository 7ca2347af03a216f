/*
 * SlidingTabLayout passes the pager position and fraction through setSelectionOffset, and each
 * change invalidates the view so onDraw repaints from those fields. Colors come from a custom
 * TabColorizer when one is set. Otherwise they come from a built-in colorizer that cycles through
 * color arrays, and setting a plain color list drops the custom one. Dip sizes are turned into
 * pixels once, in the constructor, using the display density.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout. It draws a thin bottom border, a divider between
 * tabs and an indicator under the selected tab that follows the pager's scroll offset.
 */
class SlidingTabStrip extends LinearLayout {
    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;
    private static final int DEFAULT_BOTTOM_BORDER_COLOR = 0x26000000;
    /**
     * Dividers span half the strip height and are centered vertically.
     */
    private static final float DEFAULT_DIVIDER_HEIGHT = 0.5f;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;

    /**
     * Index of the tab the pager is on; selectionOffset is how far it has moved toward tab
     * selectedPosition + 1.
     */
    private int selectedPosition;
    private float selectionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final SimpleTabColorizer defaultTabColorizer;

    SlidingTabStrip(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; this enables it so the indicator, border and
        // dividers get painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);
        defaultTabColorizer.setDividerColors(DEFAULT_DIVIDER_COLOR);

        // Truncated to whole pixels: at density 1.5, 1 dip gives 1px, and 3 dips give 4.5,
        // truncated to 4px.
        bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(DEFAULT_BOTTOM_BORDER_COLOR);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();

        dividerPaint = new Paint();
        // Also truncated, so at a density below 1 the width becomes 0, which Paint draws as a
        // one-pixel hairline.
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    /**
     * A non-null colorizer overrides the default one until a color-list setter runs.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // The default colorizer is used again once a plain color list is set.
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    /**
     * Like setSelectedIndicatorColors, this drops any custom colorizer, so indicator colors also
     * return to the default list.
     */
    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * Called as the pager scrolls; invalidate schedules onDraw with the new values.
     */
    void setSelectionOffset(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // For example, a height of 48px gives dividers 24px tall.
        final int dividerHeightPx = (int) (DEFAULT_DIVIDER_HEIGHT * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0 && selectedPosition < childCount) {
            // When selectedPosition is past the last child, for example after tabs were removed,
            // no indicator is drawn, but the border and dividers still are.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The indicator only interpolates while the pager is between two tabs and a next tab
            // exists; on the last tab it stays under that tab.
            if (selectionOffset > 0f && selectedPosition < (childCount - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The color moves toward the next tab's as the offset grows: at 0.25 it is a
                    // quarter next color and three quarters current color.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Both edges are interpolated linearly: a current left of 0, a next left of 200
                // and an offset of 0.5 give a left of 100, so the bar slides and resizes between
                // tab widths.
                left = (int) (selectionOffset * nextTitle.getLeft()
                        + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight()
                        + (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            // Drawn before the bottom border, so the border paints over the indicator's lowest
            // rows.
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height,
                    selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // One divider at the right edge of each tab except the last; divider i takes colorizer
        // color i.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Blends color1 and color2 by ratio: 1.0 gives color1, 0.0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRation = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRation);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRation);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRation);
        // Alpha is dropped; Color.rgb always yields an opaque color, even when the inputs carry
        // alpha.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        /**
         * The arrays are held as passed, not copied, so a caller that later changes its array
         * changes the drawn colors.
         */
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Positions past the array length wrap around, so a single color serves every tab; an
            // empty array makes the modulo throw ArithmeticException.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}

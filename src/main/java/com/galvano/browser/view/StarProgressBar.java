/*
 * Draws a row of star icons tinted by a progress value from 0 to 1: stars up to the progress point
 * get the filled color and the rest get the empty color. One drawable is reused for every star,
 * tinted and clipped twice in onDraw. The StarProgressBar styleable must supply the star drawable.
 * onMeasure sizes the row from star count, width and spacing, or recomputes the count to fit an
 * exact width.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.browser.core.res.R;

public class StarProgressBar extends View {
    private Drawable starDrawable = null;
    private int numStars = 0;
    /**
     * Side of each square star in px; it defaults to the drawable's intrinsic width.
     */
    private float starWidth;
    private float starSpacing;
    private int filledColor;
    private int emptyColor;
    private float progress;

    public StarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StarProgressBar, 0, 0);
        // A missing or unresolvable star drawable throws during inflation.
        if (!a.hasValue(5)) {
            throw new RuntimeException("should provide star res!");
        }
        starDrawable = a.getDrawable(5);
        if (starDrawable == null) {
            throw new RuntimeException("star res not exist!");
        }

        numStars = a.getInt(2, 5);
        starWidth = a.getDimension(6, 0);
        starSpacing = a.getDimension(3, 0);
        filledColor = a.getColor(1, 0);
        emptyColor = a.getColor(0, 0);
        progress = a.getFloat(4, 0);
        if (starWidth == 0) {
            starWidth = starDrawable.getIntrinsicWidth();
        }
        a.recycle();
    }

    public void setNumStars(int count) {
        // Counts of 0 or less are ignored. A new count triggers a new layout because the width
        // depends on it; under an EXACTLY width, onMeasure recomputes the count and replaces this
        // value.
        if (count <= 0 || numStars == count) {
            return;
        }
        numStars = count;
        requestLayout();
    }

    /**
     * Set the progress to a float value between 0 and 1
     *
     * @param progress The progress value between 0 and 1
     */
    public void setProgress(float progress) {
        // Clamped to the range 0 to 1, e.g. 1.4 becomes 1; an unchanged value skips the redraw.
        progress = Math.max(0, Math.min(1, progress));
        if (progress == this.progress) {
            return;
        }
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // save on padding calculations
        canvas.translate(getPaddingLeft(), getPaddingTop());

        final float filledStarCount = progress * numStars;
        // Each whole filled star takes a star plus its spacing, and the fraction covers part of
        // the next star only. Example: 5 stars, progress 0.5, width 20, spacing 4 gives 2.5
        // filled, so clipX = 2*24 + 10 = 58, which is half of the third star starting at 48.
        final int clipX = (int) ((int) filledStarCount * (starWidth + starSpacing)) +
                (int) ((filledStarCount - (int) filledStarCount) * starWidth);
        // draw stars until the offset is exceeded based on the current
        // progress
        canvas.save();
        canvas.clipRect(0f, 0f, clipX, starWidth);
        // SRC_ATOP paints filledColor only where the drawable is opaque, keeping the star's shape.
        starDrawable.setColorFilter(filledColor, PorterDuff.Mode.SRC_ATOP);

        for (int i = 0; i < numStars; i++) {
            final int x = (int) (i * (starWidth + starSpacing));
            // Stars starting past clipX would be clipped away entirely.
            if (x > clipX) {
                break;
            }
            starDrawable.setBounds(x, 0, (int) starWidth + x, 0 + (int) starWidth);
            starDrawable.draw(canvas);
        }
        canvas.restore();
        // draw the rest by clipping out the filled region and drawing the
        // empty star
        canvas.save();
        // The canvas is already shifted by the left padding, so getWidth minus that padding is the
        // right edge in these coordinates.
        canvas.clipRect(clipX, 0f, getWidth() - getPaddingLeft(), starWidth);
        starDrawable.setColorFilter(emptyColor, PorterDuff.Mode.SRC_ATOP);

        // draw the remaining area untill out of bounds
        for (int i = 0; i < numStars; i++) {
            final int x = (int) (i * (starWidth + starSpacing));
            // Skips the stars that end before clipX; the partly filled star is drawn again here so
            // that its unfilled part shows in the empty color.
            if (x < (clipX - starWidth)) {
                continue;
            }
            starDrawable.setBounds(x, 0, (int) starWidth + x, 0 + (int) starWidth);
            starDrawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Integer width = 0;
        Integer height = 0;
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            // Adding one spacing accounts for n stars having only n-1 gaps. Example: content width
            // 100, star 20, spacing 4 gives 104/24 = 4.33, so 4 stars.
            numStars = (int) ((width.floatValue() + starSpacing) /
                    (starWidth + starSpacing));
        } else if (widthMode == MeasureSpec.AT_MOST ||
                widthMode == MeasureSpec.UNSPECIFIED) {
            // n stars with n-1 gaps; with 0 stars the negative result is clamped to 0.
            width = Math.max(0, (int) ((numStars * starWidth) +
                    (numStars - 1) * starSpacing));
        }


        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        } else if (heightMode == MeasureSpec.AT_MOST ||
                heightMode == MeasureSpec.UNSPECIFIED) {
            // The content is one star tall.
            height = (int) starWidth;
        }

        // Padding was left out of the content size above and is added back on both axes.
        width += (getPaddingLeft() + getPaddingRight());
        height += (getPaddingTop() + getPaddingBottom());

        setMeasuredDimension(width, height);
    }
}

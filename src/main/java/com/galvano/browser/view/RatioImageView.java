/*
 * ImageView whose height follows its width through a fixed width-to-height ratio, and which can
 * draw a stroked border around itself. The constructor reads ratio, border width and color from
 * the ImageRatioLayout attributes; onMeasure applies the ratio and onDraw adds the border over the
 * image.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.browser.core.res.R;

/**
 * @describe 展示图片使用的View， 指定其宽和高的比值
 */
public class RatioImageView extends ImageView {
    private final float aspectRatio;
    private final int borderWidth;
    private final int borderColor;

    private Paint borderPaint;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageRatioLayout);
        // The default ratio of 2 makes the view half as tall as it is wide; a ratio of 0 or less
        // leaves the height spec as given.
        aspectRatio = a.getFloat(2, 2f);
        borderWidth = a.getDimensionPixelSize(1, 0);
        borderColor = a.getColor(0, Color.WHITE);

        // borderPaint is only created for a positive border width, and onDraw only uses it under
        // the same check.
        if (borderWidth > 0) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderWidth);
        }

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMeasureSpecTemp = heightMeasureSpec;
        if (aspectRatio > 0) {
             // Example: a 300 px width with ratio 1.5 gives an EXACTLY height of 200 px; any
             // fraction is dropped.
             heightMeasureSpecTemp = View.MeasureSpec.makeMeasureSpec(
                    (int)(View.MeasureSpec.getSize(widthMeasureSpec) / aspectRatio), MeasureSpec.EXACTLY);
        }
        // Call super measure with new measure specs
        super.onMeasure(widthMeasureSpec,heightMeasureSpecTemp);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            if (borderWidth > 0) {
                // A stroke is centred on its line, so insetting by half its width keeps the whole
                // border inside the view. No border is drawn while there is no drawable.
                float stroke = borderWidth / 2f;
                canvas.drawRect(stroke, stroke, getWidth() - stroke, getHeight() - stroke, borderPaint);
            }
        }
    }
}

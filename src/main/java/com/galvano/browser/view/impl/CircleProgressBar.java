/*
 * Draws a background bitmap with a white stroked arc over it that starts at the top and sweeps
 * clockwise with progress. The progress field holds the arc's end angle in degrees, with -90
 * meaning empty, so onDraw sweeps progress + 90 degrees, and setProgress(float) turns a 0 to 1
 * fraction into that angle. setBackground and setOvalBound must both be called before anything is
 * drawn, and the view measures itself as a square as wide as the background.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.utils.Logger;

public class CircleProgressBar extends View {

	private Paint paint;
	private RectF ovalBound;
	private int progress;
	private Bitmap backgroundBitmap;
	private Context context;

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaint(context, Color.WHITE, context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width));
	}

	public CircleProgressBar(Context context, RectF bound) {
		super(context);
		this.context = context;
		initPaint(context, Color.WHITE, context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width));
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint(context, Color.WHITE, context.getResources().getDimensionPixelSize(R.dimen.media_cpb_stroke_width));
	}

	private void initPaint(Context context, int color, float strokeW) {

		paint = new Paint();
		paint.setAntiAlias(true);
		// Stroke style makes the arc an outline of the dimension's width rather than a filled
		// wedge.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeW);
		paint.setColor(color);
	}

	public void setBackground(int res) {
		try {
			backgroundBitmap = ((BitmapDrawable) getResources().getDrawable(res)).getBitmap();
		} catch (Resources.NotFoundException e) {
			Logger.error("CircleProgressBar", "setBackground " + e.toString());

		}
	}

	public void setOvalBound(RectF bound) {
		this.ovalBound = bound;
	}


	public void setProgress(int pro) {
		// Clamping to -90..450 gives sweeps of 0 to 540 degrees; drawArc draws the whole oval for
		// any sweep of 360 or more.
		if (pro < -90)
			pro = -90;
		else if (pro > 450) {
			pro = 450;
		}
		this.progress = pro;
		invalidate();
	}

	public void setProgress(float progress) {
		// Example: 0 gives -90 (no arc), 0.5 gives 90 (half circle), 1 gives 270 (full circle);
		// values outside 0..1 are clamped first.
		progress = Math.max(0, Math.min(1, progress));
		setProgress((int) (360.0 * (progress - 0.25)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a background, a bound and the paint are set.
		if (backgroundBitmap == null || ovalBound == null || paint == null) {
			return;
		}
		canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		canvas.drawArc(ovalBound, -90, progress + 90, false, paint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both dimensions use the bitmap width, so setBackground must have run before the first
		// measure pass.
		int width = backgroundBitmap.getWidth();

		setMeasuredDimension(width, width);
	}
}

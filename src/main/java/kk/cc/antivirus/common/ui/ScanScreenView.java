/*
 * A RelativeLayout that can fill its background with a Paint before its children draw, and that
 * can apply system window insets to its own padding. Two flags control the inset handling:
 * fitSystemWindowsSelf forces the padding on this view. Clearing fitBottomSystemWindows also
 * forces it, but leaves out the bottom inset.
 */
package kk.cc.antivirus.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScanScreenView extends RelativeLayout {

	private int scanStartX = 0;
	private int scanStartY = 0;

	private Paint paint = null;

	private Context context;

	private boolean fitSystemWindowsSelf = false;
	private boolean fitBottomSystemWindows = true;

	public ScanScreenView(Context context) {
		super(context);
		this.context = context;
	}

	public ScanScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public ScanScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// drawPaint covers the whole canvas, so it acts as a background under everything super
		// draws.
		if (paint != null) {
			canvas.drawPaint(paint);
		}
		super.onDraw(canvas);
	}

	public void setFitSystemWindowsSelf(boolean b) {
		fitSystemWindowsSelf = b;
	}

	public void setFitBottomSystemWindows(boolean b) {
		fitBottomSystemWindows = b;
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		boolean fitsSystemWindows = false;
		// getFitsSystemWindows may be missing on older platform versions. The catch then leaves
		// the flag false, and the default inset handling runs.
		try {
			fitsSystemWindows = this.getFitsSystemWindows();
		} catch (NoSuchMethodError e) {
			// ignore
		}
		if (fitsSystemWindows && (fitSystemWindowsSelf || !fitBottomSystemWindows)) {
			// apply insets as padding, bottom only when enabled
			int bottom = 0;
			if (fitBottomSystemWindows) {
				bottom = insets.bottom;
			}
			// Insets are added to the existing padding; for example, a top padding of 8 with a top
			// inset of 24 gives 32. setFitsSystemWindows(false) stops a later pass from adding
			// them again, and returning false lets the insets reach other views.
			setPadding(this.getPaddingLeft() + insets.left, this.getPaddingTop() + insets.top, this.getPaddingRight() + insets.right, this.getPaddingBottom() + bottom);
			setFitsSystemWindows(false);
			return false;
		} else {
			return super.fitSystemWindows(insets);
		}
	}

}

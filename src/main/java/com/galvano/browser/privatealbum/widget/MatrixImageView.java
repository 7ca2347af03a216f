/*
 * Shows one image through a matrix built from two parts. baseMatrix fits the image, centred, into
 * the view, and zoomMatrix holds the user's scale and pan in view coordinates. A pinch, double tap
 * or drag updates zoomMatrix and zoom, and apply then combines both parts into drawMatrix. A new
 * drawable or a new view size refits the base and drops the zoom.
 */
package com.galvano.browser.privatealbum.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed (pinch or double tap, 1x to 4x) and moved while
 * zoomed. While it is zoomed, the pager around it does not take the drag.
 */
public class MatrixImageView extends ImageView {
    private static final float MAX_SCALE = 4.0f;

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * The total scale held in zoomMatrix, which zoomBy keeps between 1 and MAX_SCALE. Drags and
     * the hand-off to the pager both test it.
     */
    private float zoom = 1.0f;
    private OnSingleTapListener singleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public MatrixImageView(Context context) {
        this(context, null);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setImageMatrix only takes effect when the scale type is MATRIX.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1.0f) {
                    resetZoom();
                } else {
                    zoomBy(2.0f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (zoom > 1.0f) {
                    // dx and dy are the distance scrolled, old position minus new, so the image
                    // moves by their negation to follow the finger. At 1x a drag does nothing.
                    zoomMatrix.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        this.singleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit the view, centred, and drops any zoom.
     */
    private void fitImage() {
        Drawable d = getDrawable();
        // Waits until the view has a size and the drawable has a positive intrinsic size, since a
        // colour drawable reports -1. The next layout or the next drawable then does the fit.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        resetZoom();
    }

    private void resetZoom() {
        zoom = 1.0f;
        zoomMatrix.reset();
        apply();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The requested factor is clamped by its result. At 3x, a factor of 2 gives a target of 4
        // and an applied factor of 4/3. At 1.5x, a factor of 0.5 gives a target of 1, and the
        // matrix is then reset so no leftover pan remains.
        float target = Math.max(1.0f, Math.min(MAX_SCALE, zoom * factor));
        factor = target / zoom;
        zoom = target;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        if (zoom == 1.0f) {
            zoomMatrix.reset();
        }
        apply();
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            // While the image is zoomed, or while two fingers are down, the parent may not
            // intercept, so the pager does not swipe pages. At 1x a one-finger drag goes to the
            // pager.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1.0f || event.getPointerCount() > 1);
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }
}

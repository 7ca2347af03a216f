/*
 * Keeps an ImageView square and draws a rounded background shape behind an inset image. The shape
 * is rendered once into a bitmap and kept in static fields that every instance shares; it is
 * rebuilt only when a view's size differs from the size it was last built at. Touch events switch
 * a colour filter on the fill paint, and onDraw reads that filter to darken the shape's colour.
 * setImageURL loads through ImageLoader and applies the result on the UI thread only if the URL is
 * still the latest one requested. An optional ad label is drawn in the top-right third.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.log.DebugLog;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.LoadContext;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.utils.Logger;

import org.chromium.base.ThreadUtils;

/**
 * Return A Square ImageView
 *
 */
public class SquareImageView extends android.widget.ImageView {

    private Context mContext;

    private int mColor;

    private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String mImageUrl;

    public static final String TAG ="SquareImageView";

    /**
     * Shared by all instances, together with mWidth and mHeight, which record the size this
     * drawable was built at.
     */
    private static Drawable mDrawable;

    private static int mWidth;

    private static int mHeight;

    private boolean mIsShowAdIcon = false;

    private Bitmap mBitmap;

    private Rect mDestRect;


    public SquareImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
        mContext = context;
        try {
            mBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon_ad_label);
            // Before layout getWidth() and getHeight() are 0, so this rect starts empty; onDraw
            // sets it again from the real size.
            mDestRect = new Rect(getWidth() * 2 / 3, 0, getWidth(),
                    getHeight() / 3);
        } catch (Exception e) {
            DebugLog.log(TAG, e.toString());
        }

        // The shape colour, replaced later by setBackgroundColor.
        this.mColor = mContext.getResources().getColor(R.color.home_grid_image_default_bg_color);

    }
    private void initialize(int width, int height) {
        try {
            Bitmap squirle = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(squirle);
            c.save();
            mFillPaint.setDither(true);

            mFillPaint.setColor(mColor);

            mFillPaint.setStrokeWidth(1);
            // The path is drawn in a 100-unit space scaled by the view's current width. For
            // example, width 240 gives a scale of 2.4, so the point (100, 50) lands at (240, 120).
            // The same factor is used for both axes because the view is square.
            float scaleW = ((float) Math.round(getWidth())) / 100;

            c.scale(scaleW, scaleW);

            Path path = new Path();
            //(x, y): Coordinates of the path, where x determines the horizontal position with the boundary of the view being 100, y determines the vertical position:
            //(50, 0): Top of the image
            //(0, 50): Left side of the image
            //(50, 100): Bottom of the image
            //(100, 50): Right side of the image
            path.moveTo(50.0f, 0.0f);
            // The curve runs from the top midpoint through the left, bottom and right midpoints
            // and back to the top, with a rounded corner between each pair of midpoints.
            path.cubicTo(32.66391f, 2.1230589e-15f,
                    27.841715f, 1.264252f,
                    27.841715f, 1.264252f);
            path.cubicTo(14.674299f, 2.775164f,
                    2.6541452f, 14.666095f,
                    1.264252f, 27.841715f);
            path.cubicTo(1.264252f, 27.841715f,
                    1.1725517e-15f, 32.66391f,
                    1.110223e-16f, 50.0f);
            path.cubicTo(4.440892e-16f, 67.33609f,
                    1.264252f, 72.15829f,
                    1.264252f, 72.15829f);
            path.lineTo(1.264252f, 72.15829f);
            path.cubicTo(2.775164f, 85.3257f,
                    14.666095f, 97.345856f,
                    27.841715f, 98.73575f);
            path.cubicTo(27.841715f, 98.73575f,
                    32.66391f, 100.0f,
                    50.0f, 100.0f);
            path.cubicTo(67.33609f, 100.0f,
                    72.15829f, 98.73575f,
                    72.15829f, 98.73575f);
            path.cubicTo(85.3257f, 97.22484f,
                    97.345856f, 85.33391f,
                    98.73575f, 72.15829f);
            path.cubicTo(98.73575f, 72.15829f,
                    100.0f, 67.33609f,
                    100.0f, 50.0f);
            path.cubicTo(100.0f, 32.66391f,
                    98.73575f, 27.841715f,
                    98.73575f, 27.841715f);
            path.cubicTo(97.22484f, 14.674299f,
                    85.33391f, 2.6541452f,
                    72.15829f, 1.264252f);
            path.cubicTo(72.15829f, 1.264252f,
                    67.33609f, 0.0f,
                    50.0f, 0.0f);
            path.close();
            c.drawPath(path, mFillPaint);
            c.restore();
            // Assigned to the static field, so every instance draws this bitmap from now on.
            mDrawable = new BitmapDrawable(squirle);
        } catch (IllegalArgumentException e) {
            // createBitmap throws this exception for a zero or negative size.
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero-size layout is skipped, because no bitmap can be created for it.
        if ((w <= 0) | (h <= 0)) {
            return;
        }

        // The shape is rebuilt when the size differs from the last one built. For example, views
        // at 120 and then one at 150 cause a rebuild, which replaces the shared drawable for all
        // of them.
        boolean isCreateDrawable = (mWidth != w) || (mHeight != h);

        if (isCreateDrawable || (mDrawable == null)) {
            initialize(w, h);
            mWidth = w;
            mHeight = h;
        }

        // Bounds are set on the shared drawable whenever any instance is resized.
        mDrawable.setBounds(0, 0, w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setIsShowAdIcon(boolean isShowAdIcon) {
        mIsShowAdIcon = isShowAdIcon;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions makes the measured height equal the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setImageURL(String url, final int defaultResId) {
        // An empty URL is ignored, and the current image and mImageUrl stay as they are.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mImageUrl = url;

        LoadContext<Bitmap> loadContext = new LoadContext<Bitmap>(url);

        ImageLoader.getInstance(getContext()).load(loadContext,
                new LoadListener<Bitmap>() {


                    @Override
                    public void onLoadSuccess(LoadContext<Bitmap> loadContext) {

                        final Bitmap bmp = loadContext.getResult();
                        final String loadedUrl = loadContext.getUrl();

                        // A bitmap is used only if it is non-null and holds more than one byte;
                        // otherwise the default resource is shown.
                        if (bmp != null && bmp.getByteCount() > 1) {

                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If the view was bound to another URL before this load
                                    // finished, the result is dropped.
                                    if (TextUtils.equals(loadedUrl, mImageUrl)) {
                                        setImageBitmap(bmp);
                                    }
                                }
                            });

                        } else {

                            ThreadUtils.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (TextUtils.equals(loadedUrl, mImageUrl)) {
                                        setImageResource(defaultResId);
                                    }

                                }
                            });

                        }
                    }

                    @Override
                    public void onLoadFail(LoadContext<Bitmap> loadContext, Exception exception) {

                        Logger.logFormat(TAG, "setImageURL onLoadFail url:%s, exception:%s",
                                loadContext.getUrl(), exception.toString());

                        final String loadedUrl = loadContext.getUrl();
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (TextUtils.equals(loadedUrl, mImageUrl)) {
                                    setImageResource(defaultResId);
                                }
                            }
                        });

                        exception.printStackTrace();

                    }
                });

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending load for the current URL is cancelled. mImageUrl is cleared only when the
        // shown drawable is a BitmapDrawable with no bitmap, after which no later callback matches
        // it.
        if (!TextUtils.isEmpty(mImageUrl)) {

            ImageLoader.getInstance(mContext).cancel(mImageUrl);

            if (getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) getDrawable()).getBitmap() == null) {

                mImageUrl = "";
            }

        }

    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {

        // Lifting the finger clears the view's pressed state before the event is dispatched.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            //finalize change color
            setPressed(false);
        }

        return super.onFilterTouchEventForSecurity(event);
    }

    @Override
    public boolean performLongClick() {
        //when long click, not need change color
        setPressed(false);
        return super.performLongClick();
    }


    /**
     * The filter's presence on mFillPaint is what onDraw reads as the pressed state.
     * postInvalidate lets this be called from any thread.
     */
    public void setMyPressed(boolean bPressed) {
        if (bPressed) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.rgb(0x99, 0x99, 0x99), PorterDuff.Mode.MULTIPLY);
            mFillPaint.setColorFilter(filter);
        } else {
            mFillPaint.setColorFilter(null);
        }
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down darkens the shape, and up or cancel restores it. The event still goes to super, so
        // click handling is unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setMyPressed(true);
                break;
            case MotionEvent.ACTION_UP:
                setMyPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                setMyPressed(false);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // SRC_IN keeps the shape's alpha and replaces its colour with mColor, darkened while
        // pressed.
        int color = mColor;
        if (mFillPaint.getColorFilter() != null) {
            // Each colour channel is scaled by 0x99/0xFF and alpha is kept. For example, a channel
            // of 0xFF becomes 0x99, and 0x80 becomes 76.
            color = Color.argb(Color.alpha(mColor), Color.red(mColor) * 0x99 / 0xFF,
                    Color.green(mColor) * 0x99 / 0xFF, Color.blue(mColor) * 0x99 / 0xFF);
        }
        // The filter is set on the shared drawable before every draw, so each instance draws it in
        // its own colour.
        mDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mDrawable.draw(canvas);

        Drawable drawable = getDrawable();
        if (null != drawable) {
            int width = getWidth();
            int height = getHeight();
            // The image is inset by a tenth on each side. For example, width 100 gives bounds (10,
            // 10, 90, 90), an 80% area in the centre.
            int left = width / 10;
            drawable.setBounds(left, left, width * 4 / 5 + left,
                    height * 4 / 5 + left);
            if (mIsShowAdIcon && mBitmap != null) {
                // For width 90 the label rect is (60, 0, 90, 30). The label is drawn first, so the
                // image covers it where the two overlap.
                mDestRect.set(getWidth() * 2 / 3, 0, getWidth(),
                        getHeight() / 3);
                canvas.drawBitmap(mBitmap, null, mDestRect, null);
                drawable.draw(canvas);
            } else {
                drawable.draw(canvas);
            }
        }
    }
    @Override
    public void setBackgroundColor(int mColor) {
        this.mColor = mColor;
    }
}

/*
 * Lays out four image children for a bookmark animation: a screenshot is cut into a left and a
 * right half shown side by side, with two further images stacked in a centred column over them.
 * setupBookmarkImage supplies the halves, sets each child's pivot and works out translation
 * offsets; onLayout places the children and sets the pivots again from their final sizes. The
 * children are drawn with the two halves swapped, and the half bitmaps are recycled when the view
 * leaves its window.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.galvano.browser.utils.Logger;

import org.chromium.base.ApiCompatibilityUtils;

/**
 * 添加书签动画
 * */
public class BookMarkAnimationView extends ViewGroup {
    public interface BookMarkAnimationViewListener {
    }

    private static final String TAG = "BookMarkAnimationView";
    private ImageView leftHalfView;
    private ImageView rightHalfView;
    private ImageView bottomView;
    private ImageView buttonView;
    private int translationX = 0, translationY = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private BookMarkAnimationViewListener listener;
    private LinearInterpolator interpolator = new LinearInterpolator();
    private int topOffset;
    private float density = 1;

    public BookMarkAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        leftHalfView = new ImageView(context);
        rightHalfView = new ImageView(context);
        bottomView = new ImageView(context);
        buttonView = new ImageView(context);
        // Children are added in this order, giving the indices 0 to 3 that getChildDrawingOrder
        // relies on.
        addView(leftHalfView);
        addView(rightHalfView);
        addView(bottomView);
        addView(buttonView);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setupBookmarkImage(Bitmap screenShot) {
        int width = screenShot.getWidth();
        int height = screenShot.getHeight();
        imageWidth = width;
        imageHeight = height;
        try {
            // Both halves are width / 2 wide, so an odd width drops the last column: width 101
            // gives halves starting at x 0 and x 50, each 50 wide.
            leftBitmap = Bitmap.createBitmap(screenShot, 0, 0, width / 2, height);
            rightBitmap = Bitmap.createBitmap(screenShot, width / 2, 0, width / 2, height);
            ApiCompatibilityUtils.setBackgroundForView(leftHalfView, new BitmapDrawable(leftBitmap));
            ApiCompatibilityUtils.setBackgroundForView(rightHalfView, new BitmapDrawable(rightBitmap));
        } catch (Throwable e) {
            // If the halves can't be made, both sides show plain gray instead.
            leftHalfView.setBackgroundColor(Color.GRAY);
            rightHalfView.setBackgroundColor(Color.GRAY);
        }
        // The screenshot is recycled once the halves are cut from it, so it must not be used after
        // this call.
        if (screenShot != null && !screenShot.isRecycled()) {
            screenShot.recycle();
        }
        setPivots(width, height);
        computeTranslations(width, height);
    }

    private void setPivots(int width, int height) {
        // Pivots come from the children's current sizes, not the parameters; before the first
        // layout these are zero, which is why onLayout sets them again. The halves pivot on their
        // shared middle edge, and bottomView and buttonView pivot on the line where they meet.
        leftHalfView.setPivotX(leftHalfView.getWidth());
        leftHalfView.setPivotY(leftHalfView.getHeight() / 2);
        rightHalfView.setPivotX(0);
        rightHalfView.setPivotY(rightHalfView.getHeight() / 2);
        bottomView.setPivotX(bottomView.getWidth() / 2);
        bottomView.setPivotY(bottomView.getHeight());
        buttonView.setPivotX(buttonView.getWidth() / 2);
        buttonView.setPivotY(0);
    }

    private void computeTranslations(int width, int height) {
        // The division runs before the scale, in integers: width 400 gives -400 / 4 = -100, times
        // 0.7 is -70; height 800 gives 200 × 0.7 = 140.
        translationX = (int) (-width / 4 * 0.7f);
        translationY = (int) (height / 4 * 0.7f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The halves are recycled here, so after detaching, setupBookmarkImage has to run again
        // before they can be drawn.
        if (leftBitmap != null && !leftBitmap.isRecycled()) {
            leftBitmap.recycle();
        }
        if (rightBitmap != null && !rightBitmap.isRecycled()) {
            rightBitmap.recycle();
        }
    }

    public void setButtonLoc(ButtonLocation loc) {
        // Translation shifts the button image from its laid-out spot without a new layout pass.
        buttonView.setTranslationX(loc.x);
        buttonView.setTranslationY(loc.y);
        Logger.debug(TAG, "button x " + loc.x + " button y " + loc.y);
    }


    /**
     * register animation listener
     * @param l: listener
     */
    public void setBookMarkAnimationViewListener(BookMarkAnimationViewListener l) {
        listener = l;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Works in local coordinates. Example with width 400, height 600 and topOffset 100: halfW
        // 200 and buttonSize 250; the halves span x 0–200 and 200–400 from y 100 to 600, and the
        // centred column runs x 100–300 with bottomView at y 100–350 and buttonView at y 350–600.
        int width = r - l;
        int height = b - t;
        l = 0;
        t = 0;
        r = width;
        b = height;
        int halfW = width / 2;
        int buttonSize = (height - topOffset) / 2;
        t += topOffset;
        leftHalfView.layout(l, t, l + halfW, b);
        rightHalfView.layout(l + halfW, t, r, b);
        int starLeft = l + (width - halfW) / 2;
        int starRight = starLeft + halfW;
        bottomView.layout(starLeft, t, starRight, t + buttonSize);
        buttonView.layout(starLeft, t + buttonSize, starRight, t + buttonSize * 2);
        setPivots(width, height);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        // Swaps the first two children, so the right half is drawn before the left half and the
        // left half appears on top where they overlap; the other children keep their order.
        int order = drawingPosition;
        if (drawingPosition == 0) {
            order = 1;
        } else if (drawingPosition == 1) {
            order = 0;
        }
        return order;
    }
}

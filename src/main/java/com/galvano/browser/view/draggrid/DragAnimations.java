package com.galvano.browser.view.draggrid;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * Animations of the drag grid: the endless shake of the cells in edit mode and the alpha fade of a
 * cell.
 */
class DragAnimations {
    private static final long SHAKE_DURATION = 100;
    private static final float SHAKE_DEGREES = 2f;
    private static final long FADE_DURATION = 300;

    /**
     * Rocks a cell a few degrees around its centre, back and forth until it is cleared.
     */
    static Animation createShakeAnimation() {
        RotateAnimation shake = new RotateAnimation(-SHAKE_DEGREES, SHAKE_DEGREES,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shake.setDuration(SHAKE_DURATION);
        shake.setRepeatMode(Animation.REVERSE);
        shake.setRepeatCount(Animation.INFINITE);
        return shake;
    }

    /**
     * Fades the view's alpha from one value to the other; the listener hears the end or cancel.
     */
    static Animator createAlphaAnimator(View view, DragAnimatorListener listener, float from,
            float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        animator.setDuration(FADE_DURATION);
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }
}

/*
 * Drives the page-switch animations with at most one ValueAnimator at a time. Each start method
 * first prepares its views. run then animates a fraction from 0 to 1 over 250 ms, applies the
 * per-frame change through an Update, and ends with a cleanup Runnable. Starting an animation
 * cancels the one before it, and that one's finish still applies its last frame and cleanup, so
 * views never stay half-moved. Input is blocked through the Delegate from start to finish. The
 * home page changes only through the Delegate, while the web view holder is looked up in the
 * activity by id.
 */
package com.galvano.browser.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.galvano.browser.Tab;
import com.privacy.fast.xpdownloader.R;

/**
 * The page switch animations between the home page and the web page, and for opening and
 * closing a tab: the two animation views show a snapshot of the page that leaves.
 */
public class HWSwitchAnimation {
    private static final long DURATION = 250L;

    /**
     * Moves and fades the home page (alpha 0 shows it fully, 1 fades it out), and blocks input
     * while an animation runs.
     */
    public interface Delegate {
        void setHomeOffset(float offset);

        void setHomeAlpha(float alpha);

        void setHomeVisibility(int visibility);

        void setInputBlocked(boolean blocked);

        View getHomeContentView();
    }

    private final View firstView;
    private final View secondView;
    private final Delegate delegate;
    private final Activity activity;
    /**
     * The running animator, or null; each run replaces it and cancel clears it.
     */
    private ValueAnimator animator;

    public HWSwitchAnimation(View firstView, View secondView, Delegate delegate, Activity activity) {
        this.firstView = firstView;
        this.secondView = secondView;
        this.delegate = delegate;
        this.activity = activity;
    }

    public void cancel() {
        if (animator != null) {
            // On a started animator, cancel calls onAnimationCancel and then onAnimationEnd, so
            // the finish work runs right away.
            animator.cancel();
            animator = null;
        }
    }

    private View getWebViewHolder() {
        return activity.findViewById(R.id.webviewholder);
    }

    private void setWebVisible(boolean visible) {
        View holder = getWebViewHolder();
        // If the layout has no such holder, nothing changes.
        if (holder != null) {
            holder.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            // The translation is reset so a holder that was shifted earlier shows in place.
            holder.setTranslationX(0.0F);
        }
    }

    private void showSnapshot(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        }
        // These resets undo an earlier run: after startNewTab the second view stays at scale 0.8
        // and alpha 0.
        view.setTranslationX(0.0F);
        view.setAlpha(1.0F);
        view.setScaleX(1.0F);
        view.setScaleY(1.0F);
        // With a null bitmap the view stays hidden, but the animation still runs and blocks input
        // for its duration.
        view.setVisibility(bitmap == null ? View.INVISIBLE : View.VISIBLE);
    }

    private void hideSnapshot(View view) {
        view.setVisibility(View.INVISIBLE);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        }
    }

    /**
     * Runs update with the fraction 0..1 and end at the finish, with input blocked meanwhile.
     */
    private void run(final Update update, final Runnable end) {
        // Cancelling first lets the old animation finish and unblock input before this line blocks
        // it again; in the other order, the old finish would unblock input in the middle of the
        // new animation.
        cancel();
        delegate.setInputBlocked(true);
        animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                update.apply((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Guards finish, which both the cancel callback and the end callback reach when an
            // animation is cancelled.
            private boolean done;

            @Override
            public void onAnimationCancel(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            private void finish() {
                if (done) {
                    return;
                }
                done = true;
                // Forcing fraction 1 puts the views at their end state even after a cancel, so a
                // snapshot cancelled halfway still ends fully slid out.
                update.apply(1.0F);
                end.run();
                // Input is unblocked only after the cleanup has run.
                delegate.setInputBlocked(false);
            }
        });
        animator.start();
    }

    private interface Update {
        void apply(float fraction);
    }

    /**
     * The snapshot of the closed page slides out to the right.
     */
    public void startCloseTab(Bitmap bitmap) {
        showSnapshot(firstView, bitmap);
        // The width is read once at the start; an unlaid view has width 0 and does not move. With
        // width 1080, fraction 0.5 gives 540.
        final float width = firstView.getWidth();
        run(new Update() {
            @Override
            public void apply(float fraction) {
                firstView.setTranslationX(width * fraction);
            }
        }, new Runnable() {
            @Override
            public void run() {
                hideSnapshot(firstView);
            }
        });
    }

    /**
     * The snapshot of the page left behind shrinks and fades away.
     */
    public void startNewTab(Bitmap bitmap) {
        showSnapshot(secondView, bitmap);
        run(new Update() {
            @Override
            public void apply(float fraction) {
                // The scale goes from 1 to 0.8; at fraction 0.5 it is 0.9, with alpha 0.5.
                float scale = 1.0F - 0.2F * fraction;
                secondView.setScaleX(scale);
                secondView.setScaleY(scale);
                secondView.setAlpha(1.0F - fraction);
            }
        }, new Runnable() {
            @Override
            public void run() {
                hideSnapshot(secondView);
            }
        });
    }

    /**
     * The home page slides in from the left (or the right) over the web page.
     */
    public void startToHomePage(Tab tab, boolean leftToRight) {
        View home = delegate.getHomeContentView();
        // With no home view the width is 0, so the home page shows without sliding.
        final float width = home == null ? 0.0F : home.getWidth();
        // For leftToRight with width 1000, the offset goes from -1000 through -500 at fraction 0.5
        // to 0.
        final float from = leftToRight ? -width : width;
        delegate.setHomeVisibility(View.VISIBLE);
        delegate.setHomeAlpha(0.0F);
        run(new Update() {
            @Override
            public void apply(float fraction) {
                delegate.setHomeOffset(from * (1.0F - fraction));
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The web holder is hidden only after the slide, so it stays visible under the
                // moving home page.
                setWebVisible(false);
            }
        });
    }

    public void startToWebPage(Tab tab) {
        // cancel first runs any pending cleanup (startToHomePage's cleanup hides the web), so the
        // settings below take effect after it.
        cancel();
        setWebVisible(true);
        delegate.setHomeVisibility(View.INVISIBLE);
        delegate.setHomeOffset(0.0F);
    }

    /**
     * The web page shows and the home page fades out over it; without animation it just shows.
     */
    public void startToWebPage(Tab tab, Bitmap snapshot, boolean animated) {
        cancel();
        // The web page is shown before the fade, so it shows through as the home page fades.
        setWebVisible(true);
        if (!animated) {
            startToWebPage(tab);
            return;
        }
        run(new Update() {
            @Override
            public void apply(float fraction) {
                // Alpha rises from 0 to 1, which fades the home page out.
                delegate.setHomeAlpha(fraction);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The home page is reset to hidden, unfaded and unshifted, ready for its next
                // show.
                delegate.setHomeVisibility(View.INVISIBLE);
                delegate.setHomeAlpha(0.0F);
                delegate.setHomeOffset(0.0F);
            }
        });
    }
}

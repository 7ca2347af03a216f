package com.galvano.browser.ui.animation;

import android.view.View;
import android.widget.TextView;

/**
 * Tells that a page was opened in a background tab: the inflated stub view shows for a moment
 * and fades out.
 */
public class OpenInBackgroundAnimation {
    private static final long SHOW_TIME = 1000L;
    private static final long FADE_TIME = 300L;

    private final View view;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            view.animate().alpha(0.0F).setDuration(FADE_TIME).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                }
            });
        }
    };

    public OpenInBackgroundAnimation(View view) {
        this.view = view;
    }

    /**
     * @param text the text to show, or null for the view's own
     */
    public void show(View anchor, String text) {
        if (text != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        view.removeCallbacks(hideRunnable);
        view.animate().cancel();
        view.setAlpha(1.0F);
        view.setVisibility(View.VISIBLE);
        view.postDelayed(hideRunnable, SHOW_TIME);
    }
}

/*
 * A bottom bar built in code. The widest constructor adds one full-width Button, the two shorter
 * constructors chain to it, and the bar itself listens to the button's clicks. Setters change the
 * bar's background and activated state, and the button's label and enabled state. showMenu and
 * hideMenu switch its visibility; GONE also frees the bar's layout space.
 */
package com.galvano.browser.ui.smart.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Bottom bar of an edit mode with one action button (delete). The button reports to the
 * KRootMenuListener with index 0.
 */
public class SmartPopRootMenu extends FrameLayout implements View.OnClickListener {
    private Button menuButton;
    private KRootMenuListener rootMenuListener;

    public SmartPopRootMenu(Context context) {
        this(context, null);
    }

    public SmartPopRootMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartPopRootMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        menuButton = new Button(context);
        menuButton.setOnClickListener(this);
        // The button fills the bar's width and takes the height of its own content.
        addView(menuButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRootLayoutBackground(int resId) {
        setBackgroundResource(resId);
    }

    public void setRootMenuButtonText(int resId) {
        menuButton.setText(resId);
    }

    public void setRootMenuButtonEnable(boolean enabled) {
        menuButton.setEnabled(enabled);
    }

    /**
     * Switches the bar's background to its activated state.
     */
    public void setRootLayoutActivated(boolean activated) {
        setActivated(activated);
    }

    public void setKRootMenuListener(KRootMenuListener listener) {
        rootMenuListener = listener;
    }

    public void showMenu() {
        setVisibility(View.VISIBLE);
    }

    public void hideMenu() {
        setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A click is passed on only once a listener is set; until then it is dropped.
        if (v == menuButton && rootMenuListener != null) {
            rootMenuListener.onRootMenuClick(0);
        }
    }

    public interface KRootMenuListener {
        public void onRootMenuClick(int index);
    }
}

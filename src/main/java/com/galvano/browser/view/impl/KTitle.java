/*
 * A horizontal title bar inflated from k_title_layout. Only the back button is wired here: a click
 * calls the optional back listener and then the activity's onBackPressed. The two action buttons
 * are handed out through getters, so callers set their own icons and click handlers.
 */
package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.view.IconFontTextView;

/**
 * Title bar of the toolkit screens: a back button, the title and two action buttons. Back tells
 * the listener and then acts as the activity's back key.
 */
public class KTitle extends LinearLayout implements View.OnClickListener {

    public interface OnClickBackListener {
        void onClickBack();
    }

    private TextView backButton;
    private TextView nameText;
    private IconFontTextView actionEdit;
    private IconFontTextView actionRight;
    private OnClickBackListener onClickBackListener;

    public KTitle(Context context) {
        this(context, null);
    }

    public KTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Inflating with this as the root attaches the layout's views to the bar itself, so the
        // findViewById calls below search only this bar.
        inflate(context, R.layout.k_title_layout, this);
        backButton = (TextView) findViewById(R.id.back);
        nameText = (TextView) findViewById(R.id.name);
        actionEdit = (IconFontTextView) findViewById(R.id.action_edit);
        actionRight = (IconFontTextView) findViewById(R.id.action_right);
        // Only back is handled by onClick; the action buttons get no listener here.
        backButton.setOnClickListener(this);
    }

    public void setTitle(String title) {
        nameText.setText(title);
    }

    public IconFontTextView getActionEdit() {
        return actionEdit;
    }

    public IconFontTextView getActionRight() {
        return actionRight;
    }

    public void setOnClickBack(OnClickBackListener listener) {
        onClickBackListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener runs first, while the activity is still in place, and it cannot stop the
        // back action that follows.
        if (onClickBackListener != null) {
            onClickBackListener.onClickBack();
        }
        // When the bar sits in a context that is not an Activity, such as a wrapped context, only
        // the listener runs.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        }
    }
}

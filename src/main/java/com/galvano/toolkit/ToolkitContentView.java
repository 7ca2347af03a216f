package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A page of ToolkitActivity, inflated as the root of its layout. The host calls setTitle(activity)
 * first, then setUp(), and forwards the activity's events to the page on top.
 */
public class ToolkitContentView extends FrameLayout {

    protected Context mContext;
    /**
     * Request code of this page, set by the page itself.
     */
    protected int requestCode;
    /**
     * Id of the page currently shown inside this page, set by the page itself.
     */
    protected int currentFragment;

    public ToolkitContentView(Context context) {
        super(context);
        mContext = context;
    }

    public ToolkitContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ToolkitContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setTitle(Activity activity) {
    }

    public void setUp() {
    }

    public void refreshViews() {
    }

    public void loadSettings() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
        onResumeView();
    }

    public void onPause() {
        onPauseView();
    }

    /**
     * The page is shown again: after the activity restarts or when the page above it is closed.
     */
    public void onRestart() {
        onShow();
    }

    public void onHide() {
    }

    public void onShow() {
        onShown();
    }

    protected void onShown() {
        onResumeReport();
    }

    public void onDestroy() {
        onDestroyView();
    }

    /**
     * Returns true when the page handled back itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    public boolean onBackPressed2() {
        return false;
    }

    public void onReleaseViews() {
    }

    public void clearBrowsingData() {
    }

    public void resetAppState() {
    }

    public void onResumeReport() {
    }

    /**
     * Called on the page below when the page above it is closed.
     */
    public void onViewReturned() {
    }

    public void onResumeView() {
    }

    public void onPauseView() {
    }

    public void onDestroyView() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void setCurrentFragment(int fragment) {
        currentFragment = fragment;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Sets the alpha of the hosting activity's window, 0 being fully transparent.
     */
    public void setWindowTransparent(float alpha) {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.alpha = alpha;
            activity.getWindow().setAttributes(params);
        }
    }
}

/*
 * Dialog that shows a given content view and sizes its window to the screen width minus a
 * horizontal margin on each side. show is skipped unless the context is an Activity that is not
 * finishing, unless forceShow is set. Exceptions thrown by show and dismiss are swallowed.
 */
package com.galvano.browser.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galvano.browser.utils.DimenUtil;

public class ShowDialog extends Dialog {
    private int horizontalMargin;
    private Context context;
    private Window window;

    private View contentView;

    private boolean cancelOnTouchOutside;

    private boolean forceShow;

    /**
     * Does nothing until onCreate has set window. A height of 0 or less keeps the window's current
     * height, so only the width changes.
     */
    public void setWindowSize(int width, int height){
        if (window != null) {
            WindowManager.LayoutParams lParams = window.getAttributes();
            lParams.width = width;
            if (height > 0){
                lParams.height = height;
            }
            window.setAttributes(lParams);
        }
    }


    protected ShowDialog(Context context, View contentView){
        super(context);
        this.context = context;
        this.contentView = contentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        window = getWindow();
        try{
            // horizontalMargin is in dp and is subtracted once per side; e.g. a 1080 px screen
            // with a margin that converts to 48 px gives a width of 984 px.
            setWindowSize(DimenUtil.getScreenWidth(context) - DimenUtil.dpToPx(context,horizontalMargin) * 2,0);
        }
        catch(Exception e){
        }

        // While cancelOnTouchOutside is false, taps outside the window do not cancel the dialog.
        if (!cancelOnTouchOutside) {
            setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void show() {
        if (!forceShow) {
            if (!isContextAlive()) {
                return;
            }
        }

        try {
            super.show();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            // ignored
        }
    }

    private boolean isContextAlive() {
        // Any context that is not an Activity, null included, counts as not alive.
        if (context != null && context instanceof Activity) {
            return !((Activity) context).isFinishing();
        }

        return false;
    }
}

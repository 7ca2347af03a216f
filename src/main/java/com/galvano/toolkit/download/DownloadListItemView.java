/*
 * A download list row that implements Checkable by delegating to a child CheckBox. It also holds
 * the download id, file name and MIME type bound through setData. A tap that starts and ends
 * inside a strip along the row's leading edge toggles the box; any other touch gets the default
 * RelativeLayout handling. The CheckBox is found in onFinishInflate, so the row must be inflated
 * from a layout containing R.id.check_box before setData or any Checkable method is called.
 */
package com.galvano.toolkit.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.privacy.fast.xpdownloader.R;

public class DownloadListItemView extends RelativeLayout implements Checkable {
    private CheckBox checkBox;
    /**
     * Shared by all rows. It holds -1 until the first construction reads the dimension resource,
     * and later rows reuse that pixel width.
     */
    private static float checkmarkArea = -1;
    private boolean pressed = false;
    private long downloadId;
    private String mimeType;
    private String fileName;

    public DownloadListItemView(Context context) {
        super(context);
        initCheckmarkArea();
    }

    public DownloadListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCheckmarkArea();
    }

    public DownloadListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCheckmarkArea();
    }

    private void initCheckmarkArea() {
        if (checkmarkArea == -1) {
            checkmarkArea = getResources().getDimensionPixelSize(R.dimen.checkmark_area);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkBox = (CheckBox) findViewById(R.id.check_box);
    }

    public void setData(long id, String fileName, String mimeType, boolean isChecked) {
        downloadId = id;
        this.fileName = fileName;
        this.mimeType = mimeType;
        setChecked(isChecked);
    }

    /**
     * The strip mirrors with layout direction: with width 1000 and area 100, an RTL row accepts x
     * above 900 and an LTR row accepts x below 100.
     */
    private boolean isInCheckmarkArea(MotionEvent event) {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            return (event.getX() > (getWidth() - checkmarkArea));
        } else {
            return (event.getX() < checkmarkArea);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (isInCheckmarkArea(event)) {
                // Remembers that the press began in the strip, so a drag that starts elsewhere and
                // ends in it does not toggle.
                pressed = true;
                handled = true;
            }
            break;

        case MotionEvent.ACTION_UP:
            if (pressed && isInCheckmarkArea(event)) {
                toggle();
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                handled = true;
            }
            // Cleared on every UP and CANCEL, so a press never carries over to the next gesture.
            pressed = false;
            break;

        case MotionEvent.ACTION_CANCEL:
            pressed = false;
            break;
        }

        // Touches this row consumed trigger a redraw and never reach super; all others keep the
        // normal row click and long-press behavior.
        if (handled) {
            postInvalidate();
        } else {
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void toggle() {
        checkBox.toggle();
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDownloadId() {
        return downloadId;
    }
}

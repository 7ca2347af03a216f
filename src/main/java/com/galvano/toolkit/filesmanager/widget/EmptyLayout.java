/*
 * Shows one of three states for a list area: hidden, a loading spinner, or an icon with a message
 * saying there is nothing to show. The state lives in emptyStatus, and each change goes through
 * refreshView, which sets the root and child visibilities to match. The view is already in the
 * loading state when it is inflated. The empty-state icon and text are resource ids that can be
 * swapped, but new ones only appear on the next refreshView.
 */
package com.galvano.toolkit.filesmanager.widget;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.view.IconFontTextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class EmptyLayout extends LinearLayout {
    /**
     * The IntDef lists the same three codes as the private constants below, so callers outside the
     * class must pass the literal values.
     */
    @IntDef({1001, 1002, 1003})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EmptyStatus {
    }

    private static final int EMPTY_GONE = 1001;
    private static final int EMPTY_LOADING = 1002;
    private static final int EMPTY_NOINFOS = 1003;

    private ContentLoadingProgressBar loadingBar;
    private IconFontTextView emptyIcon;
    private TextView emptyDesc;

    @EmptyStatus
    private int emptyStatus = EMPTY_LOADING;

    private int noFilesTextResId = R.string.s_empty_content_text;
    private int noFilesIconResId = R.string.iconfont_download_file_icon;

    public EmptyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        initView(context);
    }

    public EmptyLayout(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        inflate(context, R.layout.layout_empty_loading, this);
        loadingBar = (ContentLoadingProgressBar) findViewById(R.id.loading_bar);
        emptyIcon = (IconFontTextView) findViewById(R.id.empty_icon);
        emptyDesc = (TextView) findViewById(R.id.empty_desc);
        refreshView();
    }

    /**
     * Any int is stored. A value outside 1001–1003 falls into the default branch and leaves every
     * visibility as it was.
     */
    public void setEmptyStatus(int status) {
        this.emptyStatus = status;
        refreshView();
    }

    @EmptyStatus
    public int getEmptyStatus() {
        return emptyStatus;
    }

    private void refreshView() {
        switch (emptyStatus) {
            case EMPTY_GONE:
                setVisibility(GONE);
                break;
            case EMPTY_LOADING:
                setVisibility(VISIBLE);
                emptyIcon.setVisibility(GONE);
                emptyDesc.setVisibility(GONE);
                loadingBar.setVisibility(VISIBLE);
                break;
            case EMPTY_NOINFOS:
                setVisibility(VISIBLE);
                loadingBar.setVisibility(GONE);
                emptyIcon.setVisibility(VISIBLE);
                emptyDesc.setVisibility(VISIBLE);
                // Both fields are string resource ids; the icon id names a string holding the
                // glyph for the icon font.
                emptyIcon.setText(noFilesIconResId);
                emptyDesc.setText(noFilesTextResId);
                break;
            default:
                break;
        }
    }

    public void hide() {
        emptyStatus = EMPTY_GONE;
        refreshView();
    }

    /**
     * Only stores the ids. Calling setEmptyStatus(1003) afterwards shows them if the view is
     * already in the empty state.
     */
    public void setNoFilesResId(int textResId, int iconResId) {
        this.noFilesTextResId = textResId;
        this.noFilesIconResId = iconResId;
    }

    /**
     * Changes only the icon; the message keeps its current resource.
     */
    public void setNoFilesResId(int iconResId) {
        this.noFilesIconResId = iconResId;
    }

}

package com.galvano.browser.content.widget.infobar;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * A bar shown over a tab's page in one of its InfoBarContainers. Subclasses build the view.
 */
public abstract class InfoBar {

    public enum InfoBarType {
        Common, QueryLocation
    }

    /**
     * A container that shows one bar at a time shows the highest priority first.
     */
    public enum Priority {
        LOW, NORMAL, HIGH
    }

    protected final Context context;
    private final InfoBarType type;
    private Priority priority = Priority.NORMAL;
    private InfoBarOnShowListener onShowListener;
    private int extraId;
    private View view;
    /**
     * The container holding this bar, shown or waiting; set and cleared by the container.
     */
    InfoBarContainer container;
    private boolean showing;

    protected InfoBar(Context context, InfoBarType type) {
        this.context = context;
        this.type = type;
    }

    /**
     * The bar waiting to be shown on the activity's current tab, or null when there is none.
     */
    public static InfoBar create(Activity activity) {
        return InfoBarManager.takePending();
    }

    protected abstract View createView();

    public View getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    public InfoBarType getType() {
        return type;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setOnShowListener(InfoBarOnShowListener listener) {
        onShowListener = listener;
    }

    public int getExtraId() {
        return extraId;
    }

    public void setExtraId(int extraId) {
        this.extraId = extraId;
    }

    void onShow(InfoBarContainer container, boolean show) {
        showing = show;
        if (onShowListener != null) {
            onShowListener.onShow(this, show);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (container != null) {
            container.removeInfoBar(this);
        }
    }
}

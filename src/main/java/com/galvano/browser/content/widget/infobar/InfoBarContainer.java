package com.galvano.browser.content.widget.infobar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvano.browser.core.glue.KWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The info bars over one tab's page. It puts itself into the web view with its first bar and
 * leaves it with its last.
 */
public class InfoBarContainer extends LinearLayout {
    private final KWebView webView;
    /**
     * False: only the first bar of the highest priority is on screen, the others wait.
     */
    private final boolean showAll;
    private final List<InfoBar> infoBars = new ArrayList<InfoBar>();
    private int layoutGravity = android.view.Gravity.TOP;

    public InfoBarContainer(Context context, KWebView webView, boolean showAll) {
        super(context);
        this.webView = webView;
        this.showAll = showAll;
        setOrientation(VERTICAL);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        layoutGravity = gravity;
    }

    public List<InfoBar> getInfoBars() {
        return infoBars;
    }

    public void addInfoBar(InfoBar infoBar) {
        if (infoBar == null || infoBars.contains(infoBar)) {
            return;
        }
        infoBars.add(infoBar);
        infoBar.container = this;
        if (getParent() == null) {
            webView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, layoutGravity));
        }
        layoutBars();
    }

    public void removeInfoBar(InfoBar infoBar) {
        if (!infoBars.remove(infoBar)) {
            return;
        }
        infoBar.container = null;
        removeView(infoBar.getView());
        infoBar.onShow(this, false);
        if (infoBars.isEmpty()) {
            if (getParent() == webView) {
                webView.removeView(this);
            }
        } else {
            layoutBars();
        }
    }

    private void layoutBars() {
        InfoBar top = null;
        for (InfoBar bar : infoBars) {
            if (top == null || bar.getPriority().ordinal() > top.getPriority().ordinal()) {
                top = bar;
            }
        }
        for (InfoBar bar : infoBars) {
            boolean show = showAll || bar == top;
            View view = bar.getView();
            if (show && view.getParent() == null) {
                addView(view);
                bar.onShow(this, true);
            } else if (!show && view.getParent() == this) {
                removeView(view);
                bar.onShow(this, false);
            }
        }
    }
}

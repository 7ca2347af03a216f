/*
 * Builds a white horizontal row of text views in code: a weighted url/title label followed by
 * reload, download, tab-count and menu buttons, each handing its tap to the MainController given
 * through setMainController. The label text comes from refresh, which reads the tab controller's
 * current tab, falls back to the tab given to bindTab and then to the display url, and runs again
 * on every tab state change, tab switch, page-kind change and bindTab. showInput and collapse keep
 * popupShown in step with the input page, so dismissPopup closes only an input page that this bar
 * opened.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.Tab;
import com.privacy.fast.xpdownloader.R;

/**
 * The bar above the web page: the page's url or title (a tap opens the input page), reload, the
 * download button of the page, the tab count (the tab switcher) and the menu.
 */
public class AddressBar extends LinearLayout implements KTabController.IKTabStateChangedListener {

    /**
     * Where the input page was opened from; passed to showInput as its ordinal.
     */
    public enum InputSource {
        /**
         * Callers pass these as ordinals: CLICK_ADDRESS_BAR is 0, CLICK_WIDGET 1 and
         * SLIDEUP_HOME_KEY 2, so reordering the constants changes the integers stored in the input
         * page's bundle.
         */
        CLICK_ADDRESS_BAR,
        CLICK_WIDGET,
        SLIDEUP_HOME_KEY
    }

    /**
     * Keys of the bundle given to showSmartInputPage; HomePanel.onSearchTextChanged fills the same
     * two keys.
     */
    public static final String EXTRA_INPUT_SOURCE = "input_source";
    public static final String EXTRA_INPUT_TEXT = "input_text";

    private MainController mainController;
    private KTabController tabController;
    private Tab tab;
    /**
     * Starts as None, so until setPageKind reports HomePage the label shows the url or title
     * rather than staying empty.
     */
    private MainController.PageKind pageKind = MainController.PageKind.None;
    private final TextView urlView;
    private final TextView downloadButton;
    private final TextView tabsButton;
    private final TextView menuButton;
    /**
     * Fallback text for getUrl while the shown tab reports no url; bindTab and onTabSwitched clear
     * it so a url typed for one tab is not shown for another.
     */
    private String displayUrl;
    private boolean privateBrowsing;
    /**
     * True only from a showInput call that reached a controller until the next collapse.
     */
    private boolean popupShown;

    public AddressBar(Context context) {
        this(context, null);
    }

    public AddressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Weight 1 with width 0 gives the label all the width the wrap-content buttons leave over.
        urlView = addText(context, 1.0F);
        urlView.setSingleLine(true);
        urlView.setEllipsize(TextUtils.TruncateAt.END);
        urlView.setHint(R.string.address_bar_hint);
        urlView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInput(InputSource.CLICK_ADDRESS_BAR.ordinal());
            }
        });
        TextView reloadButton = addText(context, 0.0F);
        reloadButton.setText(R.string.address_bar_reload);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainController != null) {
                    // Every button checks for a controller because setMainController runs after
                    // construction; taps made before then are ignored.
                    mainController.executeCommand(1);
                }
            }
        });
        downloadButton = addText(context, 0.0F);
        downloadButton.setText(R.string.s_label_download);
        // Hidden until setAddressBarDownloadLayoutVisibility shows it; isDownloadLayoutShown reads
        // this same visibility.
        downloadButton.setVisibility(GONE);
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainController != null) {
                    mainController.executeCommand(21, Integer.valueOf(R.string.s_label_download));
                }
            }
        });
        tabsButton = addText(context, 0.0F);
        // Placeholder count until setTabCount writes the real one.
        tabsButton.setText("1");
        tabsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainController != null) {
                    mainController.onTabsButtonClicked();
                }
            }
        });
        menuButton = addText(context, 0.0F);
        menuButton.setText(R.string.address_bar_menu);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainController != null) {
                    mainController.executeCommand(6);
                }
            }
        });
    }

    private TextView addText(Context context, float weight) {
        TextView view = new TextView(context);
        // Eight density-independent pixels turned into pixels: at density 2.0 the padding is 16 px
        // on each side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, 0, padding, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextColor(Color.BLACK);
        // A weighted view gets width 0 so the LinearLayout shares out the free space; weight 0
        // keeps the view at its content width.
        LayoutParams params = new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, weight);
        addView(view, params);
        return view;
    }

    public void setMainController(MainController controller) {
        mainController = controller;
    }

    public void setTabControl(KTabController controller) {
        if (tabController != null) {
            // Unregisters from the old controller first so it no longer calls back into this bar.
            tabController.removeStateListener(this);
        }
        tabController = controller;
        if (controller != null) {
            controller.addStateListener(this);
        }
    }

    /**
     * Shows the url and title of this tab from now on.
     */
    public void bindTab(Tab tab) {
        this.tab = tab;
        displayUrl = null;
        refresh();
    }

    public void setPageKind(MainController.PageKind kind, boolean animate) {
        pageKind = kind;
        // Only WebPage forces the bar visible and opaque; other kinds leave visibility and alpha
        // as they were.
        if (kind == MainController.PageKind.WebPage) {
            setVisibility(VISIBLE);
            setAlpha(1.0F);
        }
        refresh();
    }

    public MainController.PageKind getPageKind() {
        return pageKind;
    }

    private Tab getShownTab() {
        // The tab controller's current tab takes precedence; the bound tab is used only when there
        // is no controller or it has no current tab.
        if (tabController != null && tabController.getCurrentTab() != null) {
            return tabController.getCurrentTab();
        }
        return tab;
    }

    private void refresh() {
        // An empty label on the home page lets the hint show instead of a url.
        if (pageKind == MainController.PageKind.HomePage) {
            urlView.setText("");
            return;
        }
        String url = getUrl();
        String title = getTitle();
        // The title wins when present; a tab with an empty title and url x shows x.
        urlView.setText(TextUtils.isEmpty(title) ? url : title);
    }

    /**
     * The url typed or loaded last: the one set by setDisplayUrl until the page reports its own.
     */
    public String getUrl() {
        Tab shown = getShownTab();
        // A home-page tab counts as having no url, so displayUrl is used instead.
        String url = shown == null || shown.isHomePage() ? null : shown.getUrl();
        if (TextUtils.isEmpty(url)) {
            url = displayUrl;
        }
        // Never null: with no tab url and no display url the result is the empty string.
        return url == null ? "" : url;
    }

    public String getTitle() {
        Tab shown = getShownTab();
        String title = shown == null || shown.isHomePage() ? null : shown.getTitle();
        return title == null ? "" : title;
    }

    public void setDisplayUrl(String url) {
        displayUrl = url;
        // Writes the label directly without refresh; the next refresh may replace it with the
        // tab's title.
        urlView.setText(url);
    }

    /**
     * Opens the input page over the browser, starting with the current url.
     */
    public void showInput(int source) {
        if (mainController == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_INPUT_SOURCE, source);
        // On the home page no text is prefilled, so the input page opens empty.
        if (pageKind != MainController.PageKind.HomePage) {
            bundle.putString(EXTRA_INPUT_TEXT, getUrl());
        }
        popupShown = true;
        mainController.showSmartInputPage(bundle);
    }

    /**
     * Closes the input page, wherever it was opened from.
     */
    public void collapse() {
        // Clears the flag and closes the input page even when something other than this bar opened
        // it.
        popupShown = false;
        if (mainController != null) {
            mainController.dismissSmartInputPage();
        }
    }

    /**
     * Closes the input page if the bar opened it.
     */
    public void dismissPopup() {
        if (popupShown) {
            collapse();
        }
    }

    public boolean isPopupShown() {
        return popupShown;
    }

    public boolean isDownloadLayoutShown() {
        return downloadButton.getVisibility() == VISIBLE;
    }

    public void setAddressBarDownloadLayoutVisibility(int visibility) {
        downloadButton.setVisibility(visibility);
    }

    public void setAddressBarDownloadButtonNightMode(boolean night) {
        // Light grey on night mode, black otherwise.
        downloadButton.setTextColor(night ? Color.LTGRAY : Color.BLACK);
    }

    public void setIsPrivateBrowsing(boolean privateBrowsing) {
        this.privateBrowsing = privateBrowsing;
        // Private browsing turns the bar dark grey with a white label; otherwise white with black.
        setBackgroundColor(privateBrowsing ? Color.DKGRAY : Color.WHITE);
        urlView.setTextColor(privateBrowsing ? Color.WHITE : Color.BLACK);
    }

    public boolean isPrivateBrowsing() {
        return privateBrowsing;
    }

    public void setTabCount(int count) {
        tabsButton.setText(String.valueOf(count));
    }

    @Override
    public void onTabStateChanged(String name, String field) {
        // Any field change of any tab redraws the whole label.
        refresh();
    }

    @Override
    public void onProgressChanged(int newProgress) {
    }

    @Override
    public void onFavIconChanged(Bitmap icon) {
    }

    @Override
    public void onTabSwitched(int position) {
        // The new tab must not inherit the previous tab's typed url.
        displayUrl = null;
        refresh();
    }
}

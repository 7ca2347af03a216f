package com.galvano.browser.view.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;

import com.galvano.browser.MainController;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.home.data.HomeIndex;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.home.view.HomeViewBase;
import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.view.impl.AddressBar;
import com.galvano.toolkit.ToolkitActivity;
import com.privacy.fast.xpdownloader.R;

import java.util.ArrayList;
import java.util.Vector;

/**
 * The home page in the home container (R.id.home): it gives the home view its data and passes
 * the home view's actions on to the controller.
 */
public class HomePanel implements HomeViewDelegate {
    private final MainController controller;
    private HomeViewBase homeView;
    private HomeIndex data;
    private Vector<BookmarkItem> bookmarks;
    private boolean active;

    public HomePanel(MainController controller) {
        this.controller = controller;
    }

    public void setHomeView(HomeViewBase view) {
        homeView = view;
        if (homeView == null) {
            return;
        }
        homeView.setDelegate(this);
        if (data != null) {
            homeView.setData(data);
        }
        if (bookmarks != null) {
            homeView.onHistoryUpdated(bookmarks);
        }
    }

    public HomeViewBase getHomeView() {
        return homeView;
    }

    /**
     * @return whether a home view took the data
     */
    public boolean onDataLoaded(HomeIndex data) {
        this.data = data;
        if (homeView == null || data == null) {
            return false;
        }
        homeView.setData(data);
        return true;
    }

    public void setBookmarks(Vector<BookmarkItem> bookmarks) {
        this.bookmarks = bookmarks;
        if (homeView != null && bookmarks != null) {
            homeView.onHistoryUpdated(bookmarks);
        }
    }

    public void refresh() {
        if (homeView != null && data != null) {
            homeView.setData(data);
        }
    }

    public void refreshLayout() {
        View content = getContentView();
        if (content != null) {
            content.requestLayout();
        }
    }

    /**
     * Leaves the grid edit mode.
     */
    public void reset() {
        if (homeView != null) {
            homeView.resetGridEditStatus();
        }
    }

    public void restoreState(Object state) {
        if (homeView != null && state != null) {
            homeView.resetState(state);
        }
    }

    public Object getState() {
        return homeView == null ? null : homeView.saveState();
    }

    public Bitmap getSnapshot() {
        return homeView == null ? null : homeView.getScreenshotWithoutScroll();
    }

    public View getContentView() {
        return controller.getBrowserRootView() == null ? null
                : controller.getBrowserRootView().findViewById(R.id.home);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (homeView != null) {
            homeView.EnterHomePage(active);
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setVisibility(int visibility) {
        View content = getContentView();
        if (content != null) {
            content.setVisibility(visibility);
        }
    }

    /**
     * How far the home page is faded out: 0 shows it fully, 1 hides it.
     */
    public void setAlpha(float alpha) {
        View content = getContentView();
        if (content != null) {
            content.setAlpha(1.0F - alpha);
        }
    }

    public void setTranslation(float translation) {
        View content = getContentView();
        if (content != null) {
            content.setTranslationX(translation);
        }
    }

    public void setTabCount(int count) {
        if (homeView != null) {
            homeView.setTabCount(count);
        }
    }

    /**
     * Dims the home page and keeps touches from it while something is shown over it.
     */
    public void setDimmed(boolean dimmed) {
        setAlpha(dimmed ? 0.5F : 0.0F);
        if (homeView != null) {
            homeView.setInterceptTouchEvent(dimmed);
        }
    }

    /**
     * The grid edit mode counts as the home page's popup.
     */
    public boolean isPopupShown() {
        return homeView != null && homeView.isGridEditStatus();
    }

    public void dismissPopup() {
        reset();
    }

    /**
     * Searches the first words of a voice search.
     */
    public void onVoiceResult(Intent intent) {
        ArrayList<String> results = intent == null ? null
                : intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results != null && !results.isEmpty()) {
            openUrl(results.get(0));
        }
    }

    public void onTabSwitcherClosed() {
        setActive(controller.isHomePage());
    }

    public void destroy() {
        if (homeView != null) {
            homeView.onDestroy();
            homeView = null;
        }
    }

    @Override
    public void openUrl(String url) {
        controller.setDisplayUrl(url);
        controller.loadUrl(new LoadRequest(url), 4, 0);
    }

    @Override
    public void setSearchBarVisible(boolean visible) {
        controller.setAddressBarVisible(visible);
    }

    /**
     * The home page's search box opens the input page with the text typed.
     */
    @Override
    public void onSearchTextChanged(String text) {
        Bundle bundle = new Bundle();
        bundle.putInt(AddressBar.EXTRA_INPUT_SOURCE, AddressBar.InputSource.CLICK_ADDRESS_BAR.ordinal());
        bundle.putString(AddressBar.EXTRA_INPUT_TEXT, text);
        controller.showSmartInputPage(bundle);
    }

    /**
     * The grid's edit mode ends through isPopupShown/dismissPopup (back key).
     */
    @Override
    public void setEditMode(boolean present) {
    }

    /**
     * The add item of the grid opens the page that adds a quick site; its result comes back
     * through MainController.forwardIntent.
     */
    @Override
    public void onItemClick(String id) {
        if (HomeSite.ADD_KIND.equals(id)) {
            ToolkitActivity.start(controller.getActivity(), 38, R.layout.quick_site_self_define);
        }
    }

    @Override
    public void onItemLongClick(String id) {
    }
}

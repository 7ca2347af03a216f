package com.galvano.browser.tabswitch;

import android.app.Activity;
import android.graphics.RectF;
import android.text.TextUtils;

import com.galvano.browser.KTabController;
import com.galvano.browser.Tab;
import com.privacy.fast.xpdownloader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The switcher's layout of the open tabs: a card per tab in two columns, the new-tab button at
 * the bottom centre and the incognito switch at the top right, and which of them a point hits.
 */
public class TabSwitchManager {
    public static final int HIT_NONE = -1;
    public static final int HIT_NEW_TAB = -2;
    public static final int HIT_INCOGNITO = -3;

    private static TabSwitchManager instance;
    private KTabController tabController;
    private Activity activity;

    public static synchronized TabSwitchManager getInstance() {
        if (instance == null) {
            instance = new TabSwitchManager();
        }
        return instance;
    }

    public void init(KTabController tabController, Activity activity) {
        this.tabController = tabController;
        this.activity = activity;
    }

    public int getTabCount() {
        return tabController == null ? 0 : tabController.getTabCount();
    }

    /**
     * The title of each tab's card: the page title, else its url, else "New tab".
     */
    public List<String> getTitles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = tabController.getTab(i);
            String title = tab == null || tab.isHomePage() ? null : tab.getTitle();
            if (TextUtils.isEmpty(title) && tab != null && !tab.isHomePage()) {
                title = tab.getUrl();
            }
            if (TextUtils.isEmpty(title)) {
                title = activity.getString(R.string.newtab);
            }
            titles.add(title);
        }
        return titles;
    }

    private static float margin(int width) {
        return width / 20f;
    }

    /**
     * Cards keep the screen's shape: on a 1000×2000 screen the margin is 50 and card 1 spans
     * 525,50 to 950,900.
     */
    public static RectF getCardRect(int index, int width, int height) {
        float margin = margin(width);
        float cardWidth = (width - 3 * margin) / 2;
        float cardHeight = cardWidth * height / width;
        float left = margin + (index % 2) * (cardWidth + margin);
        float top = margin + (index / 2) * (cardHeight + margin);
        return new RectF(left, top, left + cardWidth, top + cardHeight);
    }

    public static RectF getNewTabRect(int width, int height) {
        float size = width / 5f;
        float margin = margin(width);
        return new RectF((width - size) / 2, height - margin - size, (width + size) / 2, height - margin);
    }

    public static RectF getIncognitoRect(int width, int height) {
        float margin = margin(width);
        return new RectF(width - 4 * margin, 0, width, margin);
    }

    /**
     * The index of the card at x, y, or HIT_NEW_TAB, HIT_INCOGNITO or HIT_NONE.
     */
    public int hitTest(float x, float y, int width, int height) {
        if (getNewTabRect(width, height).contains(x, y)) {
            return HIT_NEW_TAB;
        }
        if (getIncognitoRect(width, height).contains(x, y)) {
            return HIT_INCOGNITO;
        }
        for (int i = 0; i < getTabCount(); i++) {
            if (getCardRect(i, width, height).contains(x, y)) {
                return i;
            }
        }
        return HIT_NONE;
    }
}

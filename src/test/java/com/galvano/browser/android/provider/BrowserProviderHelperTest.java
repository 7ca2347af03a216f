/*
 * Checks that clearing browsing data in a running browser removes each kind of data only when its
 * setting asks for it. The test loads a page, waits for its history row, adds a bookmark and a
 * cookie, and then clears twice with different cookie settings. The helpers read the results back:
 * the bookmarks store answers a query for one URL, and the shadows of the tabs' WebViews tell
 * whether the cache was cleared.
 */
package com.galvano.browser.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.HistoryDao;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Clearing the data of the running browser empties the history and bookmarks, the cache and the
 * cookies, each as the settings ask.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, WebHostShadows.StoppableWebView.class,
        WebHostShadows.Geolocation.class, WebHostShadows.Storage.class})
public class BrowserProviderHelperTest {

    // query fills in the item passed to it, so exists shows whether the URL is stored.
    private static boolean bookmarked(String url) {
        IBookmark.Item item = new IBookmark.Item(false);
        item.url = url;
        DataManager.getInstance().getBookmarks().query(item);
        return item.exists;
    }

    /** The web cache is one for the process: clearing it through any web view clears it. */
    private static boolean cacheCleared(KTabController tabs) {
        // Stops at the first tab whose shadow recorded clearCache and returns true; with no tabs
        // it returns false.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (shadowOf((WebView) tabs.getTab(i).getWebView().getWebView()).wasClearCacheCalled()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void clearingEmptiesHistoryBookmarksCacheAndCookiesAsAsked() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Idling a full second runs the start's delayed steps, history recording among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainController controller = activity.getMainController();
        BrowserSettings settings = BrowserSettings.getInstance();
        controller.loadUrl(new LoadRequest("http://clear.test/"), 0, 0);
        // Polls up to 100 times 50 ms apart, about 5 s, for the load's history row to be written.
        for (int i = 0; i < 100 && HistoryDao.query(activity, 10).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, HistoryDao.query(activity, 10).size());
        IBookmark.Item item = new IBookmark.Item(false);
        item.url = "http://clear.test/";
        // A bookmark for the same URL, so the clear below is seen to remove bookmarks along with
        // history.
        DataManager.getInstance().getBookmarks().add(item);
        CookieManager.getInstance().setCookie("http://clear.test/", "a=b");

        // history and cache asked for, cookies not
        settings.setClearHistoryOnExit(true);
        settings.setClearPageCache(true);
        settings.setClearCookie(false);
        controller.clearBrowsingData(false);
        assertEquals(0, HistoryDao.query(activity, 10).size());
        // The bookmark is gone even though no separate bookmark setting was set.
        assertFalse(bookmarked("http://clear.test/"));
        assertTrue(cacheCleared(controller.getTabController()));
        // With cookie clearing off, the cookie survives the first clear.
        assertEquals("a=b", CookieManager.getInstance().getCookie("http://clear.test/"));

        // Clearing again with cookies switched on removes the cookie, so getCookie returns null.
        settings.setClearCookie(true);
        controller.clearBrowsingData(false);
        assertNull(CookieManager.getInstance().getCookie("http://clear.test/"));
    }
}

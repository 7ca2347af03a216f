/*
 * Checks the bookmark star end to end on a full BrowserActivity built under Robolectric with the
 * IconDatabase and StoppableWebView shadows. A page is loaded through MainController and its start
 * is fired by hand on the WebViewClient. The star is then toggled twice through FavoritesFactory.
 * After each toggle, query asks IBookmark directly, and MainController's favorite state must agree
 * with it.
 */
package com.galvano.browser.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.galvano.browser.MainController;
import com.galvano.browser.Tab;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.FavoritesFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmark star of the running browser: a page bookmarked is found by the bookmark query, and the
 * star shows and toggles it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, WebHostShadows.StoppableWebView.class})
public class BookmarkDaoTest {

    // Collects every exists flag the listener receives while query runs, so the result "[true]"
    // means exactly one answer, delivered before query returned. The listener is removed
    // afterwards so that it sees no later answers.
    private static List<Boolean> query(String url) {
        final List<Boolean> answers = new ArrayList<Boolean>();
        IBookmark bookmarks = DataManager.getInstance().getBookmarks();
        IBookmark.QueryListener listener = (item, exists) -> answers.add(exists);
        bookmarks.addListener(listener);
        IBookmark.Item item = new IBookmark.Item(false);
        // Only the url is set on the probe item; the lookup is expected to go by it.
        item.url = url;
        bookmarks.query(item);
        bookmarks.removeListener(listener);
        return answers;
    }

    @Test
    public void theStarAddsTheBookmarkTheQueryFindsItAndTheStarRemovesIt() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        MainController controller = activity.getMainController();
        String url = "http://star.test/";
        Tab tab = controller.loadUrl(new LoadRequest(url), 0, 0);
        WebView view = (WebView) tab.getWebView().getWebView();
        // The shadow WebView loads nothing, so the page start the controller reacts to is fired
        // here by hand with the same url.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        // Runs the work posted to the main looper, so the controller's favorite state is settled
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.isFavorite());

        // the menu's star
        FavoritesFactory.get(activity).toggleFavorite();
        // After one toggle the query must give exactly one answer, true.
        assertEquals("[true]", query(url).toString());
        assertTrue(controller.isFavorite());
        // the star of the page when it is shown again
        assertTrue(controller.updateFavoriteState(url));

        FavoritesFactory.get(activity).toggleFavorite();
        // The second toggle removes the bookmark again: one answer, false.
        assertEquals("[false]", query(url).toString());
        assertFalse(controller.isFavorite());
    }
}

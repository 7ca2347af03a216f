/*
 * Checks the search engine choice on a started BrowserActivity. The engine popup is opened from
 * the home search box and an item is clicked. The chosen engine must then appear in
 * BrowserSettings, build the URL loaded for a web search intent, and build its suggest URL. A
 * second test stores an engine name in the preferences before starting and expects that engine
 * after the start.
 */
package com.galvano.browser.model.impl;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


/**
 * The search engines of the running browser: the list offered, the one chosen, its search URL for a
 * search and its suggest URL, and the choice kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, WebHostShadows.StoppableWebView.class})
public class SearchEngineRepositoryTest {

    private static BrowserActivity start() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The start counts as done once the home index has its sites, which are filled in after
        // setup returns.
        waitFor(() -> BrowserApp.getInstance().getHomeIndex().getSites() != null);
        return activity;
    }

    @Test
    public void theChosenEngineSearchesAndSuggests() throws Exception {
        BrowserActivity activity = start();
        MainController controller = activity.getMainController();

        // The popup is anchored on the home search box; the remaining arguments are passed as
        // given.
        ChoiceSearchEngineController.show(activity, null, activity.findViewById(R.id.home_search_box),
                0, 0, false, false, (byte) 1);
        // Robolectric records the last popup shown, and its content view is the engine list.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        // Four engines are offered, and position 1 is clicked.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 1, 0);

        // The click alone must make this the engine named in BrowserSettings.
        assertEquals("Google", BrowserSettings.getInstance().getSearchEngineName());
        // A web search intent with the query "a b" goes to the controller; running the looper lets
        // the resulting load reach the current tab.
        controller.onNewIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "a b"));
        shadowOf(Looper.getMainLooper()).idle();
        // The space in the query is encoded as "+", so "a b" becomes q=a+b in the loaded URL.
        assertEquals("https://www.google.com/search?ie=utf-8&source=android-browser&q=a+b",
                shadowOf((WebView) controller.getCurrentTab().getWebView().getWebView()).getLastLoadedUrl());
        // The suggest URL encodes the same query the same way.
        assertEquals("http://www.google.com/complete/search?output=firefox&hl=en&q=a+b",
                BrowserSettings.getInstance().getSearchEngine().buildSuggestUrl("a b"));
    }

    @Test
    public void theStoredEngineIsTheEngineAfterTheNextStart() throws Exception {
        // The name is stored under this preference key before the start, so it is what the start
        // reads.
        BrowserSettings.getInstance().setStringPreference("search_engine_name", "Bing");
        start();
        assertEquals("Bing", BrowserSettings.getInstance().getSearchEngine().getShortName());
    }
}

/*
 * Checks the geolocation info bar a tab shows when its page asks for the location. Each case
 * starts a browser, loads a page and calls the tab's WebChromeClient prompt hook with a callback
 * that records every answer. A button is then clicked on the bar in the tab's bottom container,
 * and the test checks both the bar list and the recorded answers.
 */
package com.galvano.browser.content.widget.infobar.handler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.galvano.browser.Tab;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.content.widget.infobar.InfoBarContainer;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A page asking for the location gets an info bar under it; Deny or Allow answers the page once
 * and removes the bar. A prompt the page withdraws goes without an answer, even while it waits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class})
public class GeolocationHandlerTest {

    // JUnit makes a new instance for each test, so each test starts with an empty list.
    private final List<String> answers = new ArrayList<String>();

    // Records origin, allow and retain as one string for each answer.
    private final GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
        public void invoke(String origin, boolean allow, boolean retain) {
            answers.add(origin + " " + allow + " " + retain);
        }
    };

    // Starts its own browser each time, so every call gets a new tab.
    private static Tab openMaps() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        Tab tab = activity.getMainController().loadUrl(new LoadRequest("http://maps.example.com/"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return tab;
    }

    private static WebChromeClient chromeOf(Tab tab) {
        return shadowOf((WebView) tab.getWebView().getWebView()).getWebChromeClient();
    }

    // The argument is a child index in the bar's view; the tests show 2 denies and 3 allows.
    private String answer(int button) {
        Tab tab = openMaps();
        chromeOf(tab).onGeolocationPermissionsShowPrompt("http://maps.example.com/", callback);
        InfoBarContainer bars = tab.getWebView().getBottomInfobarContainer();
        // The bar container hangs directly under the tab's view.
        assertEquals(tab.getWebView(), bars.getParent());
        ViewGroup bar = (ViewGroup) bars.getInfoBars().get(0).getView();
        ((Button) bar.getChildAt(button)).performClick();
        assertEquals(0, bars.getInfoBars().size());
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void theGeolocationBarDenies() {
        // Deny answers false, and both buttons answer with retain true.
        assertEquals("http://maps.example.com/ false true", answer(2));
    }

    @Test
    public void theGeolocationBarAllows() {
        assertEquals("http://maps.example.com/ true true", answer(3));
    }

    @Test
    public void aPromptThePageWithdrawsLeavesNoBar() {
        Tab tab = openMaps();
        chromeOf(tab).onGeolocationPermissionsShowPrompt("http://maps.example.com/", callback);
        // A second prompt arrives while the first bar is still waiting.
        chromeOf(tab).onGeolocationPermissionsShowPrompt("http://frame.example.com/", callback);
        // Withdrawing removes the bar of the later prompt without answering it, and the earlier
        // bar stays.
        chromeOf(tab).onGeolocationPermissionsHidePrompt();
        InfoBarContainer bars = tab.getWebView().getBottomInfobarContainer();
        assertEquals(1, bars.getInfoBars().size());
        ((Button) ((ViewGroup) bars.getInfoBars().get(0).getView()).getChildAt(3)).performClick();
        assertEquals(0, bars.getInfoBars().size());
        assertEquals("[http://maps.example.com/ true true]", answers.toString());
    }
}

/*
 * Starts the browser activity before each test and checks the engine data through the program's
 * own layer rather than the engine directly. A cookie set through the core's cookie manager must
 * read back unchanged and be gone once the settings clear cookies. Clearing browsing data after a
 * page load must reach both the storage and geolocation shadows, which record that they were
 * cleared in static flags.
 */
package com.galvano.browser.core.kandroidwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.MainController;
import com.galvano.browser.WebHostShadows;
import com.galvano.browser.core.apis.IKCookieManager;
import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The web engine's shared data as the browser keeps and clears it: cookies and web storage
 * (checked through the program's engine layer: its singletons outlive one test's activity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebHostShadows.IconDatabase.class, WebHostShadows.Geolocation.class,
        WebHostShadows.Storage.class})
public class WebDataTest {
    // Kept from setup so the second test loads a page and clears data through the same controller
    // the activity uses.
    private MainController controller;

    @Before
    public void startBrowser() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get().getMainController();
        // Runs the main looper's queued work so the start has settled before a test acts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cookiesAreSetAndCleared() {
        IKCookieManager cookies = BrowserApp.getInstance().getCore().getCookieManager();
        cookies.setCookie("http://example.com/", "session=42");
        assertEquals("session=42", cookies.getCookie("http://example.com/"));
        BrowserSettings.getInstance().clearCookies();
        assertNull(cookies.getCookie("http://example.com/"));
    }

    @Test
    public void clearDataClearsTheWebViewsStorage() {
        controller.loadUrl(new LoadRequest("http://example.com/"), 0, 0);
        // The flags are static and outlive earlier tests, so they are reset here; otherwise a
        // clear from before would let the asserts pass.
        WebHostShadows.storageCleared = false;
        WebHostShadows.geolocationCleared = false;
        controller.clearBrowsingData(true);
        assertTrue(WebHostShadows.storageCleared);
        assertTrue(WebHostShadows.geolocationCleared);
    }
}

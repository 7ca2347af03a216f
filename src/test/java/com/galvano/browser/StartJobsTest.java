/*
 * Drives BrowserActivity inside Robolectric from a launcher, VIEW, search or notification-bar
 * intent, then acts through MainController calls (loadUrl, executeCommand, tab methods) or clicks
 * on views found in the tree, and checks the result through Robolectric shadows: the URL the
 * current WebView last received, tab counts, home state, dialogs, popups, started activities and
 * services, and notifications. Every action is followed by idle(), because the app posts its work
 * to the main looper and nothing runs until that queue is drained. BrowserSettings, PrefsHelper
 * and TabSwitchHelper keep state across tests in the process, so the tests that change a flag
 * there put it back before they end.
 */
package com.galvano.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galvano.browser.entity.LoadRequest;
import com.galvano.browser.screen.BrowserActivity;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The jobs of the program's start, each through the program as it joins itself. The
 * WebView does not run here: the tests assert on the url that reaches it, and call its client
 * the way it would; WebHostShadows gives the icon database the host lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebHostShadows.IconDatabase.class)
public class StartJobsTest {

    private static void idle() {
        // Runs every task queued on the main looper, including tasks queued by those tasks, so the
        // asserts that follow see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the last URL the shadow recorded for the current WebView, since no page is actually
     * fetched or rendered here; returns null when there is no current WebView.
     */
    private static String lastUrl(MainController mc) {
        WebView wv = mc.getCurrentAndroidWebView();
        return wv == null ? null : shadowOf(wv).getLastLoadedUrl();
    }

    private BrowserActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the work posted during start finish.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private BrowserActivity startLauncher() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void startShowsHome() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        assertNotNull(mc);
        assertNotNull(a.findViewById(R.id.root_view));
        assertNotNull(mc.getAddressBar());
        // A fresh start has exactly one tab, and it shows the home panel.
        assertEquals(1, mc.getTabController().getTabCount());
        assertTrue(mc.isHomePage());
        assertNotNull(mc.getHomePanel());
        assertEquals(View.VISIBLE, a.findViewById(R.id.home).getVisibility());
    }

    @Test
    public void typedUrlLoads() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        idle();
        mc.loadUrl(new LoadRequest("example.com"), 4, 1);
        idle();
        assertEquals("http://example.com", lastUrl(mc));
        assertFalse(mc.isHomePage());
        assertEquals(1, mc.getTabController().getTabCount());
    }

    /**
     * Depth-first search in pre-order that returns the first view that is an instance of type,
     * checking v itself before its children; returns null when no view in the subtree matches.
     */
    private static android.view.View find(android.view.View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View r = find(g.getChildAt(i), type);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    @Test
    public void homeSearchBoxTypedUrlLoads() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        View box = a.findViewById(com.privacy.fast.xpdownloader.R.id.home_search_box);
        assertNotNull(box);
        // The click on the home search box adds a SmartAddressBarPopup to the root view, which
        // find then locates.
        box.performClick();
        idle();
        com.galvano.browser.view.impl.SmartAddressBarPopup popup = (com.galvano.browser.view.impl.SmartAddressBarPopup)
                find(mc.getBrowserRootView(), com.galvano.browser.view.impl.SmartAddressBarPopup.class);
        assertNotNull(popup);
        android.widget.EditText edit = (android.widget.EditText) find(popup, android.widget.EditText.class);
        edit.setText("example.org");
        // IME_ACTION_GO submits the text; afterwards the popup must be gone from the tree and the
        // address bar visible again.
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("http://example.org", lastUrl(mc));
        assertNull(find(mc.getBrowserRootView(), com.galvano.browser.view.impl.SmartAddressBarPopup.class));
        assertEquals(View.VISIBLE, mc.getAddressBar().getVisibility());
    }

    @Test
    public void searchTermBecomesSearchUrl() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        // Text with a space is treated as a search term; the test checks only that an http URL
        // containing the term is loaded, not which search engine builds it.
        mc.loadUrl(new LoadRequest("cheap flights"), 4, 1);
        idle();
        String url = lastUrl(mc);
        assertNotNull(url);
        assertTrue(url, url.startsWith("http"));
        assertTrue(url, url.contains("cheap"));
    }

    @Test
    public void newTabCloseSwitch() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        mc.loadUrl(new LoadRequest("http://a.example/"), 4, 1);
        idle();
        // The new tab opens on home; switching back to tab 0 must bring back its page and its last
        // loaded URL.
        mc.createNewTab(false);
        idle();
        assertEquals(2, mc.getTabController().getTabCount());
        assertTrue(mc.isHomePage());
        mc.switchTab(0);
        idle();
        assertFalse(mc.isHomePage());
        assertEquals("http://a.example/", lastUrl(mc));
        mc.closeTab(mc.getTabController().getTab(1));
        idle();
        assertEquals(1, mc.getTabController().getTabCount());
        // The incognito tab counts toward the tab controller's total, which goes from 1 to 2.
        mc.openInIncognitoTab("http://b.example/");
        idle();
        assertEquals(2, mc.getTabController().getTabCount());
        assertEquals("http://b.example/", lastUrl(mc));
    }

    @Test
    public void backForwardHome() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        mc.loadUrl(new LoadRequest("http://a.example/"), 4, 1);
        idle();
        assertFalse(mc.isHomePage());
        // The asserts fix what these command codes do: 3 leaves the page for home, 4 returns to
        // the page, and 5 goes home again.
        mc.executeCommand(3);
        idle();
        assertTrue(mc.isHomePage());
        mc.executeCommand(4);
        idle();
        assertFalse(mc.isHomePage());
        mc.executeCommand(5);
        idle();
        assertTrue(mc.isHomePage());
    }

    @Test
    public void menuNightMode() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        boolean before = com.galvano.browser.model.impl.BrowserSettings.getInstance().isNightMode();
        // Command 21 takes the id of the chosen menu item, a string or drawable resource, as its
        // argument; entering and then leaving night mode restores the setting as it was.
        mc.executeCommand(21, Integer.valueOf(R.string.night_mode));
        idle();
        assertEquals(!before, com.galvano.browser.model.impl.BrowserSettings.getInstance().isNightMode());
        mc.executeCommand(21, Integer.valueOf(R.string.exit_night_mode));
        idle();
        assertEquals(before, com.galvano.browser.model.impl.BrowserSettings.getInstance().isNightMode());
    }

    @Test
    public void viewIntentOpensUrl() {
        BrowserActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://view.example/")));
        MainController mc = a.getMainController();
        idle();
        assertEquals("http://view.example/", lastUrl(mc));
    }

    @Test
    public void searchIntentSearches() {
        org.robolectric.android.controller.ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        // newIntent hands the search intent to the running activity; the query must end up in the
        // loaded URL.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "robolectric rocks"));
        idle();
        String url = lastUrl(c.get().getMainController());
        assertNotNull(url);
        assertTrue(url, url.contains("robolectric"));
    }

    @Test
    public void backOnHomeAsksToQuit() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        // On the home page command 3 shows the quit dialog instead of navigating; its left button
        // finishes the activity.
        mc.executeCommand(3);
        idle();
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        d.getWindow().findViewById(R.id.common_dialog_left_button).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void doubleBackQuitsWithoutDialog() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        // With the quit confirmation off, the first command 3 only shows a toast and the second
        // one finishes the activity; the flag is reset at the end only if every assert before it
        // passes.
        com.galvano.browser.utils.PrefsHelper.getInstance(a).setQuitConfirmDisabled(true);
        mc.executeCommand(3);
        idle();
        assertEquals(a.getString(R.string.quit_press_back_again), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        mc.executeCommand(3);
        idle();
        assertTrue(a.isFinishing());
        com.galvano.browser.utils.PrefsHelper.getInstance(a).setQuitConfirmDisabled(false);
    }

    @Test
    public void notificationSearchShowsInput() {
        org.robolectric.android.controller.ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        c.newIntent(new Intent("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR"));
        idle();
        assertNotNull(find(c.get().getMainController().getBrowserRootView(),
                com.galvano.browser.view.impl.SmartAddressBarPopup.class));
    }

    @Test
    public void settingsMenuOpensToolkit() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        // The settings icon starts a ToolkitActivity whose content-layout extra is
        // setting_activity; a missing extra reads as 0 and fails the assert.
        mc.executeCommand(21, Integer.valueOf(R.drawable.main_page_setting_icon));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(R.layout.setting_activity, next.getIntExtra(com.galvano.toolkit.ToolkitActivity.EXTRA_CONTENT_LAYOUT, 0));
    }

    @Test
    public void shareMenuShares() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        mc.loadUrl(new LoadRequest("http://a.example/"), 4, 1);
        idle();
        mc.executeCommand(21, Integer.valueOf(R.string.share));
        // Only the next started activity is checked: the share item must start a chooser.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Intent.ACTION_CHOOSER, next.getAction());
    }

    @Test
    public void menuPopupShows() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        // Command 6 opens the menu as a popup window, which the application shadow records as its
        // latest.
        mc.executeCommand(6);
        idle();
        assertNotNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void notificationSettingsAction() {
        // This action, given at start, opens the toolkit screen with setting_pro_activity, not the
        // one the settings icon opens.
        BrowserActivity a = start(new Intent("com.galvano.browser.ACTION_SETTING_ON_NOTIFICATION_BAR"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(R.layout.setting_pro_activity, next.getIntExtra(com.galvano.toolkit.ToolkitActivity.EXTRA_CONTENT_LAYOUT, 0));
    }

    @Test
    public void bookmarkStarFullScreenDesktop() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        mc.loadUrl(new LoadRequest("http://star.example/"), 4, 1);
        idle();
        WebView wv = mc.getCurrentAndroidWebView();
        // The WebView's own callbacks are made by hand, so the page counts as loaded before the
        // bookmark state is read.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://star.example/", null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://star.example/");
        idle();
        assertFalse(mc.isFavorite());
        mc.executeCommand(21, Integer.valueOf(R.drawable.menu_icon_addbookmark));
        idle();
        assertTrue(mc.isFavorite());
        boolean fs = com.galvano.browser.model.impl.BrowserSettings.getInstance().isFullScreen();
        mc.executeCommand(21, Integer.valueOf(R.string.full_screen));
        idle();
        assertEquals(!fs, com.galvano.browser.model.impl.BrowserSettings.getInstance().isFullScreen());
        // the settings object lives on in the process: put full screen back for the other tests
        mc.executeCommand(21, Integer.valueOf(R.string.exit_full_screen));
        idle();
        assertEquals(fs, com.galvano.browser.model.impl.BrowserSettings.getInstance().isFullScreen());
        // The desktop-site item flips the tab's user-agent mode; this toggle is not reversed at
        // the end.
        boolean mobile = mc.getCurrentWebView().isMobileUserAgent();
        mc.executeCommand(21, Integer.valueOf(R.string.switch_desktop_site));
        idle();
        assertEquals(!mobile, mc.getCurrentWebView().isMobileUserAgent());
    }

    @Test
    public void copiedUrlIsOfferedForOpening() {
        BrowserActivity a = startLauncher();
        android.app.Application app = a.getApplication();
        Intent copyToOpen = null;
        // Drains every service intent started during launch and keeps the last one whose action is
        // copy-to-open.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if ("com.galvano.intent.action.copy_to_open".equals(i.getAction())) {
                copyToOpen = i;
            }
        }
        assertNotNull("the start turns copy-to-open on", copyToOpen);
        // The service must run with that intent before the clipboard changes, so that the copy
        // raises a notification.
        Robolectric.buildService(KBrowserService.class, copyToOpen).create().startCommand(0, 1);
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("link", "http://copied.example/page"));
        idle();
        android.app.Notification offered = null;
        // Matches notifications on their content text; if several match, the last one is kept.
        for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            if ("http://copied.example/page".equals(String.valueOf(shadowOf(n).getContentText()))) {
                offered = n;
            }
        }
        assertNotNull("a notification offers the copied address", offered);
        // The notification's PendingIntent must open the copied address with a VIEW intent aimed
        // at BrowserActivity.
        Intent open = shadowOf(offered.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://copied.example/page"), open.getData());
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
    }

    /**
     * A click on the one view under root that shows the string.
     */
    private static void click(View root, int text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        root.findViewsWithText(found, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Requires exactly one matching view, so a missing or repeated label fails the test
        // instead of clicking the wrong view.
        assertEquals(1, found.size());
        found.get(0).performClick();
        idle();
    }

    private MainController startOnPage() {
        MainController mc = startLauncher().getMainController();
        mc.loadUrl(new LoadRequest("http://a.example/"), 4, 1);
        idle();
        return mc;
    }

    private static View menu() {
        // Returns the content of the latest popup window, so a click must have shown the menu
        // before this is called.
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void homeMenuControlOpensMenu() {
        BrowserActivity a = startLauncher();
        assertTrue(a.getMainController().isHomePage());
        a.findViewById(R.id.home_menu).performClick();
        idle();
        android.widget.PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
    }

    @Test
    public void addressBarReloads() {
        MainController mc = startOnPage();
        click(mc.getAddressBar(), R.string.address_bar_reload);
        // The reload control must reach the WebView exactly once.
        assertEquals(1, shadowOf(mc.getCurrentAndroidWebView()).getReloadInvocations());
    }

    @Test
    public void nightModeReachesPages() {
        MainController mc = startOnPage();
        WebView first = mc.getCurrentAndroidWebView();
        click(mc.getAddressBar(), R.string.address_bar_menu);
        click(menu(), R.string.night_mode);
        // Night mode is applied by JavaScript that creates an element; leaving it runs JavaScript
        // that removes it, even in the first WebView, which is no longer current.
        assertTrue(shadowOf(first).getLastEvaluatedJavascript().contains("createElement"));
        // A second page is opened in a new WebView; its onPageFinished must inject the night style
        // too, because the mode is still on.
        mc.loadUrl(new LoadRequest("http://b.example/"), Integer.MIN_VALUE, 0);
        idle();
        WebView second = mc.getCurrentAndroidWebView();
        shadowOf(second).getWebViewClient().onPageFinished(second, "http://b.example/");
        idle();
        assertTrue(shadowOf(second).getLastEvaluatedJavascript().contains("createElement"));
        click(mc.getAddressBar(), R.string.address_bar_menu);
        click(menu(), R.string.exit_night_mode);
        assertFalse(com.galvano.browser.model.impl.BrowserSettings.getInstance().isNightMode());
        assertTrue(shadowOf(first).getLastEvaluatedJavascript().contains("removeChild"));
    }

    @Test
    public void inputPageOpensIncognitoTab() {
        BrowserActivity a = startLauncher();
        MainController mc = a.getMainController();
        a.findViewById(R.id.home_search_box).performClick();
        idle();
        View popup = find(mc.getBrowserRootView(), com.galvano.browser.view.impl.SmartAddressBarPopup.class);
        ((android.widget.EditText) find(popup, android.widget.EditText.class)).setText("example.org");
        click(popup, R.string.contextmenu_open_in_incognito_tab);
        assertEquals(2, mc.getTabController().getTabCount());
        assertTrue(mc.getTabController().getCurrentTab().isIncognito());
        assertEquals("http://example.org", lastUrl(mc));
        // Incognito mode is static in TabSwitchHelper and would leak into later tests, so it is
        // switched off here.
        com.galvano.browser.tabswitch.TabSwitchHelper.setIncognitoMode(false);
    }

    @Test
    public void menuHeaderShowsWords() {
        MainController mc = startOnPage();
        click(mc.getAddressBar(), R.string.address_bar_menu);
        // The header is the first child of the menu's content; its labels are checked by prefix,
        // in the order forward, home, star, settings.
        android.view.ViewGroup header = (android.view.ViewGroup) ((android.view.ViewGroup) menu()).getChildAt(0);
        // the star's word is Bookmark or Bookmarked, as the page is a favourite or not
        String[] words = {"Forward", "Home", "Bookmark", "Settings"};
        for (int i = 0; i < words.length; i++) {
            assertTrue(((android.widget.TextView) header.getChildAt(i)).getText().toString().startsWith(words[i]));
        }
        View forward = header.getChildAt(0);
        View home = header.getChildAt(1);
        // With no forward history the forward control is disabled and drawn more transparent than
        // the enabled home control.
        assertFalse(forward.isEnabled());
        assertTrue(home.isEnabled());
        assertTrue(forward.getAlpha() < home.getAlpha());
    }

    @Test
    public void searchNotificationHasChannel() {
        // The search notification is turned on before the start so that launch posts it under id
        // 1001; the flag is turned off again before any assert can fail.
        com.galvano.browser.model.impl.BrowserSettings.getInstance().setNotificationSearch(true);
        BrowserActivity a = startLauncher();
        android.app.NotificationManager nm = a.getSystemService(android.app.NotificationManager.class);
        android.app.Notification n = shadowOf(nm).getNotification(1001);
        com.galvano.browser.model.impl.BrowserSettings.getInstance().setNotificationSearch(false);
        assertNotNull(n);
        // The notification must name a channel, and that channel must be registered with the
        // NotificationManager.
        assertNotNull(n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }
}

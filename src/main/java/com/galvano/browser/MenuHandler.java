package com.galvano.browser;

import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.privacy.fast.xpdownloader.R;

import java.util.HashMap;

/**
 * Builds the options menu from the controller's toolbar and menu lists and the web page's context
 * menu, and turns their choices into commands.
 */
public class MenuHandler {
    private final MainController controller;
    /**
     * The link or image url the open context menu is about.
     */
    private String contextUrl;

    public MenuHandler(MainController controller) {
        this.controller = controller;
    }

    public boolean createOptionsMenu(Menu menu) {
        return prepareOptionsMenu(menu);
    }

    /**
     * The toolbar icons come first, then the menu entries; item ids are the icon and string ids
     * that MainController.onMenuItemClicked handles.
     */
    public boolean prepareOptionsMenu(Menu menu) {
        menu.clear();
        int order = 0;
        int[] icons = controller.getToolbarIcons();
        boolean[] iconStates = controller.getToolbarEnabledStates();
        for (int i = 0; i < icons.length; i++) {
            MenuItem item = menu.add(Menu.NONE, icons[i], order++, "");
            item.setIcon(icons[i]);
            item.setEnabled(iconStates[i]);
        }
        boolean isHomePage = controller.isHomePage();
        int[] items = controller.getMenuItems(isHomePage);
        boolean[] states = controller.getMenuItemEnabledStates(isHomePage);
        for (int i = 0; i < items.length; i++) {
            menu.add(Menu.NONE, items[i], order++, items[i]).setEnabled(states[i]);
        }
        return true;
    }

    public boolean optionsItemSelected(MenuItem item) {
        controller.executeCommand(21, Integer.valueOf(item.getItemId()));
        return true;
    }

    /**
     * Offers the link and image actions for a long press on the page.
     */
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        WebView webView = controller.getCurrentAndroidWebView();
        if (webView == null) {
            return;
        }
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result == null || result.getExtra() == null) {
            return;
        }
        contextUrl = result.getExtra();
        menu.setHeaderTitle(contextUrl);
        switch (result.getType()) {
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                menu.add(Menu.NONE, R.string.contextmenu_openpiclink_newtab, 0, R.string.contextmenu_openpiclink_newtab);
                menu.add(Menu.NONE, R.string.contextmenu_openpic_back, 1, R.string.contextmenu_openpic_back);
                menu.add(Menu.NONE, R.string.contextmenu_open_in_incognito_tab, 2, R.string.contextmenu_open_in_incognito_tab);
                menu.add(Menu.NONE, R.string.contextmenu_copypiclink, 3, R.string.contextmenu_copypiclink);
                menu.add(Menu.NONE, R.string.contextmenu_share, 4, R.string.contextmenu_share);
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                menu.add(Menu.NONE, R.string.contextmenu_openpiclink_newtab, 0, R.string.contextmenu_openpiclink_newtab);
                menu.add(Menu.NONE, R.string.contextmenu_openpiclink_incognito_newtab, 1, R.string.contextmenu_openpiclink_incognito_newtab);
                menu.add(Menu.NONE, R.string.contextmenu_openpiclink_incognito_back, 2, R.string.contextmenu_openpiclink_incognito_back);
                menu.add(Menu.NONE, R.string.contextmenu_copypiclink, 3, R.string.contextmenu_copypiclink);
                menu.add(Menu.NONE, R.string.s_label_download, 4, R.string.s_label_download);
                break;
            default:
                contextUrl = null;
                break;
        }
    }

    /**
     * Downloads go to command 14; the other items go to the controller's handler as message 102,
     * with the string id in arg1 and the web view the menu belongs to.
     */
    public boolean contextItemSelected(MenuItem item) {
        if (contextUrl == null) {
            return false;
        }
        if (item.getItemId() == R.string.s_label_download) {
            controller.executeCommand(14, contextUrl);
            return true;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("_web_view_", controller.getCurrentWebView());
        Message msg = controller.getHandler().obtainMessage(102, item.getItemId(), 0, data);
        msg.getData().putString("url", contextUrl);
        msg.sendToTarget();
        return true;
    }
}

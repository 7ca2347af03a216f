/*
 * Reports home grid events. The two shorter methods fill in defaults and pass everything to
 * logGridDetail, which builds and sends the event map.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;
import com.galvano.browser.home.data.HomeSite;

import java.util.HashMap;

/**
 * 首页grid排布事件
 */
public class GridStats {

    /**
     * Action-only events use position 0, so both beforemove and aftermove read 1; the name and
     * colour fields are empty and quantity is 0.
     */
    public static void logGridAction(String action) {
        logGridMove(0, action, null, 0);
    }

    public static void logGridMove(int pos, String action, HomeSite site, int quantity) {
        logGridDetail(pos, pos, action, site, quantity);
    }

    public static void logGridDetail(int prePos, int pos, String action, HomeSite site, int quantity) {
        HashMap<String, String> settings = new HashMap<String, String>();
        long curStamp = System.currentTimeMillis() / 1000;
        settings.put("action", action);
        settings.put("name", null == site ? "" : site.title);
        // Positions are zero-based in the arguments but sent one-based, so prePos 0 and pos 2
        // report beforemove 1 and aftermove 3.
        settings.put("beforemove", String.valueOf(prePos + 1));
        settings.put("aftermove", String.valueOf(pos + 1));
        settings.put("quantity", String.valueOf(quantity));
        // The site's clickCount is sent in hex, so 255 becomes ff; a null site sends an empty
        // string.
        settings.put("backcolor", null == site ? "" : Integer.toHexString(site.clickCount));
        // Milliseconds divided by 1000 give whole Unix seconds.
        settings.put("createtime", String.valueOf(curStamp));
        Analytics.report("xpbrowser_grid", settings, false);
    }
}

/*
 * Sends promotion events with a source, an action code, two empty reserved fields and a creation
 * time in seconds. logPromotion always uses source 1.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class PromotionStats {
    public static void logPromotion(byte actionCode) {
        logPromotionWithSource((byte) 1, actionCode);
    }

    public static void logPromotionWithSource(byte source, byte actionCode) {
        // Exceptions are swallowed, so a failed report never reaches the caller.
        try {
            HashMap<String, String> settings = new HashMap<String, String>();
            settings.put("source", String.valueOf(source));
            settings.put("action", String.valueOf(actionCode));
            settings.put("reserved1", "");
            settings.put("reserved2", "");
            // Milliseconds divided by 1000 truncate to whole Unix seconds.
            long curStamp = System.currentTimeMillis() / 1000;
            settings.put("createtime", String.valueOf(curStamp));
            Analytics.report("xpbrowser_promotion", settings, false);
        } catch (Exception e) {
        }
    }
}

/*
 * Sends a user-group guide event with the window type, the action and the fixed version constant,
 * each converted to a decimal string.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class UserGroupGuideStats {

    //版本号：目前为1
    private final static int VERSION = 1;

    public static void logUserGroupGuide(int windowtype, int action) {

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("windowtype", Integer.toString(windowtype));
        settings.put("action", Integer.toString(action));
        settings.put("version", Integer.toString(VERSION));

        Analytics.report("xpbrowser_usergroup_guide", settings);

    }

}

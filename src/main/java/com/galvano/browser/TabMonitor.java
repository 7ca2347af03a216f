package com.galvano.browser;

import android.app.Activity;

/**
 * Keeps the tab list and the activity of the running browser for the parts that look at the
 * open tabs.
 */
public class TabMonitor {
    private static TabMonitor instance;
    private KTabController tabController;
    private Activity activity;

    public static synchronized TabMonitor getInstance() {
        if (instance == null) {
            instance = new TabMonitor();
        }
        return instance;
    }

    public void init(KTabController controller, Activity activity) {
        this.tabController = controller;
        this.activity = activity;
    }

    public KTabController getTabController() {
        return tabController;
    }

    public Activity getActivity() {
        return activity;
    }
}

/*
 * Decides whether a saved tab snapshot should be restored, and restores it through the
 * MainController's tab controller. The state it reads lives in AppEnvironment: saved tab count,
 * saved time, save-origin flag and restore count, most of which TabCacheScheduler fills when it
 * writes snapshots. isSessionStale is the gate used by both restore and isRestoreEnabled, and it
 * resets the restore count whenever it blocks.
 */
package com.galvano.browser.core.glue;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.webdata.TabsSnapshot;

public class SessionRestorer {

    private MainController mainController;

    public SessionRestorer(MainController caller) {
        mainController = caller;
    }

    /**
     * After this, restore returns false. It is synchronized with restore, so the controller
     * is not dropped mid-restore.
     */
    public synchronized void detach() {
        mainController = null;
    }

    public synchronized boolean restore(TabsSnapshot tab) {
        // Cleared first, so isRestoreEnabled is false afterwards whatever the outcome.
        AppEnvironment.setSavedTabCount(0);

        // A null snapshot or a blocked gate also clears the saved time. This check comes before
        // the controller check, so it still runs after detach.
        if ((tab == null) || !isSessionStale(AppEnvironment.getStateSavedTime())) {
            AppEnvironment.setStateSavedTime(0L);
            return false;
        }

        if (mainController == null) {
            return false;
        }

        KTabController tabController = mainController.getTabController();
        if (tabController == null) {
            return false;
        }

        // The home page is left only when restoreFromSnapshot reports success; a failure returns
        // false without changing the page.
        boolean isSuccess = tabController.restoreFromSnapshot(tab);

        if (isSuccess) {
            // leave the home page to show the restored tab
            if (mainController.isHomePage()) {
                mainController.showWebPage();
            }
        }

        return isSuccess;
    }

    public static boolean isRestoreEnabled(boolean onlyRestoreCurrentTab) {

        if (!AppEnvironment.hasSavedSession() || AppEnvironment.getSavedTabCount() <= 0
                || !isSessionStale(AppEnvironment.getStateSavedTime())) {
            return false;
        } else if (!onlyRestoreCurrentTab) {
            final int fromFlag = AppEnvironment.getSaveFromFlag();
            // Origin flags 2 and 4 also require the restore-on-start setting; without it, the flag
            // is cleared and restore is refused. Flag 4 is the one written by TabCacheScheduler's
            // timed save.
            if ((fromFlag == 2 || fromFlag == 4)
                    && !BrowserSettings.getInstance().isRestoreTabOnStart()) {
                AppEnvironment.setSaveFromFlag(0);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    public static boolean isSessionStale(long stateSavedTime) {
        final long STALE_THRESHOLD = 60000;
        long now = System.currentTimeMillis();
        int tabs = AppEnvironment.getRestoreCount();
        // && binds tighter than ||, so this returns false when the restore count exceeds 3, or
        // exceeds 2 within 60 s of the save. Example: count 3 saved 30 s ago gives false; count 3
        // saved 2 min ago gives true; count 2 always gives true.
        if ((now - stateSavedTime <= STALE_THRESHOLD) && (tabs > 2) || (tabs > 3)) {
            AppEnvironment.setRestoreCount(0);
            return false;
        }
        return true;
    }

}

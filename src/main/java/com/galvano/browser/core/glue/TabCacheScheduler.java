/*
 * Writes snapshots of the tab controller's tabs to BitmapCache under one fixed key, and schedules
 * repeating saves while the app is in the foreground. setForeground(true) posts runScheduledSave
 * on the UI thread after delayMs; that run saves only if the tab state changed, then re-arms
 * itself. setForeground(false) sets paused, so the next run ends the chain. Each successful save
 * records the tab count and origin flag in AppEnvironment, where SessionRestorer.isRestoreEnabled
 * reads them.
 */
package com.galvano.browser.core.glue;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.KTabController;
import com.galvano.browser.StartupTasks;
import com.galvano.browser.env.AppEnvironment;
import com.galvano.browser.home.cache.BitmapCache;
import com.galvano.browser.webdata.TabsSnapshot;

import org.chromium.base.ThreadUtils;

public class TabCacheScheduler {

    /**
     * Starts at 2 minutes; reset to that after each save and doubled by backoffDelay after idle
     * runs.
     */
    private long delayMs = 2000 * 60;
    private boolean paused = false;
    private KTabController tabController = null;

    public TabCacheScheduler(KTabController activity) {
        tabController = activity;
    }

    public void snapshotTab(int fromFlag, boolean isOnUi) {
        if (tabController == null || !TabsSnapshot.isEnabled()) {
            return;
        }
        final TabsSnapshot snapshot = new TabsSnapshot();
        tabController.saveToSnapshot(snapshot);
        if (isOnUi) {
            saveTabToDisk(snapshot, fromFlag);
        } else {
            // Off the UI thread, the snapshot is taken now but written later by a task queued at
            // the front of StartupTasks; if StartupTasks is null, nothing is written.
            postSaveTab(snapshot, fromFlag);
        }
    }

    private void postSaveTab(final TabsSnapshot tab, final int fromFlag) {
        // The origin flag is cleared when the task is queued, so no origin is recorded until the
        // write succeeds.
        AppEnvironment.setSaveFromFlag(0);
        StartupTasks st = BrowserApp.getInstance().getStartupTasks();
        if (st != null) {
            st.postAtFront(new Runnable() {
                @Override
                public void run() {
                    saveTabToDisk(tab, fromFlag);
                }
            });
        }
    }

    private void saveTabToDisk(TabsSnapshot tab, int fromFlag) {
        AppEnvironment.setSaveFromFlag(0);
        // save to disk
        final String uniqueTabKey = "disk_cache_for_tabs";
        // An empty snapshot or a failed cache save leaves the tab count unchanged and the flag at
        // 0.
        if (tab != null && tab.getTabCount() > 0) {
            boolean saveImage = BitmapCache.getInstance()
                    .save(uniqueTabKey, tab);
            if (saveImage) {
                AppEnvironment.setSavedTabCount(tab.getTabCount());
                AppEnvironment.setSaveFromFlag(fromFlag);
            }
        }
    }

    public void setForeground(boolean active) {
        paused = !active;
        if (!active) {
            return;
        }

        if (TabsSnapshot.isEnabled()) {
            ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    runScheduledSave();
                }
            }, delayMs);
        }
    }

    private void runScheduledSave() {
        if (paused)
            return;

        if (tabController != null && tabController.isTabStateChanged()) {
            tabController.resetTabStateChanged();
            TabCacheScheduler saver = new TabCacheScheduler(
                    tabController);
            saver.snapshotTab(4, false);
            delayMs = 2000 * 60;
        } else {
            backoffDelay();
        }
        setForeground(true);
    }

    // doubles the delay until it reaches 16 minutes
    private void backoffDelay() {
        // Example: 2, 4, 8, then 16 minutes; at 16 minutes the check fails and the delay stays
        // there.
        if (delayMs < (1000 * 60 * 16))
            delayMs <<= 1;
    }

}

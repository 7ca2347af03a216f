/*
 * Passes each CacheEvent it receives straight to the wrapped BrowserActivity's onEventMainThread,
 * with no filtering or state.
 */
package com.galvano.browser.event;

import com.galvano.browser.screen.BrowserActivity;

/**
 * 把事件转发给BrowserActivity.
 */
public class ActivityEventRelay {
    private BrowserActivity activity;

    public ActivityEventRelay(BrowserActivity activity) {
        this.activity = activity;
    }

    public void onEventMainThread(CacheEvent event) {
        activity.onEventMainThread(event);
    }
}

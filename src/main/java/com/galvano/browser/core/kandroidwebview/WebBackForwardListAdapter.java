/*
 * Adapts the platform back/forward history list and its items to the IK interfaces. A null
 * underlying list or item is treated as empty instead of failing. Each item lookup wraps the
 * platform item in a fresh HistoryItemAdapter, so callers get a new object on every call.
 */
package com.galvano.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.galvano.browser.core.apis.IKWebBackForwardList;
import com.galvano.browser.core.apis.IKWebHistoryItem;

class WebBackForwardListAdapter implements IKWebBackForwardList {
    private WebBackForwardList webBackForwardList;

    public WebBackForwardListAdapter(WebBackForwardList wbf) {
        super();
        this.webBackForwardList = wbf;
    }

    @Override
    public int getSize() {
        // A null list reports size 0.
        return this.webBackForwardList != null ? webBackForwardList.getSize() : 0;
    }

    @Override
    public IKWebHistoryItem getCurrentItem() {
        IKWebHistoryItem item = null;
        // Null when there is no list or no current entry.
        WebHistoryItem historyItem = this.webBackForwardList != null ? webBackForwardList.getCurrentItem() : null;
        if (historyItem != null)
            item = new HistoryItemAdapter(historyItem);
        return item;
    }

    @Override
    public IKWebHistoryItem getItemAtIndex(int index) {
        IKWebHistoryItem item = null;
        // Null when there is no list or the platform list returns no item for that index.
        WebHistoryItem historyItem = this.webBackForwardList != null ? webBackForwardList.getItemAtIndex(index) : null;
        if (historyItem != null)
            item = new HistoryItemAdapter(historyItem);
        return item;
    }

    @Override
    public int getCurrentIndex() {
        // A null list reports index 0, the same value as a real list positioned on its first
        // entry, so check getSize before relying on it.
        return this.webBackForwardList != null ? webBackForwardList.getCurrentIndex() : 0;
    }

    /**
     * Every getter returns null when this wraps a null item.
     */
    private class HistoryItemAdapter implements IKWebHistoryItem {
        private WebHistoryItem historyItem;

        public HistoryItemAdapter(WebHistoryItem wbh) {
            super();
            this.historyItem = wbh;
        }

        @Override
        public Bitmap getFavicon() {
            return historyItem != null ? historyItem.getFavicon() : null;
        }

        @Override
        public String getUrl() {
            return historyItem != null ? historyItem.getUrl() : null;
        }

        @Override
        public String getTitle() {
            return historyItem != null ? historyItem.getTitle() : null;
        }

        @Override
        public String getOriginalUrl() {
            return historyItem != null ? historyItem.getOriginalUrl() : null;
        }
    }
}

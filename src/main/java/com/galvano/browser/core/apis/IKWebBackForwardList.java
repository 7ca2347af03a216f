package com.galvano.browser.core.apis;

/**
 * A class to represent a history list.
 */
public interface IKWebBackForwardList {

    /**
     * Gets the number of entries in the list.
     */
    int getSize();

    /**
     * History item at the given index from back/forward list.
     */
    IKWebHistoryItem getItemAtIndex(int index);

    /**
     * Current history item.
     */
    IKWebHistoryItem getCurrentItem();

    /**
     * The current item index.
     */
    int getCurrentIndex();
}

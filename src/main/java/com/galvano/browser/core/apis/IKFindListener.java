package com.galvano.browser.core.apis;

/**
 * The listener to notify the application when the find results are available.
 */
public interface IKFindListener {
    /**
     * Notify the host application that a find result is available.
     */
    void onFindResultReceived(int activeMatchOrdinal, int matchCount, boolean done);
}

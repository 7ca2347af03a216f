package com.galvano.browser.core.apis;

import android.graphics.Bitmap;

/**
 * A tiny class to expose the data of a history item.
 */
public interface IKWebHistoryItem {
    /**
     * Returns the title for this history item.
     * @return The title for this history item.
     */
    String getTitle();

    /**
     * Returns the url for this history item.
     * @return The url of this history item.
     */
    String getUrl();

    /**
     * Returns the favicon for the history item.
     * @return The favicon bitmap for this item.
     */
    Bitmap getFavicon();

    /**
     * Get the original url for this entry. This was the url that was initially
     * requested for this history item. Within a redirect the client may not
     * actually navigate to this url.
     */
    String getOriginalUrl();
}

/*
 * Icon store that is opened at a path, requested, released or removed per page url, then closed.
 */
package com.galvano.browser.core.apis;

public interface IKWebIconDatabase {
    interface IconListener {

    }

    void open(final String path);
    void requestIconForPageUrl(final String url);
    void close();
    void releaseIconForPageUrl(final String url);
    void removeIconForPageUrl(final String url);
}

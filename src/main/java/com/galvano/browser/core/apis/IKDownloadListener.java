package com.galvano.browser.core.apis;

/**
 * Interface definition for a callback to be invoked to indicate that
 * a download should be handled.
 */
public interface IKDownloadListener {
    /**
     * contentLength is a long, so sizes above 2 GB fit.
     */
    void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
            final String mimetype, final String filename, final long contentLength);
}

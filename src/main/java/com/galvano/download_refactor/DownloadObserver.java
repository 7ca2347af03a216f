/*
 * Declares an empty interface, with no methods for implementers to provide.
 */
package com.galvano.download_refactor;

public interface DownloadObserver {
}

package com.galvano.download_refactor;

/**
 * Thrown when a download folder can't be checked or used.
 */
public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }
}

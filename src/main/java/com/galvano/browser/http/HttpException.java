package com.galvano.browser.http;

/**
 * A failed HTTP request: no connection, a read error or a reply that could not be used.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }
}

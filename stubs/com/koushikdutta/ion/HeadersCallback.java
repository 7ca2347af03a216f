package com.koushikdutta.ion;

/**
 * Part of the small working replacement for Ion (see Ion): told the status line and headers of
 * the answer before its body.
 */
public interface HeadersCallback {
    void onHeaders(HeadersResponse headers);
}

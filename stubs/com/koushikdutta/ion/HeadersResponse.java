package com.koushikdutta.ion;

import com.koushikdutta.async.http.Headers;

/**
 * Part of the small working replacement for Ion (see Ion): the status code and headers of an
 * answer.
 */
public interface HeadersResponse {
    int code();

    Headers getHeaders();
}

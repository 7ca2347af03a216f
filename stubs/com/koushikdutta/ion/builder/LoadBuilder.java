package com.koushikdutta.ion.builder;

/**
 * Part of the small working replacement for Ion (see com.koushikdutta.ion.Ion): picks the
 * method and address of a request.
 */
public interface LoadBuilder<B> {
    B load(String method, String url);
}

package com.koushikdutta.ion.builder;

import android.os.Handler;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.HeadersCallback;

/**
 * Part of the small working replacement for Ion (see com.koushikdutta.ion.Ion): the request
 * builder, with only the calls this program makes.
 */
public interface Builders {
    interface Any {
        interface B {
            B setTimeout(int milliseconds);

            B setHeader(String name, String value);

            B onHeaders(HeadersCallback callback);

            B setHandler(Handler handler);

            Future<String> asString();
        }
    }
}

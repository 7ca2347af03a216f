/*
 * Each request really goes out on HttpURLConnection from a new thread, giving headers to onHeaders
 * and the body text to the returned future.
 */
package com.koushikdutta.ion;

import android.content.Context;
import android.os.Handler;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A small working replacement for Koushik Dutta's Ion (not served here), holding only the calls
 * this program makes: with(context).load(method, url), setTimeout, setHeader, onHeaders,
 * setHandler and asString. The request really goes out, on the JDK's HttpURLConnection on a
 * thread of its own; redirects are handed back to the caller rather than followed.
 */
public class Ion {

    public static LoadBuilder<Builders.Any.B> with(Context context) {
        return new LoadBuilder<Builders.Any.B>() {
            @Override
            public Builders.Any.B load(String method, String url) {
                return new Request(method, url);
            }
        };
    }

    static class Request implements Builders.Any.B {
        private final String method;
        private final String url;
        private final Headers headers = new Headers();
        private int timeout = 30000;
        private HeadersCallback headersCallback;
        private Handler handler;

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public Builders.Any.B setTimeout(int milliseconds) {
            timeout = milliseconds;
            return this;
        }

        @Override
        public Builders.Any.B setHeader(String name, String value) {
            headers.set(name, value);
            return this;
        }

        @Override
        public Builders.Any.B onHeaders(HeadersCallback callback) {
            headersCallback = callback;
            return this;
        }

        @Override
        public Builders.Any.B setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        @Override
        public Future<String> asString() {
            final SimpleFuture<String> future = new SimpleFuture<String>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        future.setComplete(fetch());
                    } catch (Exception e) {
                        future.setComplete(e);
                    }
                }
            }, "ion-request").start();
            return future;
        }

        private String fetch() throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod(method);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // Redirects are never followed here, so a 3xx answer comes back as is; Ion follows
                // redirects unless told not to.
                conn.setInstanceFollowRedirects(false);
                for (Map.Entry<String, List<String>> entry : headers.getMultiMap().entrySet()) {
                    for (String value : entry.getValue()) {
                        conn.addRequestProperty(entry.getKey(), value);
                    }
                }
                final int code = conn.getResponseCode();
                final Headers responseHeaders = new Headers();
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if (entry.getKey() != null) {
                        responseHeaders.addAll(entry.getKey(), entry.getValue());
                    }
                }
                if (headersCallback != null) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            headersCallback.onHeaders(new HeadersResponse() {
                                @Override
                                public int code() {
                                    return code;
                                }

                                @Override
                                public Headers getHeaders() {
                                    return responseHeaders;
                                }
                            });
                        }
                    });
                }
                if ("HEAD".equals(method)) {
                    return "";
                }
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                }
                return out.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        }

        private void deliver(Runnable runnable) {
            // With no handler set, the headers callback runs on the request thread; Ion by default
            // posts its callbacks to the main thread.
            if (handler != null) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }
    }
}

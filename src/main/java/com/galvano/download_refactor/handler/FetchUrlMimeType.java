/*
 * Resolves the MIME type, Content-Disposition and Content-Length of a URL without downloading it,
 * and reports them through a Callback. fetch starts at redirect count 0. Each attempt runs as a
 * posted task that sends a HEAD request through Ion, or GET for one fixed host, and reads only the
 * response headers. A redirect starts a fresh fetch with the count raised by one. Failures and
 * over-long redirect chains post a callback with empty strings and length -1. The instance fields
 * carry one attempt's request settings into run and the header callback.
 */
package com.galvano.download_refactor.handler;

import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.koushikdutta.async.http.Headers;
import com.koushikdutta.ion.HeadersCallback;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.galvano.browser.content.widget.filter.UrlFilter;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.FileNameUtils;
import com.galvano.download_refactor.DownloadDefaults;
import com.galvano.download_refactor.DownloadEnvironment;

import java.net.MalformedURLException;
import java.net.URL;

public class FetchUrlMimeType implements Runnable
{
    /**
     * Callback interface for notifying the caller when the mimetype and
     * Content-Disposition header are determined for a given URL.
     */
    public interface Callback {
        /**
         * On failure or a non-200 response, mimeType and contentDisposition are empty and
         * contentLength is -1. On a 200 response without a Content-Type header, mimeType arrives
         * as null.
         */
        public void onMimeTypeResolved(String url, String mimeType,
                String contentDisposition, long contentLength);
    }

    private String mUrl;
    private String mCookies;
    private String mUserAgent;
    private String mReferer;
    private Callback mCallback;
    /**
     * Number of redirects already followed to reach mUrl; 0 for the URL passed to fetch.
     */
    private int mRecursiveCount;

    /**
     * Fetch info from the given URL and wait for it to be processed by the
     * caller.
     * @param url The URL to fetch.
     * @param callback An instance of the Callback interface to be called when
     *        done.
     */
    public static void fetch(String url, String cookies, String userAgent,
            String referer, Callback callback) {
        fetchWithRedirects(url, cookies,
                userAgent, referer, callback, 0);
    }

    /**
     * Counts 0, 1 and 2 are fetched, so the original URL plus at most two redirects is tried; a
     * third redirect reports failure without sending a request.
     */
    private static void fetchWithRedirects(String url, String cookies,
            String userAgent, String referer, Callback callback, int count) {
        // Process this off the main thread.
        if (count > 2) {
            // over 2 redirections, we don't care anymore
            // send the failure callback.
            notifyFailure(url, callback);
            return;
        }

        // Every attempt, redirects included, runs as a new task posted to the executor instead of
        // on the calling thread.
        TaskExecutor.post(3,
                new FetchUrlMimeType(url, cookies, userAgent, referer,
                        callback, count));
    }

    private FetchUrlMimeType(String url, String cookies, String userAgent,
            String referer, Callback callback, int count) {
        mUrl = url;
        mCookies = cookies;
        mUserAgent = userAgent;
        mReferer = referer;
        mCallback = callback;
        mRecursiveCount = count;
    }

    @Override
    public void run()
    {
        String url = mUrl;
        try
        {
            // A malformed URL throws here, and the catch at the end of run turns that into the
            // failure callback.
            URL uri = new URL(url);
            String method = "HEAD";

            // Requests to this one host use GET; every other host gets HEAD, since only the
            // headers are read.
            if(uri.getHost().equals("mp3dl.djmaza.click")) {
                method = "GET";
            }
            // The request times out after 15000 ms.
            Builders.Any.B client = Ion.with(DownloadEnvironment.getBrowserContext())
                    .load(method, url).setTimeout(15000);
            // A null or empty agent falls back to the default; cookies are sent only when
            // non-empty, but a non-null referer is sent even when empty.
            if (mUserAgent == null || mUserAgent.equals("")) {
                client.setHeader("User-Agent", DownloadDefaults.userAgent);
            } else {
                client.setHeader("User-Agent", mUserAgent);
            }
            if (null != mCookies && mCookies.length() > 0) {
                client.setHeader("Cookie", mCookies);
            }
            if (mReferer != null) {
                client.setHeader("Referer", mReferer);
            }
            client.onHeaders(new HeadersCallback()
            {
                @Override
                public void onHeaders(HeadersResponse headersResponse) {
                    String contentType = "", contentDisposition = "";
                    Headers header = headersResponse.getHeaders();
                    // The status code picks the path: 200 reads the headers, the four redirect
                    // codes may start another fetch, and any other code falls through with empty
                    // type and disposition and length -1.
                    int response = headersResponse.code();
                    long contentLength = -1;
                    switch (response) {
                        case 200:
                            // Get the mimetype if it exists
                            contentType = header.get("Content-Type");
                            if (contentType != null) {
                                // Parameters are cut off, so "text/html; charset=utf-8" becomes
                                // "text/html".
                                int semicolonIndex = contentType.indexOf(';');
                                if (semicolonIndex != -1) {
                                    contentType = contentType.substring(0,
                                            semicolonIndex);
                                }
                            }
                            // Get the Content-Disposition info if it exists
                            contentDisposition = header
                                    .get("Content-Disposition");
                            // Get the Content-Length if available
                            String length = header.get("Content-Length");
                            if (length != null) {
                                // A non-numeric header value leaves the length unknown (-1).
                                try {
                                    contentLength = Long.parseLong(length.trim());
                                } catch (NumberFormatException e) {
                                    contentLength = -1;
                                }
                            }
                            break;
                        case 301:
                        case 302:
                        case 303:
                        case 307:
                            String location = header.get("Location");
                            try {
                                URL currentUrl = new URL(mUrl);
                                URL base = new URL(currentUrl, location);
                                String redirect = base.toString();
                                if (UrlFilter.isAllowedUrl(redirect)) {
                                    // An allowed target is fetched again with the same cookies,
                                    // agent and referer and a count one higher; this attempt
                                    // returns without calling back and leaves the result to the
                                    // new request.
                                    fetchWithRedirects(redirect, mCookies,
                                            mUserAgent, mReferer,
                                            mCallback, mRecursiveCount + 1);
                                    return;
                                }
                            } catch (MalformedURLException ex) {
                                // notify the failure
                                notifyFailure(mUrl, mCallback);
                                return;
                            }
                            // A target that the filter rejects is not followed; the callback then
                            // gets empty values and length -1.
                            break;
                        default:
                            break;
                    }
                    // For generic types, guess the mimetype from the URL.
                    if (contentType != null
                            && (contentType.equalsIgnoreCase("text/plain")
                            || contentType
                            .equalsIgnoreCase("application/octet-stream"))) {
                        // For text/plain or application/octet-stream, the type that MimeTypeMap
                        // finds for the extension of the URL's file name replaces the header type;
                        // an unknown extension keeps the header type.
                        String newMimeType = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(FileNameUtils.getExtension(FileNameUtils.getFileName(mUrl)));
                        if (newMimeType != null) {
                            contentType = newMimeType;
                        }
                    }
                    // Invoke the callback if not null
                    if (mCallback != null) {
                        mCallback.onMimeTypeResolved(mUrl, contentType,
                                contentDisposition, contentLength);
                    }
                }
            });
            // A Handler built with no arguments binds to the looper of the thread running this
            // task, and the header callback is delivered through it.
            client.setHandler(new Handler());
            // asString starts the request; its body result is unused, and only the header callback
            // reports.
            client.asString();
        } catch (Exception e) {
            // Any exception while building or starting the request ends in the failure callback.
            notifyFailure(mUrl, mCallback);
        }
    }

    /**
     * Handles failures by calling the callback with empty content type
     * and content disposition values.
     */
    private static void notifyFailure(final String url,
            final Callback callback) {
        // With a null callback nothing is reported; otherwise the empty result is posted as a
        // separate task instead of being called inline.
        if (callback != null) {
            TaskExecutor.post(3,
                    new Runnable() {

                        @Override
                        public void run() {
                            callback.onMimeTypeResolved(url, "", "", -1);
                        }

                    });
        }
    }
}

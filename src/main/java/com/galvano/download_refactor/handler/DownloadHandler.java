/*
 * Turns a picture request from a page into a download Request and hands it to DownloadCheckTask.
 * Cookies for the url are read first so both paths use the same ones; a known mimeType starts the
 * download at once, otherwise FetchUrlMimeType must answer first.
 */
package com.galvano.download_refactor.handler;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.galvano.browser.MainController;
import com.galvano.download_refactor.DownloadCheckTask;
import com.galvano.download_refactor.Request;

/**
 * Starts the download of a picture from a page: when its type is not known yet the server is
 * asked for it first, then the usual checks run.
 */
public class DownloadHandler {
    private MainController controller;

    public DownloadHandler(MainController controller) {
        this.controller = controller;
    }

    public void downloadImage(Activity activity, final String url, final String userAgent,
                              String contentDisposition, String mimeType, long contentLength,
                              final String referer) {
        // With no activity the controller's context is used.
        final Context context = activity != null ? activity : controller.getContext();
        final String cookies = CookieManager.getInstance().getCookie(url);
        if (mimeType != null) {
            startDownload(context, url, userAgent, contentDisposition, mimeType, contentLength, referer, cookies);
            return;
        }
        FetchUrlMimeType.fetch(url, cookies, userAgent, referer, new FetchUrlMimeType.Callback() {
            @Override
            public void onMimeTypeResolved(String resolvedUrl, String type, String disposition, long length) {
                // The fetched disposition and length replace the ones passed in; the resolved url
                // in the answer is ignored and the original url is downloaded.
                startDownload(context, url, userAgent, disposition, type, length, referer, cookies);
            }
        });
    }

    private void startDownload(Context context, String url, String userAgent, String contentDisposition,
                               String mimeType, long contentLength, String referer, String cookies) {
        Request request;
        try {
            // A url the Request rejects with IllegalArgumentException ends the call quietly, with
            // nothing started.
            request = new Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            return;
        }
        request.addHeader("cookie", cookies);
        request.addHeader("User-Agent", userAgent);
        request.addHeader("Referer", referer);
        // The referer goes both into the headers and into the Request's own referer field.
        request.setReferer(referer);
        request.setMimeType(mimeType);
        new DownloadCheckTask(context, request, url, userAgent, contentDisposition, contentLength,
                cookies, true, 0, null).checkAndDownload(1);
    }
}

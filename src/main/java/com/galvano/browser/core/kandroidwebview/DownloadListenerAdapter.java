/*
 * Bridges the platform download callback to IKDownloadListener. It replaces the content
 * disposition with a guessed file name and attaches the URL's cookies before forwarding.
 */
package com.galvano.browser.core.kandroidwebview;

import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.galvano.browser.core.apis.IKDownloadListener;
import com.galvano.browser.utils.FileNameUtils;

class DownloadListenerAdapter implements DownloadListener {
    IKDownloadListener listener;

    DownloadListenerAdapter(IKDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        try {
            String fileName = FileNameUtils.guessFileName(url, contentDisposition, mimetype, false);
            // Nothing is forwarded when there is no listener or when the guessed file name is
            // empty.
            if (listener != null && !fileName.isEmpty()) {
                // For example, "attachment; filename=a.pdf" becomes "attachment;filename=" plus
                // the guessed name, while a null or inline disposition is replaced by the bare
                // name.
                if (contentDisposition != null && contentDisposition.startsWith("attachment")) {
                    contentDisposition = "attachment;filename=" + fileName;
                } else {
                    contentDisposition = fileName;
                }
                String cookies = CookieManager.getInstance().getCookie(url);
                listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, cookies,
                        contentLength);
            }
        } catch (Exception e) {
            // Any failure, including a null guessed name, is logged and the download is dropped
            // without notifying the listener.
            e.printStackTrace();
        }
    }

}

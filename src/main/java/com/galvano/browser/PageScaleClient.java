package com.galvano.browser;

import com.galvano.browser.core.glue.EmptyWebViewClient;
import com.galvano.browser.core.glue.KWebView;

/**
 * A web view client that also reports the links a page follows by itself to the KWebView's url
 * load listener.
 */
public class PageScaleClient extends EmptyWebViewClient {
    private KWebView.UrlLoadListener urlLoadListener;

    public void setUrlLoadListener(KWebView.UrlLoadListener listener) {
        urlLoadListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (urlLoadListener != null) {
            urlLoadListener.onUrlLoad(url == null ? "" : url);
        }
        return false;
    }
}

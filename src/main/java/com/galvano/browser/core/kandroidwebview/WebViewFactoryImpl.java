/*
 * Builds WebView providers by filling an AbstractKWebView.ViewConfig and passing it to
 * WebViewProviderImpl. Every provider from one factory shares a single WebViewCallback as its
 * client.
 */
package com.galvano.browser.core.kandroidwebview;

import android.content.Context;

import com.galvano.browser.core.apis.AbstractKWebView;
import com.galvano.browser.core.apis.IKWebViewFactory;
import com.galvano.browser.core.apis.IKWebViewProvider;
import com.galvano.browser.core.apis.IKWebViewSaveState;

public class WebViewFactoryImpl implements IKWebViewFactory {
    WebViewCallback provider;

    /**
     * Created on first use with that call's context; contexts passed later are ignored.
     */
    private WebViewCallback getProvider(Context context) {
        if (provider == null) {
            provider = new WebViewCallback(context);
        }
        return provider;
    }

    @Override
    public IKWebViewProvider createProvider(Context context, IKWebViewSaveState bundle,
            boolean isX86, boolean enableNetwork) {
        WebViewCallback provider = getProvider(context);
        AbstractKWebView.ViewConfig config = new AbstractKWebView.ViewConfig();
        config.setSaveState(bundle);
        config.setContext(context);
        config.setVisible(enableNetwork);
        config.setClient(provider);
        // Saving is enabled only when a saved-state bundle was given.
        config.setSaveEnabled(bundle != null);
        return new WebViewProviderImpl(config);
    }
}

/*
 * Single-method callback receiving the scrolled ElementWebView and four int position values.
 */
package com.galvano.browser.core.apis;

import com.galvano.browser.core.kandroidwebview.ElementWebView;

public interface IKOnScrollChangedListener {

    void onScrollChanged(final ElementWebView view, int l, int t, int oldl, int oldt);
}

/*
 * Builds an IKWebViewProvider from a context, an IKWebViewSaveState and the isX86 and
 * enableNetwork flags.
 */
package com.galvano.browser.core.apis;

import android.content.Context;

public interface IKWebViewFactory {
    IKWebViewProvider createProvider(Context context, IKWebViewSaveState saveState, boolean isX86, final boolean enableNetwork);
}
